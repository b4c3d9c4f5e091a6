/*
 * Parameters keyed by a city id, held as a nested IdParameters so that the city is written under a
 * "city" sub-key in both the Bundle and the preferences forms.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class SeanceInfoListParameters implements Parameters
{
	private final IdParameters mCityKey;
	
	public SeanceInfoListParameters(int cityId)
	{
		this(new IdParameters(cityId));
	}
	
	public SeanceInfoListParameters(IdParameters cityKey)
	{
		mCityKey = cityKey;
	}
	
	public IdParameters getCityKey()
	{
		return mCityKey;
	}
	
	@Override
	public Bundle toBundle()
	{
		Bundle res = new Bundle();
		res.putBundle("city", mCityKey.toBundle());
		return res;
	}

	@Override
	public void toPreferences(SharedPreferences pref, String editorKey)
	{
		// With editorKey "list" the id is stored at "list.city.id"; with a null key it is stored
		// at "city.id".
		mCityKey.toPreferences(pref, (editorKey != null ? editorKey + "." : "") + "city");
	}

	@Override
	public void toPreferences(SharedPreferences pref)
	{
		toPreferences(pref, null);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = true;
		if (this != o)
		{
			// Uses exact class comparison, so a subclass instance never equals an instance of this
			// class, unlike the sibling types that use instanceof.
			if (o == null || getClass() != o.getClass())
				result = false;
			else
			{
				SeanceInfoListParameters that = (SeanceInfoListParameters) o;
				if (mCityKey != null ? !mCityKey.equals(that.mCityKey) : that.mCityKey != null)
					result = false;
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// Equals the city id, since IdParameters hashes to its id.
		return mCityKey != null ? mCityKey.hashCode() : 0;
	}
}
