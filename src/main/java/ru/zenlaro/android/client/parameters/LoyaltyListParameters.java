/*
 * A parameter type with no fields that keeps no state; since equals is not overridden, two
 * instances are equal only if they are the same object.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class LoyaltyListParameters implements Parameters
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
		// A null editor key means the keys get no prefix.
		toPreferences(pref, null);
	}
}
