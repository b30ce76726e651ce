package it.db.models;

/**
 * A row of the sections list: a section (or an article of it) with the page it starts on.
 */
public class Section {

    private int sectionId;
    private String sectionName;
    private int sectionPage;

    /**
     * Fields are set only here and there are no setters, so a Section never changes.
     */
    public Section(int sectionId, String sectionName, int sectionPage) {
        this.sectionId = sectionId;
        this.sectionName = sectionName;
        this.sectionPage = sectionPage;
    }

    public int getSectionId() {
        return sectionId;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getSectionPage() {
        return sectionPage;
    }
}
