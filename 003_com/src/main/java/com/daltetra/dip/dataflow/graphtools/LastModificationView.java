/*
 * Records, per flow node, when an object was last modified and by whom, taken from its version
 * tag.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;

public class LastModificationView extends AbstractUserTimeView {
	public LastModificationView(AuthCtx authCtx, String projectKey) {
		super(authCtx, projectKey);
	}

	@Override
	protected void add(String nodeId, TaggableObjectsService.TaggableObject to) {
		try {
			if (to.versionTag == null) return;
			ModificationDesc m = new ModificationDesc();
			m.time = to.versionTag.getLastModifiedOn();
			m.userLogin = to.versionTag.getLastAuthor();
			if (m.userLogin != null) m.userDisplayName = getUserDisplayName(m.userLogin);
			state.valueByNode.put(nodeId, m);
		} catch (Exception e) {
			logger.info("Failed to get last modification data", e);
		}
	}

	static DKULogger logger = DKULogger.getLogger("dku.flow.tools.lastModified");
}
