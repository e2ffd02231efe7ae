package torrerix.design;

/**
 * A page of a project, known by its name; Lua's SetCurrentPage receives that name.
 */
public class Page
{
	private String name;

	public Page(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
