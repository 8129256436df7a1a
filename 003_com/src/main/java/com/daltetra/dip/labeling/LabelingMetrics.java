/*
 * Abstract base with no members, extended by the accuracy and classical metrics types.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public abstract class LabelingMetrics {

}
