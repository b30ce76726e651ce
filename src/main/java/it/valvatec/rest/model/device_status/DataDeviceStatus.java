/*
 * Holds a device-status payload: access and refresh tokens, user id, username, subscribed and
 * login flags, and a nested Soglie object, each reached through plain getters and setters. Every
 * field has @SerializedName but no @Expose. The class implements Serializable, so the nested
 * Soglie must stay Serializable too.
 */
package it.valvatec.rest.model.device_status;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DataDeviceStatus implements Serializable {

    @SerializedName("token")
    private String token ;

    /**
     * Wrapper types here and below stay null when the key is absent, so unboxing such a value into
     * int or boolean throws NullPointerException.
     */
    @SerializedName("user_id")
    private Integer userId ;

    @SerializedName("username")
    private String username ;

    @SerializedName("subscribed")
    private Boolean subscribed;

    @SerializedName("soglie")
    private Soglie soglie;

    @SerializedName("login")
    private Boolean login;

    @SerializedName("refresh_token")
    private String refresh_token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Soglie getSoglie() {
        return soglie;
    }

    public void setSoglie(Soglie soglie) {
        this.soglie = soglie;
    }

    public Boolean getLogin() {
        return login;
    }

    public void setLogin(Boolean login) {
        this.login = login;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
