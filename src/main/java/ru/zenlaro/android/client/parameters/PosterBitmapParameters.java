/*
 * Immutable value holding a name with a width and a height, used as a key by value; equals and
 * hashCode both cover all three fields and treat a null name as a value of its own.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class PosterBitmapParameters implements Parameters
{
	private final String mName;
	private final int mWidth;
	private final int mHeight;
	
	public PosterBitmapParameters(String name, int width, int height)
	{
		mName = name;
		mWidth = width;
		mHeight = height;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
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
		// Standard multiply-by-31 fold in the order height, name, width; for example name null,
		// width 100 and height 50 give 31+50=81, then 81*31=2511, then 2511*31+100=77941.
		final int prime = 31;
		int result = 1;
		result = prime * result + mHeight;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + mWidth;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PosterBitmapParameters))
			return false;
		PosterBitmapParameters other = (PosterBitmapParameters) obj;
		if (mHeight != other.mHeight)
			return false;
		// Two null names match each other, but a null name never matches a non-null one.
		if (mName == null)
		{
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mWidth != other.mWidth)
			return false;
		return true;
	}
}
