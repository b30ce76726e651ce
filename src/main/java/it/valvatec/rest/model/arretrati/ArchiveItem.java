package it.valvatec.rest.model.arretrati;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.valvatec.rest.model.edicola.Edition;

import java.util.List;

/**
 * One group of back issues: a name and its editions. Filled by Gson from the archive reply, or
 * built by hand from the local download table.
 */
public class ArchiveItem {

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Null unless the reply carries "editions" or setEditions was called, so read it null-checked.
     */
    @SerializedName("editions")
    @Expose
    private List<Edition> editions = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Edition> getEditions() {
        return editions;
    }

    public void setEditions(List<Edition> editions) {
        this.editions = editions;
    }
}
