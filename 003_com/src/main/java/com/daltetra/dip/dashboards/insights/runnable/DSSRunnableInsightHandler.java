/*
 * Governs a runnable insight whose settings sit in its params, not in a payload: it requires no
 * permissions, stores and returns no payload, and on save only guards which user the insight may
 * run as. The constructor casts the params and then autowires itself, so the permissions service
 * is set only after that call.
 */
package com.daltetra.dip.dashboards.insights.runnable;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DSSRunnableInsightHandler extends InsightHandler {
	@Autowired private IPermissionsService permissionsService;

	private final DSSRunnableInsightParams params;

	DSSRunnableInsightHandler(Insight insight) {
		this.params = (DSSRunnableInsightParams) insight.params;
		// Fills the @Autowired permissions service that checkSavePermissions relies on.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public List<RequiredPermission> getRequiredPermissions() {
		return Lists.newArrayList();
	}

	@Override
	public void checkSavePermissions(AuthCtx ctx, Insight previous) throws UnauthorizedException {
		// Checked only on creation or when the run-as user changes: for example, stored "a" and
		// new "b" requires the caller to be "b" or an admin, while new "a" or a blank value skips
		// the check.
		if (!StringUtils.isBlank(params.runAsUser) &&
				(previous == null || !params.runAsUser.equals(((DSSRunnableInsightParams) previous.params).runAsUser))) {
			// if creation, or if 'run as' params changed
			if (!ctx.getIdentifier().equals(params.runAsUser) &&
					!permissionsService.isAdmin(ctx)) {
				throw new SecurityException("Only an administrator may set the 'Run as user' to another user");
			}
		}
	}

	@Override
	public void savePayload(String payload, InsightsDAO dao) {
		assert StringUtils.isBlank(payload);
	}

	@Override
	public String getPayload() throws IOException {
		return null;
	}
}
