package com.daltetra.dip.util;

/**
 * The identifier of an object just created, as returned to API clients: {"id": "..."}.
 */
public class Id {
    public String id;

    public Id(String id) {
        this.id = id;
    }
}
