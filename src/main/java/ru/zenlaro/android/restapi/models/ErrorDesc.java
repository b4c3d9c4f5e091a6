package ru.zenlaro.android.restapi.models;

/**
 * Error body of the REST server: {"errorCode": int, "errorDesc": string}.
 */
public class ErrorDesc {
    private int errorCode;
    private String errorDesc;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
