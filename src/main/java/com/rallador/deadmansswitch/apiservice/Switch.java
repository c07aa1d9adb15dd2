/*
 * Holds one switch's state as Gson parses it from the server's JSON. Each field is bound to its
 * JSON key and is reachable only through a getter, so an instance is read-only once built.
 */
package com.rallador.deadmansswitch.apiservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Switch {

    @SerializedName("userId")
    @Expose
    private String userId;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * Gson leaves any field whose key is absent at its Java default, so a missing number reads as
     * 0 and a missing flag reads as false.
     */
    @SerializedName("timeLeftMillis")
    @Expose
    private long timeLeftMillis;

    @SerializedName("paused")
    @Expose
    private boolean paused;

    @SerializedName("dispatched")
    @Expose
    private boolean dispatched;

    @SerializedName("recipients")
    @Expose
    private String recipients;

    @SerializedName("resetDurationMillis")
    @Expose
    private long resetDurationMillis;

    @SerializedName("expiryTimestampMillis")
    @Expose
    private long expiryTimestampMillis;

    public String getUserId() {
        return userId;
    }


    public String getMessage() {
        return message;
    }

    public long getTimeLeftMillis() {
        return timeLeftMillis;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getDispatched() {
        return dispatched;
    }

    public String getRecipients() {
        return recipients;
    }

    public long getResetDurationMillis() {
        return resetDurationMillis;
    }

    public long getExpiryTimestampMillis() {
        return expiryTimestampMillis;
    }
}
