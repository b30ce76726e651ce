/*
 * Holds one page of search results as Gson maps it from JSON: the list of items plus the paging
 * numbers rows, start and total_articles.
 */
package it.valvatec.rest.model.ricerca;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RicercaData {

    @SerializedName("items")
    private List<RicercaItem> mItems;
    @SerializedName("rows")
    private Long mRows;
    @SerializedName("start")
    private Long mStart;
    @SerializedName("total_articles")
    private Long mTotalArticles;

    public List<RicercaItem> getItems() {
        return mItems;
    }

    public void setItems(List<RicercaItem> items) {
        mItems = items;
    }

    public Long getRows() {
        return mRows;
    }

    public void setRows(Long rows) {
        mRows = rows;
    }

    public Long getStart() {
        return mStart;
    }

    public void setStart(Long start) {
        mStart = start;
    }

    public Long getTotalArticles() {
        return mTotalArticles;
    }

    public void setTotalArticles(Long totalArticles) {
        mTotalArticles = totalArticles;
    }

}
