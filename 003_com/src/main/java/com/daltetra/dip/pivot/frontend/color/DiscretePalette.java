/*
 * Maps a series or category index to a colour.
 */
package com.daltetra.dip.pivot.frontend.color;

public interface DiscretePalette {
    public Color apply(int index);
}
