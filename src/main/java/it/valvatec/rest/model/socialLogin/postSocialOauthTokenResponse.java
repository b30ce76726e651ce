/*
 * Holds an otp string, which its only getter reads.
 */
package it.valvatec.rest.model.socialLogin;

public class postSocialOauthTokenResponse {
    private String otp;

    public String getOtp() {
        return otp;
    }


}
