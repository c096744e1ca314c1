/*
 * Lists the billing result codes in ordinal order, and fromCode turns a received integer back into
 * a constant through values().
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Response codes of the market billing service; the ordinal is the code sent in RESPONSE_CODE.
 */
public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /**
     * Maps a code back to its constant; an unknown code gives RESULT_ERROR.
     */
    public static ResponseCode fromCode(int code) {
        ResponseCode[] values = ResponseCode.values();
        // Example: 3 gives RESULT_BILLING_UNAVAILABLE, while -1 or 7 gives RESULT_ERROR.
        if (code < 0 || code >= values.length) {
            return RESULT_ERROR;
        }
        return values[code];
    }
}
