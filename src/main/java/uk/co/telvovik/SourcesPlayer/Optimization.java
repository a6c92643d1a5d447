/*
 * Renderer optimisation options whose display text comes from string resources.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum Optimization implements Described {
					BetterCircles(R.string.BETTER_CIRCLES),
					BetterSweeps(R.string.BETTER_SWEEPS),
					Mips(R.string.MIPS);


	private int id;
	private String description;

	@Override
	public String toString() {
		return getDescription();
	}


	@Override
	public String stdToString() {
		return super.toString(); 
	}


	@Override
	public String getDescription() {
		// The first call caches its result, so a call made while GlobalResources.resources is
		// still null keeps the constant name for good.
		if (description == null) {
			Resources res = GlobalResources.resources;
			description = (res == null)? super.toString() : res.getString(id);
		}
		return description;
	}


	Optimization(int id) {
		this.id = id;
	}

}
