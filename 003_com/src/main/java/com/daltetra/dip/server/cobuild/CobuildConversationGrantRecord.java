/*
 * Holds a conversation's permitted tool-permission grants; the list starts empty, never null.
 */
package com.daltetra.dip.server.cobuild;

import java.util.ArrayList;
import java.util.List;

public class CobuildConversationGrantRecord {

    public List<CobuildRunPermissionGrants> allowedToolPermissions = new ArrayList<>();

}
