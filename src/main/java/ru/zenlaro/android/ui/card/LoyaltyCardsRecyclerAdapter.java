/*
 * Binds filtered LoyaltyResponse items to rows that show either an icon or a name, and either the
 * saved card number formatted with the card's mask or a prompt text. refill swaps in a new list
 * and redraws all rows. mContext is taken from the parent in onCreateViewHolder and is used by
 * binding and by row clicks. A row is clickable only when a user token is stored or the brand is
 * formula_kino; a click opens the card screen for the position captured when the row was bound.
 */
package ru.zenlaro.android.ui.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;

class LoyaltyCardsRecyclerAdapter extends RecyclerView.Adapter<LoyaltyCardsRecyclerAdapter.ViewHolder> {

    private ArrayList<LoyaltyResponse> mLoyaltyList;
    /**
     * Assigned in onCreateViewHolder, so it is null until the first row is created.
     */
    private Context mContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contactView = inflater.inflate(R.layout.view_short_info_loyalty, parent, false);
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        LoyaltyResponse loyalty = mLoyaltyList.get(position);
        String token = PreferencesManager.restoreUserTokenFromPreferences(mContext);

        if (loyalty != null) {
            String userNumber = PreferencesManager.loadLoyaltyCardNumber(mContext, loyalty);
            int brandType = Config.getBrandType();
            int brandTypeFormulaKINO = mContext.getResources().getInteger(R.integer.brand_type_formula_kino);
            String loyaltyVTB24Name = mContext.getString(R.string.loyalty_vtb24_alias_name);
            boolean activeCard;
            int resourceText;

            // The row whose alias equals R.string.loyalty_vtb24_alias_name shows its activation
            // state; every other row shows the add-number prompt.
            if(loyalty.getAlias().equals(loyaltyVTB24Name)) {
                activeCard = PreferencesManager.getVTB24Activated(mContext);
                resourceText = activeCard
                        ? R.string.loyalty_vtb24_active
                        : R.string.loyalty_vtb24_inactive;
            } else {
                resourceText = R.string.add_loyalty_card_number;
            }

            holder.mAddLoyaltyCardNumber.setText(resourceText);

            // Rows are recycled, so this branch also clears any click listener left from an
            // earlier bind and hides both texts.
            if (token == null && brandTypeFormulaKINO != brandType) {
                holder.mFrameLayoutShortInfoLoyalty.setOnClickListener(null);
                holder.mLoyaltyCardNumber.setVisibility(View.GONE);
                holder.mAddLoyaltyCardNumber.setVisibility(View.GONE);
            } else {
                holder.mFrameLayoutShortInfoLoyalty.setOnClickListener(new OnItemClickListener(this, position));

                // A saved number takes the place of the add prompt; formatWithMask needs a
                // non-null mask here.
                if (userNumber != null) {
                    holder.mLoyaltyCardNumber.setText(formatWithMask(userNumber, loyalty.getMask()));
                    holder.mLoyaltyCardNumber.setVisibility(View.VISIBLE);
                    holder.mAddLoyaltyCardNumber.setVisibility(View.GONE);
                } else {
                    holder.mLoyaltyCardNumber.setVisibility(View.GONE);
                    holder.mAddLoyaltyCardNumber.setVisibility(View.VISIBLE);
                }
            }

            String loyaltyName = loyalty.getName();
            // The number is first placed right of the name; if an icon exists, the block below
            // replaces this rule so the number sits right of the icon.
            if (loyaltyName != null) {
                holder.mLoyaltyName.setText(loyaltyName);
                RelativeLayout.LayoutParams params;
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.loyalty_name);
                holder.mLoyaltyCardNumber.setLayoutParams(params);
            }
        }

        Drawable loyaltyIcon = Utils.getLoyaltyIcon(loyalty, mContext);
        if (loyaltyIcon != null) {
            holder.mLoyaltyIcon.setImageDrawable(loyaltyIcon);
            holder.mLoyaltyName.setVisibility(View.GONE);
            holder.mLoyaltyIcon.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.loyalty_icon);
            holder.mLoyaltyCardNumber.setLayoutParams(params);
        }
        else {
            holder.mLoyaltyName.setVisibility(View.VISIBLE);
            holder.mLoyaltyIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Before the first refill there is no list, so the RecyclerView shows no rows.
        return mLoyaltyList == null ? 0 : mLoyaltyList.size();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, then rebinds every row.
     */
    public void refill(ArrayList<LoyaltyResponse> loyaltyList) {
        mLoyaltyList = loyaltyList;
        notifyDataSetChanged();
    }

    /**
     * Each 'X' in the mask is replaced by the next digit of the number with whitespace removed,
     * and other mask characters are copied as they are. For example, "1234 5678" with mask
     * "XXXX-XXXX" gives "1234-5678". If the stripped number has fewer characters than the mask has
     * 'X's, charAt throws StringIndexOutOfBoundsException.
     */
    private String formatWithMask(String userNumber, String mask) {

        userNumber = userNumber.replaceAll("\\s", "");
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;

        for (int j = 0; j < mask.length(); j++) {

            if (mask.charAt(j) == 'X') {
                stringBuilder.append(userNumber.charAt(i));
                i++;
                continue;
            }

            stringBuilder.append(mask.charAt(j));
        }

        return stringBuilder.toString();
    }

    /**
     * The position is fixed at bind time; the bounds check stops a crash if refill installed a
     * shorter list before the click.
     */
    private static class OnItemClickListener implements View.OnClickListener {
        private WeakReference<LoyaltyCardsRecyclerAdapter> mWeakThis;
        private int mPosition;

        private OnItemClickListener(LoyaltyCardsRecyclerAdapter thiz, int position) {
            mWeakThis = new WeakReference<>(thiz);
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            LoyaltyCardsRecyclerAdapter thiz = mWeakThis.get();

            if (thiz != null && thiz.mLoyaltyList != null && mPosition < thiz.mLoyaltyList.size()) {
                LoyaltyResponse loyalty = thiz.mLoyaltyList.get(mPosition);
                ActivityHelper.startLoyaltyCardActivity(thiz.mContext, loyalty);
            }
        }
    }

    /**
     * Caches the row's views once per inflated layout so that binding does not call findViewById
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout mFrameLayoutShortInfoLoyalty;
        private AppCompatImageView mLoyaltyIcon;
        private AppCompatTextView mLoyaltyCardNumber;
        private AppCompatTextView mLoyaltyName;
        private AppCompatTextView mAddLoyaltyCardNumber;

        private ViewHolder(View itemView) {
            super(itemView);
            mFrameLayoutShortInfoLoyalty = itemView.findViewById(R.id.frame_layout_short_info_loyalty);
            mLoyaltyIcon = itemView.findViewById(R.id.loyalty_icon);
            mLoyaltyCardNumber = itemView.findViewById(R.id.loyalty_card_number);
            mLoyaltyName = itemView.findViewById(R.id.loyalty_name);
            mAddLoyaltyCardNumber = itemView.findViewById(R.id.add_loyalty_card_number);
        }
    }
}
