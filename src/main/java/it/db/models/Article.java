package it.db.models;

/**
 * An article of the SQLite: id and section from table article, headline and page from
 * article_fts. All values are kept as the text read from the cursor. Equality is identity, so
 * two rows with the same id stay two articles.
 */
public class Article {

    private String articleId;
    private String sectionId;
    private String headline;
    private String page;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
