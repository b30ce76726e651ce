package it.db.models;

/**
 * A saved page of an issue. The page is the 1-based page number as text; ID is the row id in the
 * bookmark table, -1 when the insert failed.
 */
public class Bookmark {

    /**
     * Row id of the bookmark table. -1 means the insert failed, so no row has this id.
     */
    private int ID;
    private String newspaper;
    private String edition;
    private String issue;
    /**
     * 1-based page number as text: the first page is "1".
     */
    private String page;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getNewspaper() {
        return newspaper;
    }

    public void setNewspaper(String newspaper) {
        this.newspaper = newspaper;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
