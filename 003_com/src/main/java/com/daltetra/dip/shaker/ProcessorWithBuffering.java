/*
 * Contract for processors that can be switched into a no-buffering mode.
 */
package com.daltetra.dip.shaker;

public interface ProcessorWithBuffering {
    void setNoBuffering();
}
