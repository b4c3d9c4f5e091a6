/*
 * Movie filter options, each holding a lowercase string; getValue is protected, so only this
 * package reads it.
 */
package ru.zenlaro.android.restapi.enums;

public enum FilterMoviesBy {
	Soon("soon"),
	Premiere("premiere"),
	Wanted("wanted"),
	EditorialPremiere("editorial_premiere");
	
	private String value;
	
	private FilterMoviesBy(String value) {
		this.value = value;
	}

	protected String getValue() {
		return value;
	}
}
