/*
 * Mutable holder for a list of CardInfo; it stores and returns the given reference as is, which
 * may be null.
 */
package ru.zenlaro.android.ui.card;

import java.util.List;

import ru.zenlaro.android.crypting.CardInfo;

public class CardsInfoList {
    private List<CardInfo> mCardInfoList;

    public void setCardInfoList(List<CardInfo> cardInfoList) {
        mCardInfoList = cardInfoList;
    }

    public List<CardInfo> getCardInfoList() {
        return mCardInfoList;
    }
}
