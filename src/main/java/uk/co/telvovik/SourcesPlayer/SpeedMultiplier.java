package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

/**
 * Animation speed factors; the ordinal is the stored preference value, so the order must not
 * change.
 */
enum SpeedMultiplier implements Described
{
	M4(R.string.MULT4, 4),
	M3(R.string.MULT3, 3),
	M2(R.string.MULT2, 2),
	M1P5(R.string.MULT1P5, 1.5f),
	Normal(R.string.MULT_NORMAL, 1),
	D1P5(R.string.DIV1P5, 1 / 1.5f),
	D2(R.string.DIV2, 1 / 2f),
	D3(R.string.DIV3, 1 / 3f),
	D4(R.string.DIV4, 1 / 4f),
	D5(R.string.DIV5, 1 / 5f),
	D6(R.string.DIV6, 1 / 6f),
	D7(R.string.DIV7, 1 / 7f),
	D8(R.string.DIV8, 1 / 8f),
	D9(R.string.DIV9, 1 / 9f),
	D10(R.string.DIV10, 1 / 10f);

	private float factor;
	private String description=null;
	private int id;

	@Override public String toString() { return getDescription(); }
	@Override public String stdToString() { return super.toString(); }
	public String getDescription()
	{
		if (this.description==null)
		{
			Resources res = GlobalResources.resources;
			this.description = (null==res)? super.toString():  res.getString(this.id);
		}

		return this.description;
	}

	public float getFactor() { return factor; }

	private SpeedMultiplier(int id,float factor)
	{
		this.id=id;
		this.factor=factor;
	}
}
