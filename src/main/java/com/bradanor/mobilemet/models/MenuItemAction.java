package com.bradanor.mobilemet.models;

/**
 * An entry of the about submenu, read from one string-array row: title, action ("web",
 * "version", ...) and, for actions that need one, its data (a URL).
 */
public class MenuItemAction {
    public final String title;
    public final String action;
    public final String data;

    public MenuItemAction(String[] row) {
        title = row[0];
        action = row.length > 1 ? row[1] : "";
        data = row.length > 2 ? row[2] : null;
    }
}
