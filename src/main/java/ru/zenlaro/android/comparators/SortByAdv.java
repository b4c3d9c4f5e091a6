/*
 * Comparator that puts cinemas, or Seances by their cinema, flagged by
 * Utils.checkKaroCinemaForAdvertising ahead of the rest. It returns 0 for ties, so a stable sort
 * keeps their existing order. The context is passed through to that check.
 */
package ru.zenlaro.android.comparators;

import android.content.Context;

import java.util.Comparator;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;

public class SortByAdv<T> implements Comparator<T> {

    private Context mContext;

    public SortByAdv(Context context) {
        mContext = context;
    }

    @Override
    public int compare(T t1, T t2) {
        int result = 0;
        // Null items sort before non-null ones, and two nulls are equal.
        if (t1 != null || t2 != null) {
            if (t1 == null) {
                result = -1;
            } else if (t2 == null) {
                result = 1;
            } else {
                boolean t1HasAdv = false;
                boolean t2HasAdv = false;
                // Only t1's type is checked and t2 is cast to match, so mixing the two types
                // throws ClassCastException; any other type compares as 0.
                if (t1 instanceof CinemaInfoResponse) {
                    t1HasAdv = Utils.checkKaroCinemaForAdvertising((CinemaInfoResponse) t1, mContext);
                    t2HasAdv = Utils.checkKaroCinemaForAdvertising((CinemaInfoResponse) t2, mContext);
                } else if (t1 instanceof Seances) {
                    t1HasAdv = Utils.checkKaroCinemaForAdvertising(((Seances) t1).getCinema(), mContext);
                    t2HasAdv = Utils.checkKaroCinemaForAdvertising(((Seances) t2).getCinema(), mContext);
                }
                if (t1HasAdv && t2HasAdv || !t1HasAdv && !t2HasAdv) {
                    result = 0;
                } else {
                    result = t1HasAdv ? -1 : 1;
                }
            }
        }

        return result;
    }
}
