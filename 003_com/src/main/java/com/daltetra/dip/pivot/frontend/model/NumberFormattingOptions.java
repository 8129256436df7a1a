/*
 * Fixes the generic formatting options to use Multiplier as the multiplier type.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class NumberFormattingOptions extends GenericNumberFormattingOptions<Multiplier> {
}
