package seed.digeom;

/**
 * The type of one variable of a domain; only its name is used.
 */
public class DomainType
{
	String name;

	public DomainType(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
