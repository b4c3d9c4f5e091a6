/*
 * Movie sort orders; getValue gives each constant's lowercase string, e.g. ShowCount gives
 * "showcount".
 */
package ru.zenlaro.android.restapi.enums;

public enum SortMoviesBy {
	Name("name"),
	Rating("rating"),
	ShowCount("showcount"),
	Revenue("revenue"),
	Premiere("premiere");
	
	private String value;
	
	private SortMoviesBy(String value) {
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}
}
