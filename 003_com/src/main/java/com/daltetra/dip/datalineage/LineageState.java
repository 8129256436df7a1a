/*
 * Four states a lineage can be in, from certain to reviewed.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum LineageState {
    CERTAIN, UNCERTAIN, REVIEWED, REVIEWED_WITH_OUTSIDE_MODIFICATIONS;
}
