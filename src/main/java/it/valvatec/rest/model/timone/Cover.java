/*
 * Holds four cover strings for an issue, a low-quality and a high-quality one, each with a 2x
 * variant, mapped from the JSON keys in the annotations. Timone chooses the 2x or plain entry by
 * screen density and passes it to Utility.MD5 to build a local file name. Being Serializable lets
 * it travel inside a serialized Timone.
 */
package it.valvatec.rest.model.timone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Cover implements Serializable {

    @SerializedName("cover_low")
    @Expose
    private String coverLow;
    @SerializedName("cover_low_2x")
    @Expose
    private String coverLow2x;
    @SerializedName("cover_high")
    @Expose
    private String coverHigh;
    @SerializedName("cover_high_2x")
    @Expose
    private String coverHigh2x;

    public String getCoverLow() {
        return coverLow;
    }

    public void setCoverLow(String coverLow) {
        this.coverLow = coverLow;
    }

    public String getCoverLow2x() {
        return coverLow2x;
    }

    public void setCoverLow2x(String coverLow2x) {
        this.coverLow2x = coverLow2x;
    }

    public String getCoverHigh() {
        return coverHigh;
    }

    public void setCoverHigh(String coverHigh) {
        this.coverHigh = coverHigh;
    }

    public String getCoverHigh2x() {
        return coverHigh2x;
    }

    public void setCoverHigh2x(String coverHigh2x) {
        this.coverHigh2x = coverHigh2x;
    }

}
