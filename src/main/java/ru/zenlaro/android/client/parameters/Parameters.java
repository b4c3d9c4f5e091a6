/*
 * Contract for request parameters that can be written to a Bundle or to SharedPreferences under an
 * optional key prefix.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public interface Parameters
{
	Bundle toBundle();
	
	void toPreferences(SharedPreferences pref, String editorKey);

	void toPreferences(SharedPreferences pref);
}
