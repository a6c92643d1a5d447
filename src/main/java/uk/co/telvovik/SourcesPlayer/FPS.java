/*
 * Lists frame-rate choices, each with a rate and a count equal to 60 divided by that rate.
 * toString gives the description. The listed constants supply literal descriptions, while the
 * resource-id constructor leaves it null until getDescription looks it up or falls back to the
 * name.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum FPS implements Described
{
	FPS60("Max", 60, 1),
	FPS30("Max/2", 30, 2),
	FPS20("Max/3", 20, 3);

	private int id;
	private String description;
	private int fps;
	private int counts;

	public String toString()
	{
		return(getDescription());
	}

	public String stdToString()
	{
		return(super.toString());
	}

	public String getDescription()
	{
		if (description == null)
		{
			Resources res = GlobalResources.resources;
			description = res == null? super.toString() : res.getString(id);
		}
		return(description);
	}

	public int getFPS(){return fps;}
	public int getCounts(){return counts;}

	FPS(int id, int fps, int counts)
	{
		this.id = id;
		this.fps = fps;
		this.counts = counts;
	}
	FPS(String desc, int fps, int counts)
	{
		description = desc;
		this.fps = fps;
		this.counts = counts;
	}
}
