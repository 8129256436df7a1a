/*
 * Lists the digit grouping styles a dimension can use to format numbers.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum DigitGrouping {

    DEFAULT,
    NOTHING_COMMA,
    US,
    SI,
    POINT_COMMA,
    SPACE_POINT;

}
