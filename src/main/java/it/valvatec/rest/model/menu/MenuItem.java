/*
 * Serializable menu entry. Name, icon, action, id, visibility name and visibility come from JSON
 * through Gson. A header flag, a separate selected item id, a section and an order have no JSON
 * mapping and are set only through setters. getIconDrawable turns the icon file name into a
 * drawable resource of the app package, falling back to a fixed drawable when no match exists.
 */
package it.valvatec.rest.model.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MenuItem implements Serializable {

    private boolean isHeader;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("icon")
    @Expose
    private String icon;

    @SerializedName("action")
    @Expose
    private String action;

    /**
     * Kept apart from id and reached only through getSelectedItemId and setSelectedItemId, so the
     * JSON id and this value never overwrite each other.
     */
    private Integer itemId;

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("visibility_name")
    @Expose
    private String visibilityName;

    /**
     * A primitive int, so an absent "visibility" key reads as 0 rather than null.
     */
    @SerializedName("visibility")
    @Expose
    private int visibility;

    /**
     * Section and order are unmapped. order is an int that starts at 0 until set.
     */
    private String section;

    private int order;



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSelectedItemId() {
        return itemId;
    }

    public void setSelectedItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public String getVisibilityName() {
        return visibilityName;
    }

    public void setVisibilityName(String visibilityName) {
        this.visibilityName = visibilityName;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }


    /**
     * nameIcon must be non-null, or replace throws NullPointerException before any lookup. The
     * "menu_icon_archivio" drawable must exist, since the fallback lookup is not wrapped in the
     * try.
     */
    public Drawable getIconDrawable(Context context, String nameIcon) {
        // Strips every ".png" in the name, so "home.png" becomes "home", matching how Android
        // names drawable resources without the extension.
        String nameResource = nameIcon.replace(".png","");
        Resources res = context.getResources();
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        int iconId = context.getResources().getIdentifier(nameResource,"drawable",context.getPackageName());
        Drawable icon = null;
        // An id of 0 makes getDrawable throw Resources.NotFoundException, which is caught here, so
        // icon remains null only when the lookup failed.
        try {
            icon = res.getDrawable(iconId);
        } catch (Resources.NotFoundException e) {
            // missing resource: fall back to the archive icon below
        }
        // On failure it resolves "menu_icon_archivio" the same way and returns that drawable, so
        // "unknown.png" yields the archive icon.
        return icon != null ? icon : res.getDrawable(context.getResources().getIdentifier("menu_icon_archivio","drawable", context.getPackageName()));
    }






}
