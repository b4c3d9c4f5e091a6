/*
 * String keys under which the app writes fields onto the current Parse installation, plus push
 * channel names, shared empty arrays and a retry count. ParseApi reads and writes installation
 * fields through these keys. Changing a value here renames the field on the installation and
 * leaves values already stored under the old name behind.
 */
package ru.zenlaro.android.client.parse;

/**
 * Parse installation keys and shared constants
 */
public class Const {
    /**
     * Shared zero-length arrays. An empty array has no elements to change, so one instance can be
     * handed to every caller.
     */
    public static final int[] INTEGERS_EMPTY_ARRAY = new int[0];
    public static final String[] STRINGS_EMPTY_ARRAY = new String[0];
    public static final Byte[] BYTES_EMPTY_ARRAY = new Byte[0];

    public static final String parseCityIdKey = "cityId";
    public static final String parseCityNameKey = "cityName";
    public static final String parseEmailKey = "email";
    public static final String parseLastOrderKey = "lastBuyDate";
    /**
     * Installation field holding the list of subscribed push channels; changeCitySubscription
     * scans it to drop the previous city channel before subscribing to a new one.
     */
    public static final String parseChannelsKey = "channels";
    /**
     * Used as a push channel name passed to ParsePush, not as an installation field.
     */
    public static final String parseChannelPromoKey = "promo";
    /**
     * Stored as the integer 1 or 0 rather than as a boolean.
     */
    public static final String parseFriendsReviewKey = "friends_review";

    /**
     * Loyalty and payment card flags; ParseApi.changeLoyalityCardStatus maps a card code to one of
     * these keys and stores a Boolean under it.
     */
    public static final String parseisLoyaltyBeelineKey = "isLoyaltyBeeline";
    public static final String parseIsLoyaltyKykyryzaKey = "isLoyaltyKykyryza";
    public static final String parseIsLoyaltyMalinaKey = "isLoyaltyMalina";
    public static final String parseIsLoyaltyMnogoruKey = "isLoyaltyMnogoru";
    public static final String parseIsLoyaltySvyaznoyKey = "isLoyaltySvyaznoy";
    public static final String parseIsLoyaltyTerritoriaKinoKey = "isLoyaltyTerritoriaKino";
    public static final String parseIsCardVisaKey = "isCardVisa";
    public static final String parseIsCardMastercardKey = "isCardMastercard";

    /**
     * Read back with an Integer cast, so values written under this key must stay Integer.
     */
    public static final String parseTopViewingCinemaKey = "priorityCinemaId";
    public static final String parsePriorityGanreIdKey = "priorityGanreId";
    public static final String parsePriorityGanreNameKey = "priorityGanreName";
    public static final String parsePriorityLaunchWeekdayKey = "priorityLaunchWeekday";
    public static final String parsePriorityLaunchDaytimeKey = "priorityLaunchDaytime";
    public static final String parsePriorityLaunchCinemaIdKey = "priorityLaunchCinemaId";
    public static final String parsePriorityLaunchCinemaNameKey = "priorityLaunchCinemaName";

    public static final String parselastBuyCinemaIdKey = "lastBuyCinemaId";
    public static final String parselastBuyCinemaNameKey = "lastBuyCinemaName";
    public static final String parselastBuyMovieIdKey = "lastBuyMovieId";
    public static final String parselastBuyMovieNameKey = "lastBuyMovieName";
    public static final String parselastReviewDateKey = "lastReviewDate";
    public static final String parseAppOpenedDateKey = "lastOpenDate";

    public static final String parseLastReceivedPushDateKey = "lastPushDate";

    public static final String parseDeviceIDKey = "deviceId";
    public static final String parseAuthTypeKey = "authType";

    public static final String parsePriorityCinemaNameKey = "priorityCinemaName";

    public static final int TIMEOUT_EXCEPTION_RETRY_COUNT = 3;

}
