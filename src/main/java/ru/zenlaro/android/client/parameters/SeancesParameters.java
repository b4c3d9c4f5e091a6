/*
 * Identifies a set of showings by movie id, cinema id and date. The date is copied on the way in
 * and on the way out, so callers cannot change it after construction. The object round-trips
 * through a Bundle holding nested "movie" and "cinema" bundles plus a "date" value in
 * milliseconds, and it writes to preferences under keys built from an optional prefix.
 */
package ru.zenlaro.android.client.parameters;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Calendar;

import ru.zenlaro.android.client.BundleManager;

public class SeancesParameters implements Parameters
{
	private final IdParameters mMovieKey;
	private final IdParameters mCinemaKey;
	private final Calendar mDate;
	
	public SeancesParameters(int movieId, int cinemaId, Calendar date)
	{
		this(new IdParameters(movieId), new IdParameters(cinemaId), date);
	}
	
	public SeancesParameters(IdParameters movieKey, IdParameters cinemaKey, Calendar date)
	{
		mMovieKey = movieKey;
		mCinemaKey = cinemaKey;
		
		// The clone requires a non-null date and keeps the caller's Calendar from being shared
		// with this instance.
		mDate = (Calendar) date.clone();
	}
	
	public SeancesParameters(Bundle bundle)
	{
		this(new IdParameters(bundle.getBundle("movie")),
			new IdParameters(bundle.getBundle("cinema")),
			BundleManager.calendarFromBundle(bundle));
	}

	public IdParameters getMovieKey()
	{
		return mMovieKey;
	}
	
	public IdParameters getCinemaKey()
	{
		return mCinemaKey;
	}
	
	public Calendar getDate()
	{
		return (Calendar) mDate.clone();
	}
	
	@Override
	public Bundle toBundle()
	{
		Bundle res = new Bundle();
		res.putBundle("movie", mMovieKey.toBundle());
		res.putBundle("cinema", mCinemaKey.toBundle());
		// Only the instant in milliseconds is stored, so the Calendar's time zone and other
		// settings are not written into the bundle.
		res.putLong("date", mDate.getTimeInMillis());
		return res;
	}
	
	@Override
	public void toPreferences(SharedPreferences pref, String editorKey)
	{
		// Each IdParameters call commits its own editor, and this editor carries only the date, so
		// the values land in three separate commits; with a null prefix the keys are "movie.id",
		// "cinema.id" and "date".
		SharedPreferences.Editor editor = pref.edit();
		mMovieKey.toPreferences(pref, (editorKey != null ? editorKey + "." : "") + "movie");
		mCinemaKey.toPreferences(pref, (editorKey != null ? editorKey + "." : "") + "cinema");
		editor.putLong((editorKey != null ? editorKey + "." : "") + "date", mDate.getTimeInMillis());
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
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mCinemaKey == null) ? 0 : mCinemaKey.hashCode());
		result = prime * result + ((mMovieKey == null) ? 0 : mMovieKey.hashCode());
		// With cinema id 2 and movie id 5: 31+2=33, then 33*31+5=1028, then 1028*31=31868 plus the
		// Calendar's hash.
		result = prime * result + ((mDate != null) ? mDate.hashCode() : 0);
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
				if (!(obj instanceof SeancesParameters))
					result = false;
				else
				{
					SeancesParameters other = (SeancesParameters) obj;
					if (mCinemaKey == null)
					{
						if (other.mCinemaKey != null)	
							return false;
					}
					else 
						if (!mCinemaKey.equals(other.mCinemaKey))
							return false;
					if (mMovieKey == null)
					{
						if (other.mMovieKey != null)
							return false;
					}
					else 
						if (!mMovieKey.equals(other.mMovieKey))
							return false;
					// Calendar.equals also compares settings beyond the instant, such as the time
					// zone, so two dates at the same millisecond can still differ here.
					if (mDate == null)
					{
						if (other.mDate != null)
							result = false;
					}
					else 
						if (!mDate.equals(other.mDate))
							result = false;
				}
		}

		return result;
	}
}
