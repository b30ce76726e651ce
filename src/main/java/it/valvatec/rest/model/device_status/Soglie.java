/*
 * Nested Gson model with an active flag and two integer values, mobile and web, held in wrapper
 * types so each is null when its key is missing.
 */
package it.valvatec.rest.model.device_status;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Soglie implements Serializable {

    /**
     * Boolean rather than boolean lets a caller tell an absent key, which gives null, from an
     * explicit false.
     */
    @Expose
    @SerializedName("active")
    private Boolean active;

    /**
     * Unboxing mobile or web into an int without a null check throws when the key was not sent.
     */
    @Expose
    @SerializedName("mobile")
    private Integer mobile;

    @Expose
    @SerializedName("web")
    private Integer web;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getWeb() {
        return web;
    }

    public void setWeb(Integer web) {
        this.web = web;
    }

    public Integer getMobile() {
        return mobile;
    }

    public void setMobile(Integer mobile) {
        this.mobile = mobile;
    }
}
