package com.daltetra.dip.filters;

/**
 * Which routing keys a target takes: all of them, or only the selected ones.
 */
public enum RoutingKeyFiltering {
    ALL,
    SELECTED
}
