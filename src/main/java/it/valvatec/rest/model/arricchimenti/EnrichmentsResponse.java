/*
 * Gson model that maps the JSON "enrichment" array onto a list of PageEnrichments, held in one
 * field with a getter and setter.
 */
package it.valvatec.rest.model.arricchimenti;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EnrichmentsResponse {

    @SerializedName("enrichment")
    @Expose
    private List<PageEnrichments> pageEnrichments;

    public List<PageEnrichments> getPageEnrichments() {
        return pageEnrichments;
    }

    public void setPageEnrichments(List<PageEnrichments> pageEnrichments) {
        this.pageEnrichments = pageEnrichments;
    }



}
