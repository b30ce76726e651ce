/*
 * Geometry subtype, serializable, that adds one target page number, to_page, with its getter and
 * setter.
 */
package it.taldalor.models.geometry;

import java.io.Serializable;

public class GeometryJump extends Geometry implements Serializable
{

    private int to_page;

    public int getTo_page() { return to_page; }

    public void setTo_page(int to_page) { this.to_page = to_page; }
}
