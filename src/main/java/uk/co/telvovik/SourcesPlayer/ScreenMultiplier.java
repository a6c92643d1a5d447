/*
 * Enumerates screen size choices. Each pairs a string resource id with a scale factor and a short
 * suffix, and its display name is read lazily through GlobalResources.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum ScreenMultiplier implements Described
{
	Normal(R.string.SIZE_FULL,1,"s1"),
	ThreeQuarters(R.string.SIZE_3Q,0.71f,"s7"),
	TwoThirds(R.string.SIZE_2T,0.6f,"s6"),
	Half(R.string.SIZE_1H,0.5f,"s5"),
	Third(R.string.SIZE_1T,0.387f,"s3"),
	Quarter(R.string.SIZE_1Q,0.3f,"s2");

	private float factor;
	private String suffix;
	private String description=null;
	private int id;

	@Override public String toString() { return getDescription(); }
	/**
	 * toString is overridden to give the display name, so this returns the plain constant name.
	 */
	@Override public String stdToString() { return super.toString(); }
	public String getDescription()
	{
		// The first call caches its result. If the resources are not set yet, the constant name is
		// cached and the localised string is never loaded afterwards.
		if (this.description==null)
		{
			Resources res = GlobalResources.resources;
			this.description = (null==res)? super.toString():  res.getString(this.id);
		}

		return this.description;
	}

	public float getFactor() { return factor; }
	public String getSuffix() { return suffix; }

	private ScreenMultiplier(int id,float factor,String suffix)
	{
		this.id=id;
		this.factor=factor;
		this.suffix=suffix;
	}
}
