/*
 * Binds the payment card rows and the trailing secure-message row to recycled views, masking each
 * card number to its first four characters and everything from index 12 on. A row with a card
 * number is clickable and opens the card screen for its position with the full card list. A card
 * that UiUtil reports as unsupported gets a taller row with a warning in place of its icon. A row
 * with no number is the message row. The item list is held by reference, so insert also changes
 * the list the caller passed in.
 */
package ru.zenlaro.android.ui.card;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.crypting.CardInfo;
import ru.zenlaro.android.ui.UiUtil;

public class PaymentCardsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<PaymentCardItem> mPaymentCardsList;
    private List<CardInfo> mCardInfoList;
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind; it is used for
     * resources, strings and starting the activity.
     */
    private Context mContext;

    /**
     * Both lists are kept by reference; CardInfo index n is expected to match row n, since a click
     * passes the row position together with this list.
     */
    PaymentCardsRecyclerAdapter(ArrayList<PaymentCardItem> paymentCardItems,
                                List<CardInfo> cardInfoList) {
        mPaymentCardsList = paymentCardItems;
        mCardInfoList = cardInfoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        mContext = parent.getContext();
        final View view = LayoutInflater.from(mContext)
                .inflate(R.layout.payment_card_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Get element from your dataset at this position
        // Replace the contents of the view with that element
        final PaymentCardItem currentItem = mPaymentCardsList.get(position);
        final String textCardNumber = currentItem.getTextCardNumber();
        String compiledNumber = "";
        // Holders are recycled, so each view changed below is first reset: height back to the
        // layout's own, warning hidden, card icon and divider shown.
        viewHolder.mItem.getLayoutParams().height = viewHolder.mDefaultHeight;
        viewHolder.mCardNotSupported.setVisibility(View.GONE);
        viewHolder.mCardIcon.setVisibility(View.VISIBLE);
        viewHolder.mDivider.setVisibility(View.VISIBLE);
        if(textCardNumber != null) {
            // Needs at least 12 characters; a 16-digit "1234567890123456" becomes "1234 **** ****
            // 3456".
            compiledNumber = textCardNumber.substring(0, 4) + " **** **** " +
                    textCardNumber.substring(12);
            viewHolder.mInfoIcon.setVisibility(View.VISIBLE);
            // The listener keeps the position of this bind; a later bind of the holder replaces
            // it.
            viewHolder.mItem.setOnClickListener(new OnItemClickListener(position));
            viewHolder.mItem.setClickable(true);

            if(!UiUtil.isCardSupported(textCardNumber)) {
                final ViewGroup.LayoutParams itemLayoutParams = viewHolder.mItem
                        .getLayoutParams();
                // Unsupported cards get the three-line height for the extra warning line; the
                // reset above restores mDefaultHeight when the holder is reused for a supported
                // card.
                itemLayoutParams.height = (int) mContext.getResources()
                        .getDimension(R.dimen.three_line_list_height);
                viewHolder.mCardNotSupported.setVisibility(View.VISIBLE);
                viewHolder.mCardIcon.setVisibility(View.GONE);
                final String cardType = UiUtil.getCardType(textCardNumber);
                final String text;

                // An empty card type gives a generic message; otherwise the type name is put into
                // card_not_supported, and both messages end with the exclamation mark string.
                if(cardType.equals(UiUtil.card.empty.toString())) {
                    text = mContext.getString(R.string.this_card_not_supported) +
                            mContext.getString(R.string.exclamation_mark);
                } else {
                    text = mContext.getString(R.string.card_not_supported, cardType) +
                            mContext.getString(R.string.exclamation_mark);
                }
                viewHolder.mCardNotSupported.setText(text);
            }

        } else {
            // A null number marks the secure-message row: it is not clickable, has no divider or
            // info icon, and compiledNumber stays empty.
            viewHolder.mItem.setClickable(false);
            viewHolder.mDivider.setVisibility(View.GONE);
            viewHolder.mInfoIcon.setVisibility(View.GONE);
        }

        // All four fields are set on every bind from the current item, so a recycled holder keeps
        // nothing from its previous item.
        viewHolder.mCardNumber.setText(compiledNumber);
        viewHolder.mCardValidThru.setText(currentItem.getTextValidThru());
        viewHolder.mCardIcon.setImageDrawable(currentItem.getCardIcon());
        viewHolder.mSecureMessage.setText(currentItem.getSecureMessage());
    }

    /**
     * Appends at the end, at the count taken before the add; with two cards the item goes to index
     * 2, and notifyItemInserted(2) reports it because the count is then 3.
     */
    public void insert(PaymentCardItem object) {
        mPaymentCardsList.add(getItemCount(), object);
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return mPaymentCardsList.size();
    }

    /**
     * Click handler for one card row; it opens the card screen at the captured position with the
     * full CardInfo list.
     */
    private class OnItemClickListener implements View.OnClickListener {

        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            final PaymentCardItem item = mPaymentCardsList.get(mPosition);

            final CardInfo info = new CardInfo();
            info.setCardNumber(item.getTextCardNumber());
            info.setExpMonth(item.getTextValidThru());

            CardsInfoList cardsInfoList = new CardsInfoList();
            cardsInfoList.setCardInfoList(mCardInfoList);

            ActivityHelper.startPaymentCardActivity(mContext, mPosition, cardsInfoList);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mItem;
        private AppCompatTextView mCardNumber;
        private AppCompatTextView mCardValidThru;
        private AppCompatImageView mCardIcon;
        private AppCompatImageView mInfoIcon;
        private AppCompatTextView mSecureMessage;
        private AppCompatTextView mCardNotSupported;
        private View mDivider;
        /**
         * Height of the inflated layout, captured once so onBindViewHolder can undo the taller
         * unsupported-card height.
         */
        private int mDefaultHeight;

        public ViewHolder(View itemView) {
            super(itemView);
            mItem = (RelativeLayout) itemView.findViewById(R.id.recycle_card_item);
            mCardNumber = (AppCompatTextView) itemView.findViewById(R.id.paymentCardNumber);
            mCardValidThru = (AppCompatTextView) itemView.findViewById(R.id.paymentCardValidThru);
            mCardIcon = (AppCompatImageView) itemView.findViewById(R.id.paymentCardTypeIcon);
            mInfoIcon = (AppCompatImageView) itemView.findViewById(R.id.paymentInfoIcon);
            mSecureMessage = (AppCompatTextView) itemView.findViewById(R.id.secure_message);
            mCardNotSupported = (AppCompatTextView) itemView.findViewById(R.id.cardNotSupportedText);
            mDivider = itemView.findViewById(R.id.paymentItemDivider);
            mDefaultHeight = mItem.getLayoutParams().height;
        }
    }
}
