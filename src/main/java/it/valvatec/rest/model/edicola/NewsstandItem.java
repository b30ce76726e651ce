package it.valvatec.rest.model.edicola;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of the newsstand (the magazine, specials, series...): its name, its editions and the
 * promo banner images; promo and promo_bottom stay null when absent.
 */
public class NewsstandItem {

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * These are banner images as sent. Check for null before loading them.
     */
    @Expose
    @SerializedName("promo")
    private String promo;

    @Expose
    @SerializedName("promo_bottom")
    private String promoBottom;

    /**
     * This Edition is the one of the edicola package, not the timone class of the same name.
     */
    @Expose
    @SerializedName("editions")
    private List<Edition> editions = null;

    public String getName() {
        return name;
    }

    public String getPromo() {
        return promo;
    }

    public String getPromoBottom() {
        return promoBottom;
    }

    public List<Edition> getEditions() {
        return editions;
    }
}
