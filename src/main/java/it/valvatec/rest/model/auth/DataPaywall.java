/*
 * Gson model that wraps the JSON "paywall" array as an ArrayList of PaywallItem, and implements
 * Serializable so it can be stored or passed whole.
 */
package it.valvatec.rest.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DataPaywall implements Serializable {

    /**
     * Java serialization of this object also needs each PaywallItem element to be Serializable.
     */
    @SerializedName("paywall")
    @Expose
    private ArrayList<PaywallItem> paywallItems;

    public ArrayList<PaywallItem> getPaywallItems() {
        return paywallItems;
    }

    public void setPaywallItems(ArrayList<PaywallItem> paywallItems) {
        this.paywallItems = paywallItems;
    }
}
