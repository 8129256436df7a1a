/*
 * Lists three task contexts, each giving a lowercase id such as "shaker".
 */
package com.daltetra.dip.shaker.mrimpl.models;

public enum ContextType {
    OUTPUT,
    INPUT,
    SHAKER;

    public String getId() {
        return name().toLowerCase();
    }
}
