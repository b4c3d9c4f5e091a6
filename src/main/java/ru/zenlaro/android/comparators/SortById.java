/*
 * Comparator that moves items whose cinema id appears in the given list of strings to the front.
 * It returns 0 within each side, so a stable sort keeps the existing order there.
 */
package ru.zenlaro.android.comparators;

import java.util.Comparator;
import java.util.List;

import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;

public class SortById<T> implements Comparator<T> {

    private List<String> mList;

    public SortById(List<String> list) {
        mList = list;
    }

    @Override
    public int compare(T t1, T t2) {
        int result;
        // Null items sort first.
        if (t1 == null && t2 == null) {
            result = 0;
        } else if (t1 == null) {
            result = -1;
        } else if (t2 == null) {
            result = 1;
        } else {
            String t1Id = null;
            String t2Id = null;
            // Ids are compared as decimal strings, so id 42 matches "42". Only t1's type is
            // checked. For other types both ids stay null and compare as 0, unless the list holds
            // null.
            if (t1 instanceof CinemaInfoResponse) {
                t1Id = String.valueOf(((CinemaInfoResponse) t1).getId());
                t2Id = String.valueOf(((CinemaInfoResponse) t2).getId());
            }
            if (t1 instanceof Seances) {
                t1Id = String.valueOf(((Seances) t1).getCinema().getId());
                t2Id = String.valueOf(((Seances) t2).getCinema().getId());
            }

            if (mList.contains(t1Id) && mList.contains(t2Id)) {
                result = 0;
            } else {
                result = mList.contains(t1Id) ? -1 : mList.contains(t2Id) ? 1 : 0;
            }
        }
        return result;
    }
}
