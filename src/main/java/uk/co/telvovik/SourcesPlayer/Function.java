/*
 * Lists function choices, each pairing a string resource id with a sign: -1 for the Neg variants,
 * 1 otherwise. toString gives the localized description and stdToString the constant's name.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum Function implements Described
{
	Linear(R.string.FUNCTION_NORMAL, 1),
	Exponential(R.string.FUNCTION_EXP, 1),
	NegExponential(R.string.FUNCTION_NEG_EXP, -1),
	Log(R.string.FUNCTION_LOG, 1),
	NegLog(R.string.FUNCTION_NEG_LOG, -1),
	Power(R.string.FUNCTION_POWER, 1),
	NegPower(R.string.FUNCTION_NEG_POWER, -1),
	Sin(R.string.FUNCTION_SINE, 1),
	NegSin(R.string.FUNCTION_NEG_SINE, -1),
	RootSin(R.string.FUNCTION_ROOT_SINE, 1),
	NegRootSin(R.string.FUNCTION_NEG_ROOT_SINE, -1),
	PowerSin(R.string.FUNCTION_POWER_SINE, 1),
	NegPowerSin(R.string.FUNCTION_NEG_POWER_SINE, -1),
	PowerSin2(R.string.FUNCTION_POWER_SINE2, 1),
	NegPowerSin2(R.string.FUNCTION_NEG_POWER_SINE2, -1);

	private int id;
	private String description;
	private int sign;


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
		// Caches only after a resource lookup. While GlobalResources.resources is null it returns
		// the name and retries on the next call.
		if (description == null)
		{
			Resources res = GlobalResources.resources;
			if (res == null)
				return(super.toString());
			description = res.getString(id);
		}
		return(description);
	}

	public int getSign()
	{
		return sign;
	}

	Function(int desc, int sign)
	{
		id = desc;
		this.sign = sign;
	}
}
