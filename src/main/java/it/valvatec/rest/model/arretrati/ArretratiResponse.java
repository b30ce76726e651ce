/*
 * Gson model for a JSON object whose "archive" array becomes a list of ArchiveItem, reached
 * through a plain getter and setter.
 */
package it.valvatec.rest.model.arretrati;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArretratiResponse {

    /**
     * Stays null when the response has no "archive" key, so callers check for null before
     * iterating.
     */
    @SerializedName("archive")
    @Expose
    private List<ArchiveItem> archive = null;

    public List<ArchiveItem> getArchive() {
        return archive;
    }

    public void setArchive(List<ArchiveItem> archive) {
        this.archive = archive;
    }
}
