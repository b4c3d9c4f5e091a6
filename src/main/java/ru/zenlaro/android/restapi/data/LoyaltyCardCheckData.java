/*
 * Mutable holder pairing an integer loyalty id with a card number string, both null or zero until
 * set.
 */
package ru.zenlaro.android.restapi.data;

public class LoyaltyCardCheckData {
    private int loyalty_id;
    private String cardnumber;

    public int getLoyaltyId() {
        return loyalty_id;
    }

    public void setLoyaltyId(int loyalty_id) {
        this.loyalty_id = loyalty_id;
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }
}
