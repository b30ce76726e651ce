package it.valvatec.rest.model.news;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * RSS 2.0 feed read by the SimpleXML converter: &lt;rss&gt;&lt;channel&gt;&lt;item&gt;...
 * Elements and attributes not mapped here are ignored.
 */
@Root(name = "rss", strict = false)
public class NewsResponse {

    /**
     * Required by default, so a document without <channel> fails to parse.
     */
    @Element(name = "channel")
    public Channel channel;

    @Root(name = "channel", strict = false)
    public static class Channel {

        /**
         * Stays empty when the channel has no item.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<NewsData> news = new ArrayList<>();

        public List<NewsData> getNews() {
            return news;
        }
    }
}
