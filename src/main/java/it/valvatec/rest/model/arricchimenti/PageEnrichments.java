package it.valvatec.rest.model.arricchimenti;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The enrichments of one page; the page number is 1-based. Serializable because Timone keeps the
 * list.
 */
public class PageEnrichments implements Serializable {

    /**
     * Null when "page" is missing. Unboxing it to int would then throw NullPointerException.
     */
    @SerializedName("page")
    @Expose
    private Integer page;

    @SerializedName("enrichments")
    @Expose
    private List<Enrichment> enrichments = null;

    public Integer getPage() {
        return page;
    }

    public List<Enrichment> getEnrichments() {
        return enrichments;
    }
}
