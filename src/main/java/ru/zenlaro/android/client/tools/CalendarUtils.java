/*
 * Builds a calendar-insert intent for a ticket order and hands it to whichever calendar app
 * handles it. The intent is filled with the movie title, start and end time, ticket description
 * and cinema location, all taken from the order's schedule. insertEventInCalendarViaIntent does
 * this work and uses addCharacterAtBeginEnd to wrap titles in « ». isCalendarApiSupported reports
 * whether the device reaches API 14, the level the insert method is annotated for. If no app
 * accepts the intent, a toast is shown instead.
 */
package ru.zenlaro.android.client.tools;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import java.text.MessageFormat;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;

public class CalendarUtils {

    private static final SimpleLogger LOGGER = new SimpleLogger(CalendarUtils.class.getName());

    /**
     * Длительность по умолчанию в миллисекундах
     */
    public static final int DURATION_IN_MS = 90 * 1000 * 60;  // в милисекундах (90 мин):  90 * 1000 * 60

    /**
     * <p>
     * Добавляет символы к заданной строке в начале и в конце
     * </p>
     *
     * @param str
     *            исходная строка
     * @param first
     *            первый символ
     * @param last
     *            последний символ
     * @return null возвращается в следующих случаях:
     *         <ul>
     *         <li>если исходная строка имеет <strong>null</strong> либо
     *         <strong>длину равную нулю</strong></li>
     *         <li>если first |last задан как <strong>null</strong> либо пустой
     *         строкой</li>
     *         </ul>
     */
    private static String addCharacterAtBeginEnd(String str, Character first, Character last) {
        if (str == null || str.length() == 0 || first == null || Character.toString(first).equals("")
                || last == null || Character.toString(last).equals("")) {
            return null;
        }
        // Any null or empty argument yields null rather than an exception, so callers must check
        // the result; for example "Avatar" with '«' and '»' gives "«Avatar»".
        return first + str + last;
    }

    public static boolean isCalendarApiSupported() {
        // ICE_CREAM_SANDWICH is API level 14, where CalendarContract became available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void insertEventInCalendarViaIntent(Context context, OrderResponse order) {

        LOGGER.d("insertEventInCalendarViaIntent context = " + context + " order = " + order);

        // A null context or order makes the method do nothing; getSchedule() is dereferenced
        // unchecked, so a null schedule throws NullPointerException.
        if (context != null && order != null) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(Events.CONTENT_URI);

            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            MovieInfoResponse movie = order.getSchedule().getMovie();

            // With no movie, the title, times and description are all left out, and only location,
            // availability and access level are set.
            if (movie != null) {
                // добавляю елочки
                String movieTitle = addCharacterAtBeginEnd(movie.getTitle(), '«', '»');
                // A movie without a title is a hard error: the exception reaches the caller and no
                // activity is started.
                if (movieTitle == null) {
                    throw new RuntimeException("insertEventInCalendar " + order.toString() + " " + movie.toString()
                            + " has parameter movieTitle = " + movieTitle);
                }
                LOGGER.d("insertEventInCalendarViaIntent movieTitle = " + movieTitle);
                intent.putExtra(Events.TITLE, movieTitle);

                long startTime = order.getSchedule().getStartTime().getTimeInMillis();
                LOGGER.d("insertEventInCalendarViaIntent startTime = " + startTime);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);

                Double duration = movie.getDuration();
                LOGGER.d("insertEventInCalendarViaIntent duration = " + duration);
                // The end time defaults to start plus 90 minutes, and a known duration in minutes
                // replaces it. For example, a start of 1,000,000 ms with a duration of 120.5 gives
                // 1,000,000 + 7,230,000 = 8,230,000 ms. The long cast drops fractional
                // milliseconds. Both branches set the end-time extra, so it is always present when
                // a movie exists.
                long endTime = startTime + DURATION_IN_MS;
                if (duration != null) {
                    //учитываем только минуты
                    endTime = (long) (startTime + duration * 60 * 1000);
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                } else {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                }

                String description = context.getString(R.string.calendar_order_description);
                // The ticket code fills the description template. It is passed unchanged when
                // Utils.containsSpecialCharacter is true, otherwise through
                // Utils.splitStrBySpaces. MessageFormat treats single quotes in the template as
                // quoting.
                description = MessageFormat.format(description, Utils.containsSpecialCharacter(order.getTicket()) ? order.getTicket() : Utils.splitStrBySpaces(order.getTicket()));
                LOGGER.d("insertEventInCalendarViaIntent description = " + description);
                intent.putExtra(Events.DESCRIPTION, description);
            }

            CinemaInfoResponse cinema = order.getSchedule().getCinema();
            if (cinema != null) {
                // Unlike the movie title, a missing or empty cinema title is not an error; the
                // location extra is just omitted.
                String cinemaTitle = addCharacterAtBeginEnd(cinema.getShortTitle(), '«', '»');
                LOGGER.d("insertEventInCalendarViaIntent cinemaTitle = " + cinemaTitle);
                if (cinemaTitle != null) {
                    String result = context.getString(R.string.calendar_order_location);
                    result = MessageFormat.format(result, cinemaTitle);
                    intent.putExtra(Events.EVENT_LOCATION, result);
                }
            }

            // The event is marked busy and private.
            intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
            // The constants values are the same in API level 14 and above
            intent.putExtra(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);

            // Only a missing handler is caught and turned into a toast; any other exception
            // propagates.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Device does not support calendar
                Toast.makeText(context, R.string.calendar_not_found, Toast.LENGTH_LONG).show();
            }

        }
    }

}
