/*
 * One row of the notifications dialog: a title and a switch for one notification type. The static
 * helpers store and read each type's on/off state in a private preferences file keyed by the
 * type's localized title. A switch change goes to the ParseApi call that matches the row's item
 * type; a row without a type ignores it. The row inflates its own layout in both constructors.
 */
package ru.zenlaro.android.ui.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;

public class NotificationsItem extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * getItemTypeTitle and onCheckedChanged both switch on these constants; a new constant needs a
     * case in each, or its title is null and its toggle does nothing.
     */
    public enum ItemType {NewCinemas, FriendsReviews, PromotionsDiscounts}

    private Switch switcher;
    private AppCompatTextView title;
    private ItemType itemType;
    /**
     * Passed to the city subscription call for NewCinemas.
     */
    private IdParameters cityKey;
    /**
     * Name of the SharedPreferences file.
     */
    private static final String PREF_NOTIFICATION_TYPE = "pref_notification_type"; // Настройки для хранения статуса уведомлений

    /**
     * Only the XML constructors exist; both inflate the row content immediately.
     */
    public NotificationsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public NotificationsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    /**
     * A null itemType throws NullPointerException, because switching on an enum dereferences it.
     */
    public static String getItemTypeTitle(Context context, ItemType itemType) {
        String itemTitle = null;
        switch (itemType) {
            case NewCinemas:
                itemTitle = context.getString(R.string.new_cinemas);
                break;
            case FriendsReviews:
                itemTitle = context.getString(R.string.friends_reviews);
                break;
            case PromotionsDiscounts:
                itemTitle = context.getString(R.string.promotions_discounts);
                break;
        }
        return itemTitle;
    }

    /**
     * The key is the localized title, so the stored value is tied to the app language: after a
     * language change the old entry is no longer found. apply writes to disk asynchronously.
     */
    public static void saveNotificationItemToPreferences(Context context, ItemType itemType, boolean state) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NOTIFICATION_TYPE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(getItemTypeTitle(context, itemType), state).apply();
    }

    public static Boolean getNotificationItemFromPreferences(Context context, ItemType itemType) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NOTIFICATION_TYPE, Context.MODE_PRIVATE);
        // null, если значение ещё не сохранялось
        return sp.contains(getItemTypeTitle(context, itemType))?sp.getBoolean(getItemTypeTitle(context, itemType), false):null;
    }

    private void inflate(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached to this view, so contentView is the row itself and the lookups
        // search its children.
        final View contentView = inflater.inflate(R.layout.dialog_notifications_list_item, this, true);
        switcher = (Switch) contentView.findViewById(R.id.dialog_notifications_list_item_switch);
        switcher.setOnCheckedChangeListener(this);
        title = (AppCompatTextView) contentView.findViewById(R.id.dialog_notifications_list_item_title);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without an item type there is no subscription to change, so the toggle only flips the
        // switch.
        if (itemType == null) {
            return;
        }
        switch (itemType) {
            case NewCinemas:
                ParseApi.changeCitySubscription(cityKey, switcher.isChecked());
                break;
            case FriendsReviews:
                ParseApi.changeFriendsReviewKey(switcher.isChecked());
                break;
            case PromotionsDiscounts:
                ParseApi.changeChannelPromoSubscription(switcher.isChecked());
                break;
        }
    }
}
