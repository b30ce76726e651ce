/*
 * Gson model for a JSON object whose "newsstand" array becomes a list of NewsstandItem.
 */
package it.valvatec.rest.model.edicola;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EdicolaResponse {

    /**
     * Null when "newsstand" is missing, but an empty list when the array is empty, so the two
     * cases stay distinct.
     */
    @Expose
    @SerializedName("newsstand")
    private List<NewsstandItem> newsstand = null;

    public List<NewsstandItem> getNewsstand() {
        return newsstand;
    }

    public void setNewsstand(List<NewsstandItem> newsstand) {
        this.newsstand = newsstand;
    }
}
