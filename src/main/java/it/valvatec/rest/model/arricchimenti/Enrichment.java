package it.valvatec.rest.model.arricchimenti;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.taldalor.models.geometry.Geometry;

import java.io.Serializable;
import java.util.List;

/**
 * An active area on a page. type_id 1 is a gallery of images, 2 and 3 are links; the geometry
 * places the area on the page. Serializable so it can be passed to the enrichment screens.
 */
public class Enrichment implements Serializable {

    /**
     * A primitive, so a reply without "type_id" gives 0, which matches none of types 1 to 3.
     */
    @SerializedName("type_id")
    @Expose
    private int typeId;

    /**
     * Java serialization of an Enrichment also needs Geometry to be Serializable.
     */
    @SerializedName("geometry")
    @Expose
    private Geometry geometry;

    /**
     * Target of a link enrichment (types 2 and 3).
     */
    @SerializedName("url")
    @Expose
    private String url;

    /**
     * Image urls of a gallery enrichment (type 1).
     */
    @SerializedName("images")
    @Expose
    private List<String> images = null;

    public int getTypeId() {
        return typeId;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getImages() {
        return images;
    }
}
