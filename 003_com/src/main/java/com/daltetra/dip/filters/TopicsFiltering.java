package com.daltetra.dip.filters;

/**
 * Which topics a target takes: all of them, or only the selected ones.
 */
public enum TopicsFiltering {
    ALL,
    SELECTED
}
