/*
 * Wraps a single integer id and converts it to and from a Bundle or SharedPreferences, stored
 * under the key "id", optionally prefixed by an editor key; equality and hash are the id itself.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

public class IdParameters implements Parameters
{
	private final int mId;
	
	public IdParameters(int id)
	{
		mId = id;
	}

	public IdParameters(Bundle bundle)
	{
		// A null bundle yields -1, while a bundle that has no "id" entry yields 0, the Bundle
		// default for a missing int.
		mId = bundle != null ? bundle.getInt("id") : -1;
	}
	
	public IdParameters(SharedPreferences pref)
	{
		this(pref, null);
	}
	
	public IdParameters(SharedPreferences pref, String editorKey)
	{
		// The key is "id" or, with editorKey "movie", "movie.id"; -1 is returned when the entry is
		// absent.
		mId = pref.getInt((editorKey != null ? editorKey + "." : "") + "id", -1);
	}
	
	public int getId()
	{
		return mId;
	}
	
	@Override
	public Bundle toBundle()
	{
		Bundle res = new Bundle();
		res.putInt("id", mId);
		return res;
	}
	
	@Override
	public void toPreferences(SharedPreferences pref, String editorKey)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt((editorKey != null ? editorKey + "." : "") + "id", getId());
		// Commits synchronously on its own editor, separate from any editor the caller holds.
		editor.commit();
	}
	
	@Override
	public void toPreferences(SharedPreferences pref)
	{
		toPreferences(pref, null);
	}

	@Override
	public int hashCode()
	{
		return mId;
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
				if (!(obj instanceof IdParameters))
					result = false;
				else
				{
					IdParameters other = (IdParameters) obj;
					if (mId != other.mId)
						result = false;
				}
		}

		return result;
	}
}
