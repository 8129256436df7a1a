/*
 * Supplies the inherited cobuild activity view with a rule that keeps only objects carrying
 * cobuild tags, and uses their last-edit timestamp as the time value.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UsersService;

public class LastCobuildEditByDateView extends AbstractCobuildActivityFlowView {
	public LastCobuildEditByDateView(AuthCtx authCtx, String projectKey, UsersService usersService) {
		super(authCtx, projectKey, usersService);
	}

	@Override
	protected boolean includeObject(TaggableObjectsService.TaggableObject obj) {
		return obj.cobuildTags != null;
	}

	@Override
	protected long getTimestamp(TaggableObjectsService.TaggableObject obj) {
		// -1 stands for an object with no cobuild tags; includeObject already filters such objects
		// out.
		return obj.cobuildTags == null ? -1 : obj.cobuildTags.lastEditTimestamp;
	}
}
