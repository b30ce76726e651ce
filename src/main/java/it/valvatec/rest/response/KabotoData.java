package it.valvatec.rest.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A named configuration value: a service url (gcm_sender_id, rss, login pages...) or a label text
 * (label_testata, label_speciale, label_collana), always in "url".
 */
public class KabotoData implements Serializable {

    @SerializedName("name")
    String name;

    /**
     * Label texts also arrive in "url", so not every value here is a link.
     */
    @SerializedName("url")
    String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
