package it.taldalor.models.geometry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A region of a page. x, y, width and height are fractions of the page size (0 to 1, from the
 * top-left corner); the real_ values are the same region in pixels on screen, set by the surface
 * that shows the page.
 */
public class Geometry implements Serializable
{

    /**
     * Fractions of the page: an x of 0.5 starts half the page width from the left edge.
     */
    @SerializedName("x")
    @Expose
    private float x;

    @SerializedName("y")
    @Expose
    private float y;

    @SerializedName("width")
    @Expose
    private float width;

    @SerializedName("height")
    @Expose
    private float height;

    // fields not in Json
    private int real_x;
    private int real_y;
    private int real_width;
    private int real_height;

    public float getX() { return x; }

    public float getY() { return y; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public int getReal_x() { return real_x; }

    public void setReal_x(int real_x) { this.real_x = real_x; }

    public int getReal_y() { return real_y; }

    public void setReal_y(int real_y) { this.real_y = real_y; }

    public int getReal_width() { return real_width; }

    public void setReal_width(int real_width) { this.real_width = real_width; }

    public int getReal_height() { return real_height; }

    public void setReal_height(int real_height) { this.real_height = real_height; }
}
