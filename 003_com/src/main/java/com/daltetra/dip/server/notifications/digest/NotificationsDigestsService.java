package com.daltetra.dip.server.notifications.digest;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.EmailNotificationsGatherer;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds and sends the daily digest e-mail: timeline items from the last 24 hours, grouped per
 * user according to what each user watches.
 */
@Service
public class NotificationsDigestsService {
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long TIME_DELTA = 24 * 3600 * 1000L;

	@Autowired private ProjectsService projectsService;
	@Autowired private TimelinesInternalDB timelinesDB;
	@Autowired private InterestsInternalDB interestsDB;
	@Autowired private TransactionService transactionService;
	@Autowired private UserSettingsService userSettingsService;
	@Autowired private UsersService usersService;
	@Autowired private EnrichmentService enrichmentService;
	@Autowired private GeneralSettingsService generalSettingsService;
	@Autowired private AuthCtxCreationService authCtxCreationService;

	/**
	 * Sends one digest per user with matching items. A failure for one user is logged and does not
	 * stop the others.
	 */
	public void sendAll(AuthCtx authCtx) throws Exception {
		// The window is rolling and ends now, not aligned to calendar days.
		long since = System.currentTimeMillis() - TIME_DELTA;

		Map<String, List<TimelineItem>> data = getDigestData(since);
		if (data.keySet().isEmpty()) {
			logger.info("Nothing to send in the digest");
			return;
		}
		for (String user : data.keySet()) {
			try {
				sendToUser(authCtx, user, data.get(user));
			} catch (Exception e) {
				logger.info("Failed to send digest e-mail", e);
			}
		}
	}

	/**
	 * Prepare digest data for each user
	 *
	 * Each user gets a list of timeline items attributed to assets he is interested in.
	 *
	 * @param since the timestamp from which items are recovered
	 * @return a map from user to the list of items to send
	 */
	private Map<String, List<TimelineItem>> getDigestData(long since) throws Exception {
		Map<String, List<TimelineItem>> ret = new HashMap<>();

		List<String> projects;

		try (Transaction t = transactionService.beginRead()) {
			projects = projectsService.listKeys();
		}

		Map<String, Set<TaggableObjectsService.TaggableObjectRef>> watches = interestsDB.getAllWatchesByUser();
		Map<String, List<String>> deepWatches = interestsDB.getAllDeepWatches();

		// Only users with at least one watch entry are candidates.
		Set<String> users = watches.keySet();

		Map<TaggableObjectsService.TaggableObjectRef, List<TimelineItem>> items = timelinesDB.getRecentTimelineItems(projects, since);

		for (Map.Entry<TaggableObjectsService.TaggableObjectRef, List<TimelineItem>> e : items.entrySet()) {
			TaggableObjectsService.TaggableObjectRef tor = e.getKey();
			for (String user : users) {
				// A user gets an object's items when they watch that object, or when they
				// deep-watch the object's project. The same item list can be
				// appended to several users.
				if (watches.get(user).contains(tor) || (deepWatches.containsKey(tor.projectKey) && deepWatches.get(tor.projectKey).contains(user))) {
					// Lists are created on first match, so users with no match are absent from the
					// result and get no mail.
					if (!ret.containsKey(user)) {
						ret.put(user, new ArrayList<>());
					}
					ret.get(user).addAll(e.getValue());
				}
			}
		}
		return ret;
	}

	/**
	 * Send an e-mail to a user, if daily digest is enabled
	 *
	 * @param user the user
	 * @param tis the list of timeline items to use for the e-mail
	 */
	private void sendToUser(AuthCtx authCtx, String user, List<TimelineItem> tis) throws Exception {
		// Users with no stored settings get the default settings, whose enabled flag then decides
		// sending.
		UserSettingsService.EmailNotificationsSettings params = getUserSettings(user);
		if (!params.enabled) {
			logger.info("Daily digests are disabled for user " + user + ", not sending");
			return;
		}
		PublicUser pu;
		try (Transaction t = transactionService.beginRead()) {
			pu = usersService.getPublicUser(user);
		}
		// Users without an e-mail address are skipped silently.
		if (pu.email == null) {
			return;
		}

		// The mail is built and sent even when every item is later filtered out by permissions.
		String body = makeBody(pu, tis);

		logger.info("Send daily digest to " + user);

		EmailNotificationsSender sender = new EmailNotificationsSender();
		sender.sendToUser(authCtx, pu.email, params, body);
	}

	/**
	 * Generate the body of the e-mail to send to the user
	 *
	 * @param items the list of items to use
	 * @return a string with the rendered e-mail body
	 */
	private String makeBody(PublicUser publicUser, List<TimelineItem> items) throws Exception {
		File templateFile = ApplicationConfigurator.getResourceFile("notifications", "notifications-email.ftl");
		TemplatedContent templatedContent = new TemplatedContent();

		VariableLookup lookup = new VariableLookup();
		lookup.addVariable("username", publicUser.displayName);

		EmailNotificationsGatherer notificationsGatherer = new EmailNotificationsGatherer();

		try (Transaction t = transactionService.beginRead()) {
			// Items are checked against the recipient's own permissions, so objects they cannot
			// READ are left out of their digest.
			AuthCtx authCtx = authCtxCreationService.create(publicUser.login);

			GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
			lookup.addVariable("studioExternalUrl", settings.studioExternalUrl);
			lookup.addVariable("dssInstanceName", settings.nodeName);
			for (TimelineItem ti : items) {
				SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ti.getTaggableType(), ti.getObjectId());
				if (!projectsService.hasDashboardPermission(authCtx, smartObjectRef, ti.getProjectKey(), SerializedProject.ReaderAuthorization.Mode.READ)) {
					continue;
				}

				// Only kept items are enriched, inside the same read transaction.
				enrichmentService.enrich(ti);
				notificationsGatherer.add(ti);
			}
		}

		EmailNotificationsGatherer.GroupedNotifications groupedItems = notificationsGatherer.gather();

		logger.info("GroupedNotifications");

		logger.info(JSON.prettyLog(groupedItems));

		logger.info("-- end GroupedNotifications");

		lookup.addVariable("title", "Activity yesterday");
		lookup.addVariable("intro", "Here is a summary of the instance activity in the past 24 hours");

		lookup.addVariable("items", groupedItems);
		MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(templatedContent, templateFile);
		return expandedTemplate.message;
	}

	/**
	 * Get the e-mail notifications setting for the specified user
	 *
	 * @param login the user's login
	 * @return the user's params, if set, a default one otherwise
	 */
	private UserSettingsService.DigestSettings getUserSettings(String login) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			UserSettingsService.UserSettings settings = userSettingsService.getForUser(login);
			if (settings != null) {
				return settings.digests;
			} else {
				return new UserSettingsService.DigestSettings();
			}
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.notifications.digest");
}
