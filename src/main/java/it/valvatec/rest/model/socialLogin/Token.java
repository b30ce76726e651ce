/*
 * Pairs an int expiration with a token string; neither field has accessors.
 */
package it.valvatec.rest.model.socialLogin;

public class Token {

    private int expiration;
    private String token ;
}
