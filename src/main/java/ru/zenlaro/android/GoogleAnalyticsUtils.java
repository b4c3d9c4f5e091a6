package ru.zenlaro.android;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

/**
 * Class for sending hits to Google Analytics and AppsFlyer
 */
public class GoogleAnalyticsUtils {
    /**
     * Logger for this class. Every send method logs its event name before any check, so the log
     * shows each call even when no hit is sent.
     */
    private static final SimpleLogger sLogger = new SimpleLogger(GoogleAnalyticsUtils.class.getName());

    /**
     * Public string keys for callers. The send methods in this class never read them; they take
     * category, action and label from string resources.
     */
    public static final String MOVIE = "movie";
    public static final String CINEMA = "cinema";
    public static final String MENU = "menu";
    public static final String LOYALTY = "loyalty";
    public static final String MOVIE_REVIEW = "movie review";

    /**
     * Send an event when a user taps play trailer button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param movie     movie model
     */
    public static void sendGAMoviePlayTrailerEvent(Context context, Tracker tracker, MovieInfoResponse movie) {
        // Logged before the null and flag checks, so this line appears even when the method ends
        // up sending nothing.
        sLogger.i("Movie play trailer event");
        // A null tracker or movie makes the call a silent no-op. Context is only dereferenced
        // after this check passes, so a null context goes unnoticed while the tracker is null.
        if (tracker != null && movie != null) {
            // The analytics_enabled flag is read from resources on every call, not cached. A
            // resource override can therefore switch off all Google Analytics hits without
            // touching code. The AppsFlyer methods below do not consult it.
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Category and action come from string resources. The label is the movie title, so
                // hits for the same film group under one label in reports.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_play_trailer_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_play_trailer_event_action))
                        .setLabel(movie.getTitle())
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps expand button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param movie     movie model
     */
    public static void sendGAMovieShowDetailEvent(Context context, Tracker tracker, MovieInfoResponse movie) {
        // Same guard order as the play trailer event: the tracker and movie null checks come
        // first, then the analytics flag.
        sLogger.i("Movie show detail event");
        if (tracker != null && movie != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Show detail and hide detail use separate category and action resources. Expand
                // and collapse taps are therefore counted apart even for the same title.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_show_detail_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_show_detail_event_action))
                        .setLabel(movie.getTitle())
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps collapse button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param movie     movie model
     */
    public static void sendGAMovieHideDetailEvent(Context context, Tracker tracker, MovieInfoResponse movie) {
        sLogger.i("Movie hide detail event");
        if (tracker != null && movie != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_hide_detail_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_hide_detail_event_action))
                        .setLabel(movie.getTitle())
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps Buy ticket button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param movie     movie model
     */
    public static void sendGAMovieBuyTicketEvent(Context context, Tracker tracker, MovieInfoResponse movie) {
        // The movies page has its own buy-ticket event. The cinemas page sends a different one, so
        // purchases started from each screen stay distinct.
        sLogger.i("Buy ticket event from movies page");
        if (tracker != null && movie != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_buy_ticket_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_buy_ticket_event_action))
                        .setLabel(movie.getTitle())
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps show on map button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param cinema    cinema model
     */
    public static void sendGACinemaShowOnMapEvent(Context context, Tracker tracker, CinemaInfoResponse cinema) {
        sLogger.i("Cinema show on map event");
        // Here the cinema model is null-checked instead of a movie. A null cinema sends nothing.
        if (tracker != null && cinema != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The label is the cinema title, not a movie title, so map taps group by cinema.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_cinema_show_on_map_event_category))
                        .setAction(context.getResources().getString(R.string.ga_cinema_show_on_map_event_action))
                        .setLabel(cinema.getTitle())
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps buy ticket button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param cinema    cinema model
     */
    public static void sendGACinemaBuyTicketEvent(Context context, Tracker tracker, CinemaInfoResponse cinema) {
        sLogger.i("Buy ticket event from cinemas page");
        if (tracker != null && cinema != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Uses the cinema buy-ticket resources, not the movie ones, even though the user
                // action is the same button tap.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_cinema_buy_ticket_event_category))
                        .setAction(context.getResources().getString(R.string.ga_cinema_buy_ticket_event_action))
                        .setLabel(cinema.getTitle())
                        .build());
            }
        }
    }

    /**
     * Get a tracker instance
     *
     * @param context Context instance
     * @return      Tracker instance
     */
    public static Tracker getGATracker(Context context) {
        // getInstance returns the app-wide GoogleAnalytics object. newTracker builds a tracker
        // bound to the id in the ga_trackingId resource. The send methods never create a tracker
        // themselves; callers obtain one here and pass it in.
        GoogleAnalytics mInstance = GoogleAnalytics.getInstance(context);
        return mInstance.newTracker(context.getString(R.string.ga_trackingId));
    }

    /**
     * Send an event when search query was typed
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendSearchTapEvent(Context context, Tracker tracker) {
        sLogger.i("Search event");
        // There is no model to check for this event, so only the tracker guards the send.
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The hit carries no label. A search tap is counted by category and action alone.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_search_event_category))
                        .setAction(context.getResources().getString(R.string.ga_search_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when result was chosen
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param label     event label
     */
    public static void sendSearchResultEvent(Context context, Tracker tracker, String label) {
        sLogger.i("Search result event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The caller's label is sent as given. This method neither checks nor trims it,
                // and it has no null guard for it.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_search_tap_result_event_category))
                        .setAction(context.getResources().getString(R.string.ga_search_tap_result_event_action))
                        .setLabel(label)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps save card button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGASaveCardEvent(Context context, Tracker tracker) {
        sLogger.i("Card save event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Card events carry no label, so no card data goes into the hit; only the fact of
                // the tap is recorded.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_payment_card_save_card_event_category))
                        .setAction(context.getResources().getString(R.string.ga_payment_card_save_card_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps delete card button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGADeleteCardEvent(Context context, Tracker tracker) {
        sLogger.i("Card delete event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The delete tap is a separate event from the delete confirmation below. A tap
                // that is later cancelled is still counted here.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_payment_card_delete_card_event_category))
                        .setAction(context.getResources().getString(R.string.ga_payment_card_delete_card_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user confirmed deleting card (taps accept on confirmation dialog)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGADeleteCardConfirmationEvent(Context context, Tracker tracker) {
        sLogger.i("Card delete confirmation event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Sent only for the accept path of the dialog. Comparing it with the delete tap
                // event shows how many deletions were abandoned.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_payment_card_delete_card_confirmation_event_category))
                        .setAction(context.getResources().getString(R.string.ga_payment_card_delete_card_confirmation_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user confirmed binding card (taps accept in the app dialog)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGABindCardConfirmationEvent(Context context, Tracker tracker) {
        sLogger.i("Bind card confirmation event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // This Google Analytics event and sendAppsFlyerBindCardConfirmationEvent are
                // independent. Calling one does not send the other.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_payment_card_bind_card_confirmation_event_category))
                        .setAction(context.getResources().getString(R.string.ga_payment_card_bind_card_confirmation_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user declined binding card (taps deny in the app dialog)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGABindCardDeclineEvent(Context context, Tracker tracker) {
        sLogger.i("Bind card decline event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Decline has its own category and action, and its own AppsFlyer counterpart,
                // which also must be called separately.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_payment_card_bind_card_decline_event_category))
                        .setAction(context.getResources().getString(R.string.ga_payment_card_bind_card_decline_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user has tapped done button with an invalid card number
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGAInputCardNumberErrorEvent(Context context, Tracker tracker) {
        sLogger.i("Input card number error event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Reports only that a bad card number was submitted. The number itself is never
                // passed in, so it cannot reach the hit.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_payment_card_input_card_number_error_event_category))
                        .setAction(context.getResources().getString(R.string.ga_payment_card_input_card_number_error_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps profile button
     * (an event of logging in the profile)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGAMenuEnterEvent(Context context, Tracker tracker) {
        sLogger.i("Menu enter event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_menu_enter_event_category))
                        .setAction(context.getResources().getString(R.string.ga_menu_enter_event_label))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user log out of profile
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGAMenuExitEvent(Context context, Tracker tracker) {
        sLogger.i("Menu exit event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The exit tap is separate from the exit confirmation below, so a logout the user
                // backs out of still counts here.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_menu_exit_event_category))
                        .setAction(context.getResources().getString(R.string.ga_menu_exit_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user confirmed exiting from the profile
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGAMenuExitConfirmationEvent(Context context, Tracker tracker) {
        sLogger.i("Menu exit confirmation event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_cabinet_exit_confirmation_event_category))
                        .setAction(context.getResources().getString(R.string.ga_cabinet_exit_confirmation_event_action))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps Facebook button from menu
     * (an event of logging in the profile via Facebook)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGAMenuEnterViaFacebookEvent(Context context, Tracker tracker) {
        sLogger.i("Facebook enter event from menu");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The label is a fixed resource, not caller data. Menu logins via Facebook and via
                // VK differ only by the resources each method reads.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_menu_enter_via_facebook_event_category))
                        .setAction(context.getResources().getString(R.string.ga_menu_enter_via_facebook_event_action))
                        .setLabel(context.getResources().getString(R.string.ga_menu_enter_via_facebook_event_label))
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps VK button from menu
     * (an event of logging in the profile via VK)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGAMenuEnterViaVkontakteEvent(Context context, Tracker tracker) {
        sLogger.i("Vkontake enter event from menu");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Same shape as the Facebook menu login, with its own VK category, action and
                // label resources.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_menu_enter_via_vkontakte_event_category))
                        .setAction(context.getResources().getString(R.string.ga_menu_enter_via_vkontakte_event_action))
                        .setLabel(context.getResources().getString(R.string.ga_menu_enter_via_vkontakte_event_label))
                        .build());
            }
        }
    }

    /**
     * Send AppsFlyer event when a user bought a ticket
     *
     * @param context       Context instance
     */
    public static void sendAppsFlyerBuyEvent(Context context) {
        // AppsFlyer events have no tracker and no analytics_enabled check. They go out whenever
        // called, and the context must not be null because getResources is called unconditionally.
        sLogger.i("AppsFlyer buy event");
        // The event name comes from a string resource, so renaming it in resources changes what
        // AppsFlyer records without a code change.
        AppsFlyerLib.sendTrackingWithEvent(context,context.getResources().getString(R.string.apps_flyer_buy_ticket_event), "");
    }

    /**
     * Send AppsFlyer event when a user confirmed binding card (taps accept in the app dialog)
     *
     * @param context       Context instance
     */
    public static void sendAppsFlyerBindCardConfirmationEvent(Context context) {
        sLogger.i("AppsFlyer bind card confirmation event");
        // This fires only the AppsFlyer side of the bind confirmation. The Google Analytics event
        // must be sent separately.
        AppsFlyerLib.sendTrackingWithEvent(context,context.getResources().getString(R.string.apps_flyer_payment_card_bind_card_confirmation_event), "");
    }

    /**
     * Send AppsFlyer event when a user declined binding card (taps deny in the app dialog)
     *
     * @param context       Context instance
     */
    public static void sendAppsFlyerBindCardDeclineEvent(Context context) {
        sLogger.i("AppsFlyer bind card decline event");
        AppsFlyerLib.sendTrackingWithEvent(context,context.getResources().getString(R.string.apps_flyer_payment_card_bind_card_decline_event), "");
    }

    /**
     * Send AppsFlyer event when a user tapped purchase button and payment was successful
     *
     * @param context       Context instance
     */
    public static void sendAppsFlyerPurchaseSuccessEvent(Context context) {
        // The method itself does not look at the payment result. Callers choose between the
        // success and failed methods, which differ only in the resource used for the event name.
        sLogger.i("AppsFlyer purchase success event");
        AppsFlyerLib.sendTrackingWithEvent(context,context.getResources().getString(R.string.apps_flyer_purchase_success_view), "");
    }

    /**
     * Send AppsFlyer event when a user tapped purchase button and payment was unsuccessful
     *
     * @param context       Context instance
     */
    public static void sendAppsFlyerPurchaseFailedEvent(Context context) {
        sLogger.i("AppsFlyer purchase failed event");
        AppsFlyerLib.sendTrackingWithEvent(context,context.getResources().getString(R.string.apps_flyer_purchase_failed_view), "");
    }

    /**
     * Send an event of taping sending review
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param label     required parameter
     */
    public static void sendGAMovieReviewSendEvent(Context context, Tracker tracker, String label) {
        sLogger.i("Movie review send event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The label is passed through unchanged, and this method does not check it for
                // null.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_review_send_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_review_send_event_action))
                        .setLabel(label)
                        .build());
            }
        }
    }

    /**
     * Send an event of tapping switch off publish button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param label     required parameter
     */
    public static void sendGAMovieReviewPublishTurnOffEvent(Context context, Tracker tracker, String label) {
        sLogger.i("Movie review publish turn off event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The review events share this pattern: only the tracker is null-checked, and the
                // caller supplies the label.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_review_publish_turn_off_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_review_publish_turn_off_event_action))
                        .setLabel(label)
                        .build());
            }
        }
    }

    /**
     * Send an event of tapping back button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param label     required parameter
     */
    public static void sendGAMovieReviewBackEvent(Context context, Tracker tracker, String label) {
        sLogger.i("Movie review back event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Back and up navigation from the review screen use separate events. Hardware back
                // and toolbar up can therefore be told apart.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_review_back_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_review_back_event_action))
                        .setLabel(label)
                        .build());
            }
        }
    }

    /**
     * Send an event of tapping up button
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     * @param label     event label
     */
    public static void sendGAMovieReviewUpEvent(Context context, Tracker tracker, String label) {
        sLogger.i("Movie review up event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_movie_review_up_event_category))
                        .setAction(context.getResources().getString(R.string.ga_movie_review_up_event_action))
                        .setLabel(label)
                        .build());
            }
        }
    }

    /**
     * Send an event when user moved to loyalty cards page
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGALoyaltyEnterEvent(Context context, Tracker tracker) {
        sLogger.i("Loyalty enter event");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // The loyalty page entry carries no label. It is counted by category and action
                // only.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_loyalty_enter_event_category))
                        .setAction(context.getResources().getString(R.string.ga_loyalty_enter_event_label))
                        .setLabel(null)
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps Facebook button from loyalty cards page
     * (an event of logging in the profile via Facebook)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGALoyaltyEnterViaFacebookEvent(Context context, Tracker tracker) {
        sLogger.i("Facebook enter event from loyalty cards page");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                // Uses ga_loyalty_* resources, so Facebook logins started from the loyalty page
                // are reported apart from those started from the menu.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_loyalty_enter_via_facebook_event_category))
                        .setAction(context.getResources().getString(R.string.ga_loyalty_enter_via_facebook_event_action))
                        .setLabel(context.getResources().getString(R.string.ga_loyalty_enter_via_facebook_event_label))
                        .build());
            }
        }
    }

    /**
     * Send an event when a user taps VK button from loyalty cards page
     * (an event of logging in the profile via VK)
     *
     * @param context   Context instance
     * @param tracker   Tracker instance
     */
    public static void sendGALoyaltyEnterViaVkontakteEvent(Context context, Tracker tracker) {
        sLogger.i("Vkontakte enter event from loyalty cards page");
        if (tracker != null) {
            if (context.getResources().getBoolean(R.bool.analytics_enabled)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getResources().getString(R.string.ga_loyalty_enter_via_vkontakte_event_category))
                        .setAction(context.getResources().getString(R.string.ga_loyalty_enter_via_vkontakte_event_action))
                        .setLabel(context.getResources().getString(R.string.ga_loyalty_enter_via_vkontakte_event_label))
                        .build());
            }
        }
    }
}
