package torrerix.client.phones;

/**
 * A phone's screen: its size in pixels and its pixels per inch. The name is what the View Ratio
 * box shows.
 */
public class PhoneStats
{
	private String name;
	private int widthPixels;
	private int heightPixels;
	private int pixelsPerInch;

	public PhoneStats(String name, int widthPixels, int heightPixels, int pixelsPerInch)
	{
		this.name = name;
		this.widthPixels = widthPixels;
		this.heightPixels = heightPixels;
		this.pixelsPerInch = pixelsPerInch;
	}

	public int getWidthPixels()
	{
		return widthPixels;
	}

	public int getHeightPixels()
	{
		return heightPixels;
	}

	public int getPixelsPerInch()
	{
		return pixelsPerInch;
	}

	public String toString()
	{
		return name;
	}
}
