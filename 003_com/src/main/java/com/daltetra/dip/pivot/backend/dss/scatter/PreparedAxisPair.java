/*
 * Groups the scratch data of an x column, a y column and any extra value columns.
 */
package com.daltetra.dip.pivot.backend.dss.scatter;

import java.util.ArrayList;
import java.util.List;

class PreparedAxisPair {
    AbstractScatterBuilder.BlockTmpData x;
    AbstractScatterBuilder.BlockTmpData y;
    List<AbstractScatterBuilder.BlockTmpData> values = new ArrayList<>();
}
