/*
 * Fills the shared user/time view with each object's creation time and author, both read from its
 * creation tag.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;

public class CreationView extends AbstractUserTimeView {

    public CreationView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    protected void add(String nodeId, TaggableObjectsService.TaggableObject to) {
        // Objects without a creation tag get no entry. Any exception while reading the tag or
        // resolving the display name is logged, and that node is left out.
        try {
            if (to.creationTag == null)
                return;
            AbstractUserTimeView.ModificationDesc m = new AbstractUserTimeView.ModificationDesc();
            m.time = to.creationTag.getLastModifiedOn();
            m.userLogin = to.creationTag.getLastAuthor();
            // The display name is looked up only for a non-null login; otherwise userDisplayName
            // stays unset while the time is still stored.
            if (m.userLogin != null) {
                m.userDisplayName = getUserDisplayName(m.userLogin);
            }
            state.valueByNode.put(nodeId, m);
        } catch (Exception e) {
            logger.info("Failed to add creation info", e);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.flow.tools.creation");
}
