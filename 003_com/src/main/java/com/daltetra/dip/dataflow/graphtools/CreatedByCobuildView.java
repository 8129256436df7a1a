/*
 * Shows only flow objects tagged as created by cobuild, dated by their creation tag, by supplying
 * these two rules to the shared cobuild activity view.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UsersService;

public class CreatedByCobuildView extends AbstractCobuildActivityFlowView {

    public CreatedByCobuildView(AuthCtx authCtx, String projectKey, UsersService usersService) {
        super(authCtx, projectKey, usersService);
    }

    @Override
    protected boolean includeObject(TaggableObjectsService.TaggableObject obj) {
        return obj.cobuildTags != null && obj.cobuildTags.createdByCobuild;
    }

    @Override
    protected long getTimestamp(TaggableObjectsService.TaggableObject obj) {
        // Returns -1 when the object lacks the created-by-cobuild tag or has no creation tag. For
        // example, an included object whose creationTag is null still gets -1.
        if (obj.cobuildTags != null && obj.cobuildTags.createdByCobuild && obj.creationTag != null) {
            return obj.creationTag.getLastModifiedOn();
        } else {
            return -1;
        }
    }
}
