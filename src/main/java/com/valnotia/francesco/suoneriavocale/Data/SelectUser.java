package com.valnotia.francesco.suoneriavocale.Data;

/**
 * A contact of the saved list; its name makes the "contact" preference key.
 */
public class SelectUser {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
