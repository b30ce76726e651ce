/*
 * Wraps a search response: a code and a msg string next to the data payload, which RicercaData
 * unpacks into items and paging counts. Gson fills each field from the key named in its
 * annotation.
 */
package it.valvatec.rest.model.ricerca;

import com.google.gson.annotations.SerializedName;

public class RicercaResult {

    @SerializedName("code")
    private String mCode;

    @SerializedName("data")
    private RicercaData mData;

    @SerializedName("msg")
    private String mMsg;


    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public RicercaData getData() {
        return mData;
    }

    public void setData(RicercaData data) {
        mData = data;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

}
