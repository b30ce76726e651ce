package it.valvatec.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the configuration and device replies; everything sits in "result".
 */
public class KabotoResponse {

    /**
     * Null when the reply has no "result". Check it before reading inside.
     */
    @SerializedName("result")
    KabotoResult result;

    public KabotoResult getResult() {
        return result;
    }
}
