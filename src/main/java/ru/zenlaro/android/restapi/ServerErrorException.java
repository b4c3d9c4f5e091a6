/*
 * Carries an HTTP status together with the server's parsed ErrorDesc and folds both into the
 * exception message.
 */
package ru.zenlaro.android.restapi;

import org.apache.http.client.HttpResponseException;

import ru.zenlaro.android.restapi.models.ErrorDesc;

public class ServerErrorException extends HttpResponseException {
    private ErrorDesc error;

    public ServerErrorException(int status, ErrorDesc e) {
        super(status, formMsg(status, e));
        error = e;
    }

    /**
     * For example, 404 with code 5 and no text gives "Server returned HTTP error code 404 with
     * ErrorDesc.errorCode=5".
     */
    private static String formMsg(int status, ErrorDesc e) {
        String msg = "Server returned HTTP error code " + status;
        if (e != null) {
            msg += " with ErrorDesc.errorCode=" + e.getErrorCode();
            if (e.getErrorDesc() != null) {
                msg += " and errorDesc=" + e.getErrorDesc();
            }
        }
        return msg;
    }

    public ErrorDesc getErrorDesc() {
        return error;
    }

    /**
     * Returns true only for status 403 with error code 1. A missing ErrorDesc yields false.
     */
    public boolean isRegistrationExpired() {
        return error != null ? getStatusCode() == 403 && error.getErrorCode() == 1 : false;
    }

}
