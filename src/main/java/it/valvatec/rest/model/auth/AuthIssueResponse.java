package it.valvatec.rest.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error reply of the issue authorisation call; the caller only reads result.code, e.g.
 * DEVICE_AUTH_ISSUE_KO_NO_ACCESS or DEVICE_AUTH_KO_SOGLIE_MOBILE_FINISHED.
 */
public class AuthIssueResponse {

    /**
     * Null when the reply has no "result". getResult().getCode() would then throw, so check it
     * first.
     */
    @SerializedName("result")
    @Expose
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("code")
        @Expose
        private String code;

        public String getCode() {
            return code;
        }
    }
}
