/*
 * Sends a plugin-request e-mail to one user, while each subclass supplies the subject and body.
 * sendToUser loads the recipient and requester in one read transaction and returns silently when
 * the recipient has no e-mail. It then resolves the plugin's label from the store using the
 * event's object ID and sends through EmailNotificationsSender with a prefixed subject.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.model.StorePluginsList;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.backend.AbstractRequestEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPluginRequestEmailBuilder<T extends AbstractRequestEvent> {
	@Autowired private TransactionService transactionService;
	@Autowired private UsersService usersService;
	@Autowired private PluginStoreService storePluginService;

	abstract String makeSubject(T evt, PublicUser srcUser, String pluginLabel);

	protected abstract String makeBody(T evt, PublicUser srcUser, String pluginLabel)
			throws IOException, TemplateException;

	protected abstract String getRequestTypeLabel(T evt);

	protected void sendToUser(AuthCtx authCtx, T evt, String user) throws Exception {
		PublicUser dstUser, srcUser;
		try (Transaction ignored = transactionService.beginRead()) {
			dstUser = usersService.getPublicUser(user);
			srcUser = usersService.getPublicUser(evt.getUserLogin());
		}
		// This check runs before the plugin lookup, so a recipient without an address never
		// triggers the missing-plugin exception.
		if (StringUtils.isBlank(dstUser.email)) {
			return;
		}

		// An object ID with no store entry aborts the send with IllegalArgumentException, and
		// nothing is sent.
		StorePluginsList.StorePlugin storePluginDesc = storePluginService
				.getStorePluginDesc(evt.getObjectId())
				.orElseThrow(() -> new IllegalArgumentException("No plugin found for id " + evt.getObjectId()));

		// Params are built here with enabled set to true, so the recipient's own notification
		// settings are not read.
		UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
		params.enabled = true;
		params.subject = "Daltetra • " + makeSubject(evt, srcUser, storePluginDesc.meta.label);

		EmailNotificationsSender sender = new EmailNotificationsSender();
		logger.info("Sending email to " + dstUser.login);
		sender.sendToUser(authCtx, dstUser.email, params, makeBody(evt, srcUser, storePluginDesc.meta.label));
	}

	protected static final Logger logger = Logger
			.getLogger("dku.notifications.plugin.request.granted");
}
