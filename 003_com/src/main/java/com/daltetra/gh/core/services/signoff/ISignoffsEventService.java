/*
 * Hooks called when a user, role, group or global API key is deleted, each given its identifier.
 */
package com.daltetra.gh.core.services.signoff;

import java.io.IOException;

public interface ISignoffsEventService {
    void onUserDelete(String login) throws IOException;

    void onRoleDelete(String roleId) throws IOException;

    void onGroupDelete(String groupName) throws IOException;

    void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException;
}
