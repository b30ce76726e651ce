package it.taldalor.news.model;

import android.graphics.Color;

import java.io.Serializable;

/**
 * One article of a news item, as parsed from the news JSON. The category colour is kept as text,
 * e.g. "#ff0000".
 */
public class NewsItemArticle implements Serializable {

    private String title;
    private String link;
    private String description;
    private String image;
    private String category;
    /**
     * Kept as raw text, so a value that is not a colour only fails when the colour is read.
     */
    private String categoryColor;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The colour as an int; throws IllegalArgumentException when the text is not a colour.
     */
    public int getCategoryColor() {
        // Parsed again on every call. Color.parseColor takes #RRGGBB, #AARRGGBB and a set of
        // colour names.
        return Color.parseColor(categoryColor);
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }
}
