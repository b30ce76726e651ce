/*
 * Holds base URLs as constants. ENDPOINT, CDN and COVERS read JVM system properties once, when the
 * class loads, and fall back to built-in defaults; the login and deploy URLs are fixed.
 */
package it.valvatec.rest;

public class Params {

    public static final String LOGIN_ENDPOINT_PROD = "https://login.example/v1/";
    public static final String LOGIN_ENDPOINT_STAGE = "https://staging.login.example/v1/";
    public static final String LOGIN_ENDPOINT_STAGE_SERVER = "https://staging.login.example/v1/";


    /**
     * Retrofit requires a base URL ending in "/", so any override must keep the trailing slash.
     */
    public static final String ENDPOINT = System.getProperty("edicola.endpoint", "https://api.example/api/v1/");
    /**
     * Bases of the CDN (covers, issue files) and of the phone covers.
     */
    public static final String CDN = System.getProperty("edicola.cdn", "https://cdn.example/");
    public static final String COVERS = System.getProperty("edicola.covers", "https://covers.example/");
    public static final String URL_DEPLOY = "https://deploy.example/_deploy/app/";

}
