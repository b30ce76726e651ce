package it.valvatec.rest.model.news;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One &lt;item&gt; of the RSS feed: title, link and the image given by the url attribute of
 * &lt;enclosure&gt;. The layout type is not in the feed: the news list sets it.
 */
@Root(name = "item", strict = false)
public class NewsData {

    @Element(name = "title", required = false)
    private String title;

    @Element(name = "link", required = false)
    private String link;

    /**
     * Null when the item has no enclosure, so getEnclosure().getUrl() needs a null check first.
     */
    @Element(name = "enclosure", required = false)
    private Enclosure enclosure;

    // field not in the feed
    private String type;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Root(name = "enclosure", strict = false)
    public static class Enclosure {

        @Attribute(name = "url", required = false)
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
