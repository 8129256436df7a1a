/*
 * Immutable record holding one expectations string, annotated as a UI model.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public record ExpectationsResult(String expectations) {
}
