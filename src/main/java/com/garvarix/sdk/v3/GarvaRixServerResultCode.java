/*
 * Maps the integer result codes in server responses to named constants. Each constant stores its
 * code, getResult reads it back, and find turns a raw code into a constant.
 */
package com.garvarix.sdk.v3;

public enum GarvaRixServerResultCode
{
    NONE(-1),
    SUCCESS(200),
    BAD_REQUEST(400),
    NOT_FOUND(404),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),
    
    /**
     * Codes from 10001 upward lie outside the HTTP range and are grouped in blocks by thousand:
     * 10xxx, 11xxx, 12xxx and 13xxx.
     */
    EMAIL_ALREADY_EXISTS(10001),
    DEVICE_LIMIT_EXCEEDED(10002),
    DEVICE_UNIQUE_IDENTIFIER_OCCUPIED(10003),
    PLAYER_NOT_ACTIVE(10004),
    DEVICE_NOT_ACTIVE(10005),
    EMAIL_FORMAT_ERROR(10006),
    ANDROID_VERSION_TO_LOW(10007),
    DEVICE_DOES_NOT_BELONG_TO_PLAYER(10008),
    
    CLAIM_EXPIRED(11001),
    ALREADY_COMPLETED(11002),
    CLAIM_NOT_STARTED(11003),
    CLAIM_CURRENT_PROGRESS_BIGGER(11004),
    NOT_BIGGER_THEN_100_PROGRESS(11005),
    NO_ZERO_OR_NEGATIVE_PROGRESS(11006),
    
    MISSION_NOT_ACTIVE(12001),
    
    MODEL_STATE_INVALID(13001),
    NOT_VALID_LOG_LEVEL(13002),
    ;
    
    private final int m_result;
    private GarvaRixServerResultCode(int aResult) { m_result = aResult; }
    public int getResult() { return m_result; }
    
    /**
     * Linear search over all values; returns NONE for an unknown code.
     */
    public static GarvaRixServerResultCode find(int aResult)
    {
        // Every code is distinct, so the first match is the only match. find(404) gives NOT_FOUND,
        // and find(-1) also gives NONE.
        for (GarvaRixServerResultCode value : GarvaRixServerResultCode.values()) { if (value.getResult() == aResult) return value; }
        return NONE;
    }
}
