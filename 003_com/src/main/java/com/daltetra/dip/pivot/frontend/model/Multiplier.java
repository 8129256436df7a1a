/*
 * Lists the scales a displayed number can use.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum Multiplier {
    Auto,
    None,
    Thousands,
    Millions,
    Millions_alt,
    Billions,
    Billions_alt,
}
