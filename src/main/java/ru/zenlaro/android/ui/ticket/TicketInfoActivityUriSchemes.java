/*
 * Reads the launch intent through the ActivityUriSchemes base and checks it with a single
 * barcode-token validator, whose callback stores the token for TicketInfoActivity.
 */
package ru.zenlaro.android.ui.ticket;

import android.content.Intent;

import ru.zenlaro.android.urischemes.ActivityUriSchemes;
import ru.zenlaro.android.urischemes.URISchemesValidator;
import ru.zenlaro.android.urischemes.validators.BarcodeTokenUriSchemeValidator;

public class TicketInfoActivityUriSchemes extends ActivityUriSchemes {

    private String barcodeToken;

    public TicketInfoActivityUriSchemes(Intent intent) {

        super(intent);

        validate(
                new URISchemesValidator[] {
                        new BarcodeTokenUriSchemeValidator() {

                            @Override
                            protected void thenWithBarcodeToken(String _barcodeToken) {
                                barcodeToken = _barcodeToken;
                            }
                        }
                }
        );
    }

    /**
     * Stays null unless the validator passed a token to its callback.
     */
    public String getBarcodeToken() {
        return barcodeToken;
    }
}
