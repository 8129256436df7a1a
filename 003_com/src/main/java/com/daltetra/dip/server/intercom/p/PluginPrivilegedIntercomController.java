/*
 * One endpoint returns a plugin's fully resolved credentials, selected by plugin name, label and
 * credentialRequestInfo, as JSON. The request must pass both getAndUseMandTicket and a valid
 * shared secret. The credentials are then resolved under the AuthCtx taken from that TicketUsage.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PluginPrivilegedIntercomController extends DIPInternalControllerBase {
	@Autowired
	TicketAuthService ticketAuthService;
	@Autowired
	SharedSecretAuthService sharedSecretAuthService;

	@AuditNotNeeded
	@RequestMapping("/api/pintercom/plugins/get-fully-resolved-credentials")
	public void getFullyResolvedCredentials(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name,
			@RequestParam String label, @RequestParam PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws Exception {
		// try-with-resources closes the TicketUsage after the response is written, and also when
		// the secret check below throws.
		try (APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
			// Uses the boolean hasValidSharedSecret and raises an UnauthorizedException carrying
			// the code plugin-details-denied.
			if (!sharedSecretAuthService.hasValidSharedSecret(req)) {
				throw new UnauthorizedException("You may not read details of plugin " + name, "plugin-details-denied");
			}
			// Resolution runs under tu's context, so the credentials returned depend on the
			// AuthCtx behind the TicketUsage.
			writeJSON(resp, PluginConfigUtils.getFullyResolvedCredentials(tu.getAuthCtx(), name, label, credentialRequestInfo));
		}
	}
}
