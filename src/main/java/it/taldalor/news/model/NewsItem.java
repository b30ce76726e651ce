/*
 * Holds a type string and an ordered list of articles, filled by the news parser through setType
 * and addNewsItemArticle.
 */
package it.taldalor.news.model;

import java.io.Serializable;
import java.util.LinkedList;

public class NewsItem implements Serializable {

    private LinkedList<NewsItemArticle> mNewsItemArticles = new LinkedList<NewsItemArticle>();
    private String mType;


    /**
     * Returns the live list, so changes the caller makes show up in this item.
     */
    public LinkedList<NewsItemArticle> getNewsItemArticles() {
        return mNewsItemArticles;
    }

    public void addNewsItemArticle(NewsItemArticle article){
        mNewsItemArticles.add(article);
    }

    public int getNewsItemCount(){
        return mNewsItemArticles.size();
    }

    /**
     * Indexes a linked list, so each call walks from one end, and an index outside 0 to count
     * minus one throws.
     */
    public NewsItemArticle getNewsItemArticle(int index){
        return mNewsItemArticles.get(index);
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }
}
