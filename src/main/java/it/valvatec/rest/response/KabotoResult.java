/*
 * Maps a response whose data key holds a list of KabotoData, with code and msg strings beside it.
 * It has getters but no setters, so Gson fills the fields.
 */
package it.valvatec.rest.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class KabotoResult implements Serializable {

    @SerializedName("code")
    String code;

    @SerializedName("msg")
    String message;

    @SerializedName("data")
    List<KabotoData> data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<KabotoData> getData() {
        return data;
    }
}
