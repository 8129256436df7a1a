/*
 * Lists the two conversation modes, BUILD and PLAN, exposed as a UI model.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum CobuildConversationMode {
    BUILD, PLAN
}
