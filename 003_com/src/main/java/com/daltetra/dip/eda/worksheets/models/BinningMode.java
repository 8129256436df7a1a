/*
 * Lists the three ways a grouping column's values can be binned.
 */
package com.daltetra.dip.eda.worksheets.models;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum BinningMode {
    AUTO, FIXED_NB, CUSTOM
}
