/*
 * Wraps the timone JSON object in one field, so a body shaped as {"timone": {...}} deserializes
 * into a single Timone.
 */
package it.valvatec.rest.model.timone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TimoneResponse implements Serializable {

    @SerializedName("timone")
    @Expose
    private Timone timone;

    public Timone getTimone() {
        return timone;
    }

    public void setTimone(Timone timone) {
        this.timone = timone;
    }

}
