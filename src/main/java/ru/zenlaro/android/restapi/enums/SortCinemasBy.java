/*
 * Cinema sort orders, each mapped to the string returned by getValue.
 */
package ru.zenlaro.android.restapi.enums;

public enum SortCinemasBy {
	Name("name"),
	Distance("distance");

    private String mValue;

	SortCinemasBy(String value) {
		mValue = value;
	}

    public String getValue()
    {
        return mValue;
    }
}
