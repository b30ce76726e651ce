package it.valvatec.rest.model.timone;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Newspaper of a timone: its code (used in paths and API calls) and its description.
 * Serializable so it travels inside Timone.
 */
public class Newspaper implements Serializable {

    /**
     * Null when absent. Concatenating a null code into a path yields the text "null", not an
     * error.
     */
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("description")
    @Expose
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

}
