package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;

public interface IUsersMappingsService {

    //handling users
    void syncUserMappings() throws IOException;

    //handling groups
    void syncGroupMappings() throws IOException;

    //handling global api keys
    void syncGlobalAPIKeyMappings() throws IOException;

    //handling display logic

    /**
     * Sets user / group / global api key info to UIArtifact depending on enrichedArtifact's details.
     * A group or global api key that cannot be found is only logged and left unset.
     * If enrichedArtifact contains none of the attributes, this method won't do anything.
     */
    void setUserGroupGlobalAPIKeyInfoToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactDetails enrichedArtifactDetails) throws IOException;

    /**
     * Implementations remove every role-assignment entry that names this login and then notify
     * signoffs. The group and global API key variants below follow the same pattern.
     */
    void onUserDelete(String login) throws IOException;

    void onGroupDelete(String groupName) throws IOException;

    void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException;
}
