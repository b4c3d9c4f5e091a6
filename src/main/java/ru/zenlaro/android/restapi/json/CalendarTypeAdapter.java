/*
 * Converts Calendar values to and from JSON for Gson. Serialization always writes the first
 * pattern. Deserialization reads an object of separate fields, or a string primitive chosen by
 * whether it contains "T". Both formatter instances are shared across calls, and each use is
 * guarded by a lock on that formatter, because SimpleDateFormat keeps mutable parsing state.
 */
package ru.zenlaro.android.restapi.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class that describes deserialization date from 
 * JSON-object
 * 
 * Accepts a calendar object with separate fields, a date in
 * <code>yyyy-MM-dd HH:mm:ssZ</code> format or a date in
 * <code>yyyy-MM-dd'T'HH:mm:ss</code> format. Serializes dates
 * in <code>yyyy-MM-dd HH:mm:ssZ</code> format.
 * 
 * */
public class CalendarTypeAdapter implements JsonDeserializer<Calendar>, JsonSerializer<Calendar> {

	/**
	 * Patterns without an explicit zone use the device default time zone, so serialized offsets
	 * reflect that zone.
	 */
	private final SimpleDateFormat mForm1 =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
	private final SimpleDateFormat mForm2 =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	
	@Override
	public JsonElement serialize(Calendar src, Type typeOfSrc,
			JsonSerializationContext context) {									
		synchronized (mForm1) {
			return new JsonPrimitive(mForm1.format(src.getTime()));
		}				
	}

	@Override
	public Calendar deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		try {
			// Starts from the current time; only the fields set below are overwritten.
			Calendar res = Calendar.getInstance();
			// toString keeps the JSON quotes around a string primitive, which is why the quote
			// checks below work.
			String s = json.toString();
			
			if (json instanceof JsonObject) {
				JsonObject obj = (JsonObject) json;
				
				int year = obj.get("year").getAsInt();
				int month = obj.get("month").getAsInt();
				int day = obj.get("dayOfMonth").getAsInt();
				int hourOfDay = obj.get("hourOfDay").getAsInt();
				int minute = obj.get("minute").getAsInt();
				int second = obj.get("second").getAsInt();
				
				// Calendar.set does not clear milliseconds, so they keep the current-time value.
				// The month is taken as Calendar's zero-based month.
				res.set(year, month, day, hourOfDay, minute, second);
			} else if (json instanceof JsonPrimitive) {
				Date d = null;
				// first format
				if (!s.contains("T")) {
					
					// second format
					if (s.contains("\"")) {
						s = s.replace("\"", "");
						
						// a two-digit zone offset gets the minutes appended
						int l = s.indexOf("+");
						// With no "+" the index is -1, so GMT becomes the whole string and nothing
						// is appended unless that string is two characters long.
						String GMT = s.substring(l + 1);
						if (GMT.length() == 2) {
							// For example, "2013-05-01 12:00:00+03" becomes "2013-05-01
							// 12:00:00+03:00" before parsing.
							s += ":00";
						}
						
						synchronized ( mForm1 ) {
							d = mForm1.parse(s);
						}
					}
					// third format
					else {
						// An unquoted primitive gets ":00" appended; text that still does not
						// match the pattern raises ParseException.
						s += ":00";
						synchronized (mForm1) {
							d = mForm1.parse(s);
						}
					}
					
				// fourth format
				} else {
					s = s.replace("\"", "");
					synchronized (mForm2) {
						// This pattern has no zone field, so the value is read in the device's
						// default time zone.
						d = mForm2.parse(s);
					}
				}
				
				res.setTime(d);
			} else {
				// Reached for arrays and JSON null; this is not a ParseException, so it escapes
				// without being wrapped as JsonParseException.
				throw new RuntimeException("Strange case");
			}
			
			return res;
		} catch (ParseException e) {
			// Parse failures are rethrown as Gson's JsonParseException.
			throw new JsonParseException(e);
		}
	}		
}
