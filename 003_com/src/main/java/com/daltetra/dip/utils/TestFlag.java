package com.daltetra.dip.utils;

/**
 * A switch that lets tests skip a step of the program (such as an initialization). It is off
 * unless a test turns it on.
 */
public class TestFlag {
    private volatile boolean activated;

    public boolean isActivated() {
        return activated;
    }
}
