package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Where the display label of a measure stands relative to its value.
 */
@UIModel
public enum LabelPosition {
    TOP,
    BOTTOM
}
