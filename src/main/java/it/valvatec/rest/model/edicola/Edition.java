/*
 * Gson model for one edition of a newspaper, with codes and descriptions for both the newspaper
 * and the edition, an order value and the list of Issue objects under it. Unlike Issue, it does
 * not implement Serializable, so Java serialization of an Edition fails while each Issue in it can
 * be serialized on its own.
 */
package it.valvatec.rest.model.edicola;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Edition {

    /**
     * Code and description arrive as separate keys, one pair for the newspaper and one for the
     * edition.
     */
    @Expose
    @SerializedName("newspaper")
    private String newspaper;

    @Expose
    @SerializedName("newspaper_description")
    private String newspaperDescription;

    @Expose
    @SerializedName("edition")
    private String edition;

    @Expose
    @SerializedName("edition_description")
    private String editionDescription;

    /**
     * Integer, so an absent order is null, and a sort that unboxes it throws NullPointerException
     * on such an entry.
     */
    @Expose
    @SerializedName("order")
    private Integer order;

    /**
     * Stays null until the JSON supplies "issues". An empty JSON array gives an empty list
     * instead, so null and empty come from different inputs.
     */
    @Expose
    @SerializedName("issues")
    private List<Issue> issues = null;

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getNewspaperDescription() {
        return newspaperDescription;
    }

    public void setNewspaperDescription(String newspaperDescription) {
        this.newspaperDescription = newspaperDescription;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getEditionDescription() {
        return editionDescription;
    }

    public void setEditionDescription(String editionDescription) {
        this.editionDescription = editionDescription;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public void setIssues(List<Issue> issues) {
        this.issues = issues;
    }
}
