/*
 * Parameters naming a city through a nested IdParameters and used as a key: equality and hash
 * follow the city id, and a null city key is allowed.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class SubwayStationListParameters implements Parameters
{
	private final IdParameters mCityKey;
	
	public SubwayStationListParameters(IdParameters cityKey)
	{
		// The key is stored as given and may be null; equals and hashCode both handle that case.
		mCityKey = cityKey;
	}
	
	public IdParameters getCityKey()
	{
		return mCityKey;
	}

	@Override
	public Bundle toBundle()
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void toPreferences(SharedPreferences pref, String editorKey)
	{
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void toPreferences(SharedPreferences pref)
	{
		toPreferences(pref, null);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Gives 31 plus the city id, so city 7 gives 38; a null key gives 31.
		result = prime * result + ((mCityKey == null) ? 0 : mCityKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = true;
		if (this != obj)
		{
			if (obj == null)
				result = false;
			else
				if (!(obj instanceof SubwayStationListParameters))
					result = false;
				else
				{
					SubwayStationListParameters other = (SubwayStationListParameters) obj;
					// Two null city keys are equal, and instanceof lets subclass instances compare
					// equal as well.
					if (mCityKey == null)
					{
						if (other.mCityKey != null)
							result = false;
					}
					else
						if (!mCityKey.equals(other.mCityKey))
							result = false;
				}
		}

		return result;
	}
}
