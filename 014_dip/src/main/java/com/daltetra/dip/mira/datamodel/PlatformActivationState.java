/*
 * Three-valued platform activation state shared with the UI and public API.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum PlatformActivationState {
    ENABLED,
    DISABLED,
    UNKNOWN
}
