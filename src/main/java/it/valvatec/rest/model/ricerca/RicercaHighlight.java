/*
 * Maps a search highlight's attr_content JSON array into a list of strings; the list stays null
 * when the key is absent.
 */
package it.valvatec.rest.model.ricerca;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RicercaHighlight {

    @SerializedName("attr_content")
    @Expose
    private List<String> attrContent = null;

    public List<String> getAttrContent() {
        return attrContent;
    }

    public void setAttrContent(List<String> attrContent) {
        this.attrContent = attrContent;
    }
}
