/*
 * A field-less parameter type whose instances are all interchangeable: each instance equals every
 * other one and hashes to 0, so every instance acts as the same single key value.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class OrderListParameters implements Parameters
{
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
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof OrderListParameters;
	}
}
