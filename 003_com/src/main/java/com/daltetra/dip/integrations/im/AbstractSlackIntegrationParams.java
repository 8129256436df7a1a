/*
 * Holds the Slack settings shared by project, free-form, scenario and unified monitoring alerting
 * hooks, with one nested subclass per hook kind adding its own fields. The shared fields cover a
 * webhook URL, an authorization token and channel, proxy use and display options, with mode
 * defaulting to API. encryptFields touches only the authorization token, and only when secure
 * secret keys are enabled.
 */
package com.daltetra.dip.integrations.im;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.ChannelizableIntegrationParams;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Package-private and abstract; the concrete params are its public nested subclasses.
 */
@UIModel
abstract class AbstractSlackIntegrationParams extends ChannelizableIntegrationParams implements IntegrationParams {

	public SlackIntegrationHandler.SlackMode mode = SlackIntegrationHandler.SlackMode.API;
	public String webhookUrl;

	public String authorizationToken;
	public String channel;
	public boolean useProxy = true;

	public String username;
	public String iconUrl;
	public String iconEmoji;

	public boolean asUser;
	public boolean linkNames;

	@Override
	public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService,
							  GeneralSettingsDAO.SecuritySettings securitySettings) {
		// When secure secret keys are off the token stays as stored; when on, it goes to the
		// encryption service with an access context naming the slack handler, the webhook URL and
		// the field label, and the returned value replaces it.
		if(securitySettings.secureSecretKeys) {
			authorizationToken = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
					DKUSecretAccessCtx.forEncryption().authCtx(authCtx).httpEventHandler("slack", webhookUrl)
									  .field("Authorization token").build(),
					authorizationToken);
		}
	}

	/**
	 * Params for Slack integration hook on PROJECT event
	 */
	public static class SlackProjectIntegrationParams extends AbstractSlackIntegrationParams {
		/**
		 * Starts with a fresh selection object, so a new instance never holds a null selection.
		 */
		public SerializedProject.MessagingLikeProjectIntegrationSelection selection = new SerializedProject.MessagingLikeProjectIntegrationSelection();
	}

	/**
	 * Params for Slack integration hook on FREE FORM event
	 */
	public static class SlackFreeFormIntegrationParams extends AbstractSlackIntegrationParams {
		public String message;
		/**
		 * Defaults to TEXT_MESSAGE; the same message, messageMode and blocks fields are repeated
		 * in the scenario and monitoring subclasses.
		 */
		public SlackIntegrationHandler.SlackMessageMode messageMode = SlackIntegrationHandler.SlackMessageMode.TEXT_MESSAGE;
		public String blocks;
	}

	/**
	 * Params for Slack integration hook on SCENARIO event
	 */
	public static class SlackScenarioIntegrationParams extends AbstractSlackIntegrationParams {
		public String message;
		public SlackIntegrationHandler.SlackMessageMode messageMode = SlackIntegrationHandler.SlackMessageMode.TEXT_MESSAGE;
		public String blocks;
	}

	public static class SlackUnifiedMonitoringAlertingIntegrationParams extends AbstractSlackIntegrationParams {
		public String message;
		public SlackIntegrationHandler.SlackMessageMode messageMode = SlackIntegrationHandler.SlackMessageMode.TEXT_MESSAGE;
		public String blocks;
	}
}
