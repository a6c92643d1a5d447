/*
 * Describes one editable property: its key, display name, type, category, what it affects, an
 * optional numeric range and step, an optional dependency on another property, and bitmap ids with
 * a priority. The multi-argument constructors fill unused parts with null, false or 0 and chain to
 * the full one. That one takes the name as a string resource id, resolving it through
 * GlobalResources.resources or falling back to the key when resources are unset. Equality and
 * hashing use only the key, so two definitions with the same key are interchangeable in sets and
 * maps. A static helper picks random enum constants, optionally skipping one.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

import java.util.Random;

public class PropertyDefinition
{	
	/**
	 * These stay 0 when a constructor without bitmap arguments is used.
	 */
	private int visual_bm_id, active_visual_bm_id, visual_priority;
	
	// min and max values
	private Number low, high, step;
	
	// allow fractions
	private boolean allow_fract;
	
	// shape, animation, limits etc
	private PropertyCategory category;
	
	// a property may depend upon another being set
	private String depends_upon;
	
	// a descriptive moniker
	private String name;
	
	// ... and a lengthier description
	private String description;
	
	// unique key for this property
	private String key;
	
	// its type (for enums)
	private Class<?> type;
	
	// what effects (mode, texture, texture transform, geometry, geometry transform or other...)
	private PropertyEffects effects;
	
	/**
	 * Only the key is set and every other field keeps its default. equals and hashCode still work
	 * because they read nothing but the key.
	 */
	public PropertyDefinition(String key)
	{		
		this.key = key;
	}
	
	public PropertyDefinition(String key, 
							  int name, 
							  Class<?> type, 
							  PropertyCategory category,
							  PropertyEffects effects,
							  String description)
	{
		// No range is given: low, high and step are null, fractions are off, and the bitmap ids
		// and priority are 0.
		this(key, 
			 name, 
			 type, 
			 category, 
			 effects, description, 
			 null, null, null, false, 0, 0, 0);
	}	
	
	public PropertyDefinition(String key, 
							  int name, 
							  Class<?> type, 
							  PropertyCategory category,
							  PropertyEffects effects,
							  String description, 
							  int vis_bm_id, 
							  int active_vis_bm_id, 
							  int vis_priority)
	{
		this(key, 
			 name, 
			 type, 
			 category,
			 effects, 
			 description,
			 null, null, null, false, vis_bm_id, active_vis_bm_id,vis_priority);
	}	
	
	public PropertyDefinition(String key, 
							  int name, 
							  Class<?> type, 
							  PropertyCategory category,
							  PropertyEffects effects,
							  String description,
							  Number low, 
							  Number high, 
							  Number step, 
							  boolean allow_fract)
	{
		this(key, 
			 name, 
			 type, 
			 category,
			 effects,
			 description,
			 low, high, step, allow_fract, 0, 0, 0);
	}
	
	public PropertyDefinition(String key, 
							  int name, 
							  Class<?> type, 
							  PropertyCategory category,
							  PropertyEffects effects,
							  String description,
							  Number low, 
							  Number high, 
							  Number step, 
							  boolean allow_fract, 
							  int vis_bm_id, 
							  int active_vis_bm_id, 
							  int vis_priority)
	{
		// Without resources the key doubles as the display name; otherwise name is looked up as a
		// string resource id.
		Resources res = GlobalResources.resources;
		setVals(key,
				res == null ? key : res.getString(name),
				type,
				category,
				effects,
				description,
				low, high, step, allow_fract, vis_bm_id, active_vis_bm_id,vis_priority);
	}
	
	// PRIVATE FUNCS
	
	private void setVals(String key, 
					     String name, 
					     Class<?> type, 
					     PropertyCategory category,
					     PropertyEffects effects,
					     String description,
					     Number low, 
					     Number high, 
					     Number step, 
					     boolean allow_fract, 
					     int vis_bm_id, 
					     int active_vis_bm_id, 
					     int vis_priority)
	{
		this.key = key;
		this.name = name;
		this.type = type;
		this.effects = effects;
		this.description = description;
		this.category = category;
		this.visual_bm_id = vis_bm_id;
		this.active_visual_bm_id = active_vis_bm_id;
		this.visual_priority = vis_priority;
		
		setNumberVals(low, high, step, allow_fract);
	}
	
	// PUBLIC FUNCS
	
	@Override
	public boolean equals(Object other)
	{
		boolean ret = false;
		if (other instanceof PropertyDefinition)
		{
			// Only keys are compared, and this definition's key must be non-null because it is
			// dereferenced here.
			ret = key.equals(((PropertyDefinition) other).key);
		}
		return ret;
	}
	
	@Override
	public int hashCode()
	{
		return key.hashCode();
	}
	
	// a property may DEPEND upon another being set
	
	public String dependsUpon()
	{
		return depends_upon;
	}
	
	// a property may depend upon another being set
	
	protected void setDependsUpon(String depends)
	{
		depends_upon = depends;
	}
	
	// any enum must be able to return a random value
	
	private static Random random;
	
	/**
	 * Draws uniformly and repeats until the constant is not the same object as except; a null
	 * except accepts the first draw. def_class must be an enum class, since getEnumConstants
	 * returns null for any other class. The Random is created on the first call and shared
	 * afterwards.
	 */
	public static Object getRandomEnumValue(Class<?> def_class, Object except)
	{
		if (random == null)
		{
			random = new Random();
		}
		Object[] t = def_class.getEnumConstants();
		while (true)
		{
			int which = random.nextInt(t.length);
			// Identity comparison is enough here because each enum constant is a single instance.
			if (except == null || !(t[which] == except)) return t[which];
		}
	}
	
	public static Object getRandomEnumValue(Class<?> def_class)
	{
		return getRandomEnumValue(def_class, null);
	}
	
	// set number value details
	
	public void setNumberVals(Number low, Number high, Number step, boolean allow_fract)
	{
		this.low = low;
		this.high = high;
		this.step = step;
		this.allow_fract = allow_fract;
	}
	
	// ACCESSORS
	
	public String getKey()
	{
		return key;
	}

	public Class<?> getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public PropertyEffects getEffects()
	{
		return effects;
	}

	public String getDescription()
	{
		return description;
	}
	
	public Number getLow()
	{
		return low;
	}

	public Number getHigh()
	{
		return high;
	}

	public Number getStep()
	{
		return step;
	}
	
	public boolean allowFract()
	{
		return allow_fract;
	}
	
	public PropertyCategory getCategory()
	{
		return category;
	}
	
	public int getVisualPriority()
	{
		return visual_priority;
	}
	
	public int getVisualBmId()
	{
		return visual_bm_id;
	}
	
	public int getActiveVisualBmId()
	{
		return active_visual_bm_id;
	}
}
