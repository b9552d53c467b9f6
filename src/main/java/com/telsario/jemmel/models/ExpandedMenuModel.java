package com.telsario.jemmel.models;

/**
 * An entry of the drawer menu: its text and its icon.
 */
public class ExpandedMenuModel {

    private String name;
    private int iconRes;

    /**
     * Both values are set only here. There are no setters.
     */
    public ExpandedMenuModel(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }
}
