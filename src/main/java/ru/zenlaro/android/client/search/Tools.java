/*
 * Scores how well a set of search words is covered by a set of data words, counting an exact
 * substring hit as distance 0 and any miss as Integer.MAX_VALUE.
 */
package ru.zenlaro.android.client.search;

import java.util.Locale;

public final class Tools {
    /**
     * Returns 0 if searchKeyword occurs inside dataKeyword, otherwise
     * maximum integer value.
     */
    private static int matchKeywoardsDifferentSize(String searchKeyword, String dataKeyword) {
        int min = Integer.MAX_VALUE;
        if (searchKeyword.length() <= dataKeyword.length()) {
            for (int i = 0; i < dataKeyword.length() - searchKeyword.length() + 1; i++) {
                String k2part = dataKeyword.substring(i, i + searchKeyword.length());
                int currentDistance = k2part.equals(searchKeyword) ? 0 : Integer.MAX_VALUE;
                if (currentDistance < min) {
                    min = currentDistance;
                }
            }
        }
        return min;
    }

    /**
     * For each search word, takes its best distance over all data words after lowercasing both
     * with the given locale, and returns that value early once it exceeds maxDistance. Otherwise
     * it returns the worst of those best distances. Searching {kin, mir} against {kinomir} gives 0
     * and 0, so the result is 0. Empty data leaves Integer.MAX_VALUE, and no search words returns
     * 0.
     */
    static int matchKeywordsMinDistance(
            String[] searchKeywords,
            String[] dataKeywords,
            int maxDistance,
            Locale locale) {
        int[] distances = new int[searchKeywords.length];
        int i;
        for (i = 0; i < searchKeywords.length; i++) {
            int min = Integer.MAX_VALUE;
            for (int j = 0; j < dataKeywords.length; j++) {
                int distance = matchKeywoardsDifferentSize(
                        searchKeywords[i].toLowerCase(locale), dataKeywords[j].toLowerCase(locale));
                if (distance < min) {
                    min = distance;
                }
            }
            distances[i] = min;
            if (min > maxDistance) {
                return min;
            }
        }
        int max = 0;
        for (i = 0; i < distances.length; i++) {
            if (max < distances[i]) {
                max = distances[i];
            }
        }
        return max;
    }
}
