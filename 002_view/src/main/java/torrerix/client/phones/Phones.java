package torrerix.client.phones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The phones a page can be previewed on, read from phones.csv beside this class: one phone a line,
 * as name;width;height;pixels per inch.
 */
public class Phones
{
	private List<PhoneStats> phoneStats = new ArrayList<PhoneStats>();

	public Phones() throws IOException
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(Phones.class.getResourceAsStream("phones.csv"), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] parts = line.split(";");
				phoneStats.add(new PhoneStats(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
			}
		}
	}

	public List<PhoneStats> getPhoneStats()
	{
		return phoneStats;
	}
}
