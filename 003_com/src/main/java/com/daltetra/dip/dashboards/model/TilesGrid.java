/*
 * Holds a dashboard grid's tiles in a list that starts empty.
 */
package com.daltetra.dip.dashboards.model;

import java.util.ArrayList;
import java.util.List;

public class TilesGrid {

    public List<Tile> tiles = new ArrayList<>();
}
