/*
 * Lists the y-axis display modes as a UIModel-annotated enum.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum YAxisMode {
	LOG,
	PERCENTAGE_STACK,
	NORMAL,
	LIFT_AVG,
	AB_RATIO_PCT
}
