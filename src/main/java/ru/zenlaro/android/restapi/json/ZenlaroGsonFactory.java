/*
 * Lazily created singleton holding one GsonBuilder with the calendar adapter registered. Every
 * create call builds a new Gson from that shared builder.
 */
package ru.zenlaro.android.restapi.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Factory which produces Gson parser with
 * all .Zenlaro custom format (dates, etc.)
 * included.
 *
 * */
public class ZenlaroGsonFactory 
{
	private static ZenlaroGsonFactory instance = null;
	
	private GsonBuilder gsonBuilder;
	
	private ZenlaroGsonFactory()
	{
		gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Calendar.class, new CalendarTypeAdapter());
		// registerTypeAdapter matches the exact type only, so the subclass needs its own
		// registration to use the adapter.
		gsonBuilder.registerTypeAdapter(GregorianCalendar.class, new CalendarTypeAdapter());
	}
	
	public static ZenlaroGsonFactory getInstance()
	{
		if (ZenlaroGsonFactory.instance == null)
		{
			// Created on first request; later calls return the same instance.
			ZenlaroGsonFactory.instance = new ZenlaroGsonFactory();
		}
		
		return ZenlaroGsonFactory.instance;
	} 
	
	public Gson create()
	{
		return gsonBuilder.create();
	}
}
