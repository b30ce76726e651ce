package it.valvatec.rest.model.menu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One section of the server menu: its id and name, shown as a header, and its entries.
 */
public class Menu {

    /**
     * Null when "id" is missing, so compare it without unboxing.
     */
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Null, not empty, when the section has no "items".
     */
    @SerializedName("items")
    @Expose
    private List<MenuItem> items = null;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<MenuItem> getItems() {
        return items;
    }
}
