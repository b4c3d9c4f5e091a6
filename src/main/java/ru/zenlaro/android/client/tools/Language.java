/*
 * Chooses one of three ticket-label strings from a count's last digit and tens: 1 and 21 give
 * ticket, 3 gives tickets_more, and 5 and 11 give tickets_many.
 */
package ru.zenlaro.android.client.tools;

import android.content.Context;

import ru.zenlaro.android.core.R;

public final class Language {

    public static String ticketsLabelForNumber(Context context, int tickets) {
        return (tickets % 10 ==  1) && (tickets / 10) != 1 ? context.getResources().getString(R.string.ticket) :
                ((tickets % 10 >= 2 && tickets % 10 <= 4) && (tickets / 10) != 1 ? context.getResources().getString(R.string.tickets_more) : context.getResources().getString(R.string.tickets_many));
    }

}
