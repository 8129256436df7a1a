/*
 * Keeps an ordered list of colours parsed from HTML hex strings and hands them out by index,
 * wrapping around past the end.
 */
package com.daltetra.dip.pivot.frontend.color;

import java.util.ArrayList;
import java.util.List;

public class DiscreteHTMLPalette implements DiscretePalette {

    private final List<Color> colors = new ArrayList<Color>();

    public DiscreteHTMLPalette(String... hexColors) {
        for (String hex : hexColors)
            colors.add(Color.fromHTML(hex));
    }

    @Override
    public Color apply(int index) {
        // With 8 colours, index 9 gives colour 1; the list must be non-empty and the index
        // non-negative for the remainder to be a valid position.
        return colors.get(index % colors.size());
    }
}
