/*
 * Gson fills each m-prefixed field from the JSON key named in its annotation, and the getters hand
 * the values back unchanged; a key missing from the search reply leaves its field null.
 */
package it.valvatec.rest.model.ricerca;

import com.google.gson.annotations.SerializedName;

/**
 * One search hit: the issue it belongs to, its 1-based page, an image url and the highlighted
 * text.
 */
public class RicercaItem {

    @SerializedName("newspaper")
    private String mNewspaper;
    @SerializedName("edition")
    private String mEdition;
    @SerializedName("edition_descr")
    private String mEditionDescr;
    @SerializedName("issue")
    private String mIssue;
    @SerializedName("issue_descr")
    private String mIssueDescr;
    /**
     * An Integer rather than an int, so a hit without "page" gives null instead of 0.
     */
    @SerializedName("page")
    private Integer mPage;
    @SerializedName("image")
    private String mImage;
    @SerializedName("highlight")
    private RicercaHighlight mHighlight;

    public String getNewspaper() {
        return mNewspaper;
    }

    public String getEdition() {
        return mEdition;
    }

    public String getEditionDescr() {
        return mEditionDescr;
    }

    public String getIssue() {
        return mIssue;
    }

    public String getIssueDescr() {
        return mIssueDescr;
    }

    public Integer getPage() {
        return mPage;
    }

    public String getImage() {
        return mImage;
    }

    public RicercaHighlight getHighlight() {
        return mHighlight;
    }
}
