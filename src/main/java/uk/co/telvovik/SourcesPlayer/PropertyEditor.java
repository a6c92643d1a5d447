/*
 * Converts enum values to and from the strings they are stored as. Types implementing Described
 * are written with stdToString and read back by scanning the constants for a matching stdToString.
 * Other values use toString on write and Enum.valueOf on read. A failed lookup yields null, or the
 * supplied default in the three-argument fromPersistable.
 */
package uk.co.telvovik.SourcesPlayer;

public class PropertyEditor
{
	@SuppressWarnings("unchecked")
	public static String toPersistable(Class<? extends Enum> ce, Object val)
	{
		String ret;
		if (val instanceof Described)
		{
			ret = ((Described) val).stdToString();
		}
		else
		{
			// val must be non-null here.
			ret = val.toString();
		}
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public static Enum<?> fromPersistable(Class<? extends Enum> ce, String val, Enum<?> default_value)
	{
		Enum<?> ret = lookup(ce, val);
		if (ret == null) ret = default_value;
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public static Enum<?> fromPersistable(Class<? extends Enum> ce, String val)
	{
		return lookup(ce, val);
	}
	
	@SuppressWarnings("unchecked")
	private static Enum<?> lookup(Class<? extends Enum> ce, String name)
	{
		Enum<?> ret = null;
		try
		{
			if (Described.class.isAssignableFrom(ce))
			{
				Object[] t = ce.getEnumConstants();
				for (Enum<?> m: (Enum[])t)
				{
					String std = ((Described)m).stdToString();
					if (std.equals(name))
					{
						ret = m;
						break;
					}
				}
			}
			else
			{
				// valueOf throws for an unknown or null name, and the catch below turns that into
				// a null result.
				ret = Enum.valueOf(ce, name);
			}
		}
		catch (Exception ex)
		{
			// unknown name: null is returned
		}
		return ret;
	}
}
