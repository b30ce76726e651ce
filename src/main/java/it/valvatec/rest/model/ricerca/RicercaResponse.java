package it.valvatec.rest.model.ricerca;

import com.google.gson.annotations.SerializedName;

/**
 * Root of the search reply: a status, "OK" when the search ran, and the result block.
 */
public class RicercaResponse {

    /**
     * Null when missing. Test it as "OK".equals(getStatus()) so that case does not throw.
     */
    @SerializedName("status")
    private String mStatus;

    @SerializedName("result")
    private RicercaResult mResult;

    public String getStatus() {
        return mStatus;
    }

    public RicercaResult getResult() {
        return mResult;
    }
}
