/*
 * Carries cinema ids as an int array. The array is kept by reference and returned as-is by getIds,
 * so changes made on either side show through; equals is not overridden, so two instances are
 * equal only if they are the same object.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class UserCinemasFavParameters implements Parameters
{
	private int[] mIds;
	
	public UserCinemasFavParameters(int[] ids)
	{
		mIds = ids;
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
	
	public int[] getIds()
	{
		return mIds;
	}
}
