/*
 * Enumerates smoothing levels, each pairing a string resource id with a blur size. The display
 * name is loaded lazily from GlobalResources.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum Smoothing implements Described
{
	None(R.string.SMOOTHING_NONE,0),
	Fine(R.string.SMOOTHING_FINE,0.0007f),
	Medium(R.string.SMOOTHING_MEDIUM,0.0015f),
	High(R.string.SMOOTHING_HIGH,0.0025f);

	private String description=null;
	private int id;
	private float blur_sz;

	@Override public String toString() { return getDescription(); }
	@Override public String stdToString() { return super.toString(); }
	/**
	 * The first call caches its result. Before the resources are set, the constant name is cached
	 * instead and kept.
	 */
	public String getDescription()
	{
		if (this.description==null)
		{
			Resources res = GlobalResources.resources;
			this.description = (null==res)? super.toString():  res.getString(this.id);
		}

		return this.description;
	}

	public float getBlurSize() { return blur_sz; }

	private Smoothing(int id,float blur_size)
	{
		this.id=id;
		this.blur_sz=blur_size;
	}
}
