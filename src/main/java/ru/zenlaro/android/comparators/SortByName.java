/*
 * Orders cinemas, or Seances by their cinema, by short title case-insensitively, ignoring a
 * leading « and then a leading double quote. Null items sort first and empty or missing titles
 * sort last.
 */
package ru.zenlaro.android.comparators;

import java.util.Comparator;

import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;

public class SortByName<T> implements Comparator<T> {

    private String subStringTitle(String string) {
        // Drops only the first character; a closing » stays and takes part in the comparison.
        return string.substring(1);
    }

    @Override
    public int compare(T t1, T t2) {
        int result;
        if (t1 == null) {
            result = t2 == null ? 0 : -1;
        } else if (t2 == null) {
            result = 1;
        } else {
            String t1Name = null;
            String t2Name = null;
            if (t1 instanceof CinemaInfoResponse) {
                t1Name = ((CinemaInfoResponse) t1).getShortTitle();
                t2Name = ((CinemaInfoResponse) t2).getShortTitle();
            }
            if (t1 instanceof Seances) {
                t1Name = ((Seances) t1).getCinema().getShortTitle();
                t2Name = ((Seances) t2).getCinema().getShortTitle();
            }
            if (t1Name == null || t1Name.isEmpty()) {
                result = t2Name == null || t2Name.isEmpty() ? 0 : 1;
            } else if (t2Name == null || t2Name.isEmpty()) {
                result = -1;
            } else {
                // « is stripped before the double quote, so a title starting «" loses both. «Zeta»
                // against "Alpha" compares Zeta» with Alpha" and gives a positive result.
                if (t1Name.charAt(0) == '«') {
                    t1Name = subStringTitle(t1Name);
                }
                if (t2Name.charAt(0) == '«') {
                    t2Name = subStringTitle(t2Name);
                }
                if (t1Name.charAt(0) == '"') {
                    t1Name = subStringTitle(t1Name);
                }
                if (t2Name.charAt(0) == '"') {
                    t2Name = subStringTitle(t2Name);
                }
                result = t1Name.compareToIgnoreCase(t2Name);
            }
        }
        return result;
    }

}
