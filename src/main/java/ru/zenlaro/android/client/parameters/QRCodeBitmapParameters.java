/*
 * Immutable holder of one URL string, compared and hashed by that string, so two instances with
 * equal URLs act as the same key.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class QRCodeBitmapParameters implements Parameters
{
	private final String mUrl;
	
	public QRCodeBitmapParameters(String url)
	{
		// The URL is stored exactly as given, null included.
		mUrl = url;
	}
	
	public String getURL()
	{
		return mUrl;
	}

	@Override
	public Bundle toBundle()
	{
		throw new UnsupportedOperationException("toBundle not implemented");
	}

	@Override
	public void toPreferences(SharedPreferences pref, String editorKey)
	{
		throw new UnsupportedOperationException("toPreferences not implemented");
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
		// Gives 31 plus the string's hash, or exactly 31 when the URL is null.
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Starts as equal and is cleared by any mismatch; the same reference returns true at once,
		// and two null URLs count as equal.
		boolean result = true;
		if (this != obj)
		{
			if (obj == null)
				result = false;
			else 
				if (!(obj instanceof QRCodeBitmapParameters))
					result = false;
				else
				{
					QRCodeBitmapParameters other = (QRCodeBitmapParameters) obj;
					if (mUrl == null)
					{
						if (other.mUrl != null)
							result = false;
					}
					else 
						if (!mUrl.equals(other.mUrl))
							result = false;
				}
		}

		return result;
	}
}
