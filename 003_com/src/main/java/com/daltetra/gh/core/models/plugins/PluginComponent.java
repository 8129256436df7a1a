/*
 * Pairs a name with a plugin-supplied component of any type.
 */
package com.daltetra.gh.core.models.plugins;

/**
 * Generic plugin capability component
 */
public class PluginComponent<T> {

    public String name;
    public T component;

    public PluginComponent(String name,
                           T component) {
        this.name = name;
        this.component = component;
    }

    public T getComponent() {
        return component;
    }
}
