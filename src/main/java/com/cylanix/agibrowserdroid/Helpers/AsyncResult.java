package com.cylanix.agibrowserdroid.Helpers;

/**
 * Used to return async results deemed similar to one another
 * Will have the result returned, along with the error code specified
 */
public class AsyncResult {
    public boolean getResult() {
        return result;
    }

    public int getErrCode() {
        return errCode;
    }

    private int errCode;
    private boolean result;

    /**
     * Holds an outcome flag and an error code, both fixed at construction.
     */
    public AsyncResult(boolean result, int errCode) {
        this.result = result;
        this.errCode = errCode;
    }
}
