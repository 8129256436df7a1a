/*
 * Keeps every user's UI and notification preferences in one global JSON file, stored as a map
 * keyed by user identifier and accessed through the transaction attached to the current context.
 * Writers read the whole file, change one or more entries, write it all back, and most then
 * publish a UserSettingsChangedEvent for delivery after the transaction. Reads pass entries
 * through ensureUserSettingsDefaults, which fills in null Cobuild fields and turns a missing entry
 * into a fresh default profile. Most mutators need a write transaction already attached to the
 * context, while getForUserUnsafe opens a read transaction itself when none is attached. A
 * project-deleted subscription strips that project's Cobuild tool grants from every user in a
 * separate write transaction.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.notifications.backend.ProjectDeletedEvent;
import com.daltetra.dip.server.notifications.backend.UserSettingsChangedEvent;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSettingsService {
    
    
    /**
     * Single storage location for all users at once, so every write rewrites every user's entry.
     */
    private static final RelFile USER_SETTINGS_FILE = RelFile.global("user-settings.json");
    
    /**
     * Serialized root object: user identifier to settings, the map that every read and write in
     * this service goes through.
     */
    public static class UserSettingsFile {
		Map<String, UserSettings> userSettings = new HashMap<>();
	}
    
    public static class FlowFilteringSettings {
    	public Set<String> projectsWithDisabledFiltering = new HashSet<>();

    	public Map<String, String> activeFilterByProject = new HashMap<>();
    }
    
    public static class FrontendNotificationsSettings {
    	public boolean loginLogout = false;
    	public boolean watchedObjectsEditions = false;
    	public boolean objectOnProjectCreatedDeleted = true;
    	public boolean anyObjectOnProjectEdited = false;
    	public boolean watchStar = false;
    	public boolean otherUsersTasks = false;
    	public boolean requestAccess = true;
    	
    	public boolean scenarioRun = false;
    	public boolean cobuildNeedsUserInput = true;
    	public boolean playSoundOnJobCompletion = false;
    }
    
    public static class EmailNotificationsSettings {
        public boolean enabled = false;
        public String subject;
        public boolean sendAsHTML = true;
        public boolean isTemplatedContent = false;
        
        public EmailNotificationsSettings() {}
        private EmailNotificationsSettings(boolean enabled, String subject) {
        	this.enabled = enabled;
        	this.subject = subject;
        }
    }
    
    /**
     * This subclass and the others like it differ only in their defaults, each switching emails on
     * and setting its own subject line.
     */
    public static class OfflineQueuesSettings extends EmailNotificationsSettings {
        public OfflineQueuesSettings() {
        	enabled = true;
        	subject = "Daltetra DSS activity while you are offline";
        }
    }
    
    public static class DigestSettings extends EmailNotificationsSettings {
        public DigestSettings() {
        	enabled = true;
        	subject = "Daltetra DSS daily digest";
        }
    }
    public static class RequestAccessSettings extends EmailNotificationsSettings {
        public RequestAccessSettings() {
            enabled = true;
            subject = "Access request on your project";
        }
    }
    public static class GrantedAccessSettings extends EmailNotificationsSettings {
        public GrantedAccessSettings() {
            enabled = true;
            subject = "Granted access";
        }
    }
    public static class GrantedPluginRequestSettings extends EmailNotificationsSettings {
        public GrantedPluginRequestSettings() {
            enabled = true;
            subject = "Granted plugin request";
        }
    }
    public static class PluginRequestSettings extends EmailNotificationsSettings {
        public PluginRequestSettings() {
            enabled = true;
            subject = "Plugin request";
        }
    }
    
    public static class CodeEnvCreationRequestSettings extends EmailNotificationsSettings {
        public CodeEnvCreationRequestSettings() {
            enabled = true;
            subject = "Code env creation request";
        }
    }
    public static class GrantedCodeEnvCreationRequestSettings extends EmailNotificationsSettings {
        public GrantedCodeEnvCreationRequestSettings() {
            enabled = true;
            subject = "Granted code env creation request";
        }
    }
    
    public static class DashboardSettings {
        public boolean autoStackUp = true;
        public DashboardPageSectionSettings pageSectionSettings = DashboardPageSectionSettings.defaultSettings();
    }
    
    public static class CodeEditorSettings {
    	public boolean autoCloseBrackets = true;
    	public boolean autoCloseTags = true;
    	public int fontSize = 13;
    	public int indentUnit = 4;
    	public int tabSize = 4;
    	public boolean indentWithTabs = false;
    	public String theme = "default";
		public String keyMap = "default";
    }

    /**
     * Enabled by default but, unlike the other subclasses, sets no subject, so subject stays null
     * unless set later.
     */
    public static class MentionEmailsSettings extends EmailNotificationsSettings {
        public MentionEmailsSettings() {
        	enabled = true;
        }
    }
    
    public static class CustomDisplaySettings {
    	public Set<String> dismissedPopovers = new HashSet<>();

    }

    /**
     * Project key to the permission groups the user chose to always allow;
     * setCobuildProjectToolPermissionGrant drops a project key once its set becomes empty.
     */
    public static class CobuildToolPermissionsSettings {
        public Map<String, Set<String>> alwaysAllowedPermissionGroupsByProject = new HashMap<>();
    }

    
    /**
     * Every field starts at its default, so new UserSettings() is a complete default profile;
     * ensureUserSettingsDefaults uses it for users with no stored entry.
     */
    @UIModel
    public static class UserSettings {
        public static String DEFAULT_LANG = "en";
        
        public MentionEmailsSettings mentionEmails = new MentionEmailsSettings();
        /**
         * Discussion emails reuse the mention type, so they share its defaults: enabled, with no
         * subject.
         */
        public MentionEmailsSettings discussionEmails = new MentionEmailsSettings();
        public RequestAccessSettings accessRequestEmails = new RequestAccessSettings();
        public GrantedAccessSettings grantedAccessEmails = new GrantedAccessSettings();
        public GrantedPluginRequestSettings grantedPluginRequestEmails = new GrantedPluginRequestSettings();
        public PluginRequestSettings pluginRequestEmails = new PluginRequestSettings();
        public EmailNotificationsSettings instanceAccessRequestsEmails = new EmailNotificationsSettings(true, "Instance access request");
        public EmailNotificationsSettings profileUpgradeRequestsEmails = new EmailNotificationsSettings(true, "Profile upgrade request");

        public CodeEnvCreationRequestSettings codeEnvCreationRequestEmails = new CodeEnvCreationRequestSettings();
        public GrantedCodeEnvCreationRequestSettings grantedCodeEnvCreationRequestEmails = new GrantedCodeEnvCreationRequestSettings();
        
        public FrontendNotificationsSettings frontendNotifications = new FrontendNotificationsSettings();

        public OfflineQueuesSettings offlineQueue = new OfflineQueuesSettings();
        public DigestSettings digests = new DigestSettings();
        public CodeEditorSettings codeEditor = new CodeEditorSettings();
        public DashboardSettings dashboards = new DashboardSettings();
		public FlowFilteringSettings flowFilteringSettings = new FlowFilteringSettings();
		public boolean disableFlowZoomTracking = false;

		public boolean showAppInstances = false;
		public boolean alwaysShowProjectSummary = false;
		
		/**
		 * Left null by default; getLangForUser then falls back to DEFAULT_LANG.
		 */
		public String uiLanguage;

		public CustomDisplaySettings customDisplaySettings = new CustomDisplaySettings();
		public List<String> pinnedConnectionTypes = new ArrayList<>();

		public CobuildLanguage cobuildLanguage = CobuildLanguage.AUTODETECT;
		public String cobuildCustomSystemPrompt;
		public SerializedProject.CobuildSettings.CobuildCustomPromptMode cobuildCustomPromptMode = SerializedProject.CobuildSettings.CobuildCustomPromptMode.APPEND_TO_GLOBAL;
		public CobuildToolPermissionsSettings cobuildToolPermissions = new CobuildToolPermissionsSettings();
		
    }

    @Autowired
    private PubSubService pubSub;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;

    static Logger logger = Logger.getLogger("dip.services.userSettings");

    
    /**
     * Requests autowiring on itself at construction, so the three injected fields are meant to be
     * set even when the instance is built outside Spring's own creation.
     */
    public UserSettingsService() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Runs after injection, so pubSub is available. On project deletion, grant cleanup gets its
     * own write transaction; any failure is logged and swallowed, and commit is reached only if
     * the cleanup did not throw.
     */
    @PostConstruct
    public void registerHandlers() {
        pubSub.subscribe("project-deleted", rawEvent -> {
            ProjectDeletedEvent evt = (ProjectDeletedEvent)rawEvent;
            try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
                deleteCobuildProjectToolPermissionGrants(transaction, evt.projectKey);
                transaction.commit("Delete Cobuild project-scoped tool permissions for deleted project " + evt.projectKey);
            } catch (Exception e) {
                logger.warn("Failed to cleanup Cobuild project-scoped tool permissions for deleted project " + evt.projectKey, e);
            }
        });
    }

    /**
     * The flag picks readObjectDefaultUnsafe or readObjectDefault on the context read transaction;
     * only getForUserUnsafe asks for the unsafe read, and getForUser deep-copies its result before
     * handing it out.
     */
    private UserSettingsFile read(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (unsafe) {
            return t.readObjectDefaultUnsafe(USER_SETTINGS_FILE, UserSettingsFile.class);
        } else {
            return t.readObjectDefault(USER_SETTINGS_FILE, UserSettingsFile.class);
        }
    }

    private void write(RWTransactionRef tr, UserSettingsFile file) throws IOException {
        tr.writeObject(USER_SETTINGS_FILE, file);
    }
    
    /**
     * Needs an attached write transaction and does not commit. It replaces the user's whole entry,
     * so a null argument stores a full default profile, and the change event is queued to be
     * published after the transaction.
     */
    public void setUserSettings(String userIdentifier, UserSettings userSettings) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        UserSettingsFile file = read(false);
        file.userSettings.put(userIdentifier, ensureUserSettingsDefaults(userSettings));
        write(tr, file);
        pubSub.publishAfterTransaction(new UserSettingsChangedEvent(userIdentifier));
    }
 
    public void setUserSettings(AuthCtx user, UserSettings userSettings) throws IOException {
        setUserSettings(user.getIdentifier(), userSettings);
    }
    
    
    // Retrieve a deep copy of UserSettings, ok for outside reading
    public UserSettings getForUser(String login) throws IOException {
    	
        UserSettings userSettings = getForUserUnsafe(login);
        return JSON.deepCopy(userSettings);
    }
    
    /**
     * With no attached transaction it opens a read transaction and calls itself once, relying on
     * beginRead to attach it; try-with-resources closes it when the value returns.
     */
    public UserSettings getForUserUnsafe(String login) throws IOException {
    	
    	if (!TransactionContext.hasAttachedTransaction()) {
    		try (Transaction t = transactionService.beginRead()) {
                return this.getForUserUnsafe(login);
            }
    	}

        UserSettingsFile file = read(true);
        
        // A blank login such as "" or "  " yields null, while a non-blank login with no stored
        // entry yields fresh defaults that are not saved.
        if (!StringUtils.isBlank(login)) {
            return ensureUserSettingsDefaults(file.userSettings.get(login));
        } else {
            return null;
        }
    }
    
    
    /**
     * Returns "en" when the login is blank, uiLanguage is null or empty, or the read fails; the
     * IOException is logged without its stack trace.
     */
    public String getLangForUser(String login) {
        String lang = UserSettings.DEFAULT_LANG;
        try {
            UserSettings userSettings = getForUserUnsafe(login);
            if(userSettings != null && !Strings.isNullOrEmpty(userSettings.uiLanguage)) {
                lang = userSettings.uiLanguage;           
            }
        } catch (IOException e) {
            logger.error("Cannot retrieve lang preference for user " + login);
        }
        return lang;
    }

    public CobuildLanguage getCobuildLanguageForUser(String login) {
        try {
            UserSettings userSettings = getForUserUnsafe(login);
            // Settings are null only for a blank login; otherwise cobuildLanguage is already
            // non-null because ensureUserSettingsDefaults filled it in.
            return userSettings == null ? CobuildLanguage.AUTODETECT : userSettings.cobuildLanguage;
        } catch (IOException e) {
            logger.error("Cannot retrieve Cobuild language preference for user " + login);
            return CobuildLanguage.AUTODETECT;
        }
    }

    /**
     * The login must be non-blank, since a blank one gives null settings that the next line
     * dereferences. Example: with grants {P1:{g1}}, (P1,g1) gives true, while (P1,g2) and (P2,g1)
     * give false.
     */
    public boolean hasCobuildProjectToolPermissionGrant(String login, String projectKey, String group) throws IOException {
        UserSettings userSettings = getForUserUnsafe(login);
        ensureCobuildToolPermissions(userSettings);
        Set<String> grantedGroups = userSettings.cobuildToolPermissions.alwaysAllowedPermissionGroupsByProject.get(projectKey);
        return grantedGroups != null && grantedGroups.contains(group);
    }

    /**
     * Needs an attached write transaction and creates the user's entry if it is absent. Revoking
     * the last group removes the project key: {P1:{g1}} minus g1 becomes {}. Revoking for a
     * project with no grants briefly adds an empty set and then removes it, and the file is
     * written and the event queued even when nothing changed.
     */
    public void setCobuildProjectToolPermissionGrant(String login, String projectKey, String group, boolean allowed) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        UserSettingsFile file = read(false);
        UserSettings userSettings = file.userSettings.computeIfAbsent(login, ignored -> new UserSettings());
        ensureCobuildToolPermissions(userSettings);
        Map<String, Set<String>> grantsByProject = userSettings.cobuildToolPermissions.alwaysAllowedPermissionGroupsByProject;
        Set<String> grantedGroups = grantsByProject.computeIfAbsent(projectKey, ignored -> new HashSet<String>());
        if (allowed) {
            grantedGroups.add(group);
        } else {
            grantedGroups.remove(group);
            if (grantedGroups.isEmpty()) {
                grantsByProject.remove(projectKey);
            }
        }
        write(tr, file);
        pubSub.publishAfterTransaction(new UserSettingsChangedEvent(login));
    }

    /**
     * The given transaction is only used for the write, while the read comes from the context. The
     * file is rewritten only if at least one user held grants for projectKey, and one change event
     * is queued for each affected user.
     */
    public void deleteCobuildProjectToolPermissionGrants(RWTransactionRef tr, String projectKey) throws IOException {
        UserSettingsFile file = read(false);
        List<String> changedUsers = new ArrayList<>();
        for (Map.Entry<String, UserSettings> entry : file.userSettings.entrySet()) {
            UserSettings userSettings = entry.getValue();
            ensureCobuildToolPermissions(userSettings);
            Map<String, Set<String>> grantsByProject = userSettings.cobuildToolPermissions.alwaysAllowedPermissionGroupsByProject;
            if (grantsByProject.remove(projectKey) != null) {
                changedUsers.add(entry.getKey());
            }
        }
        if (changedUsers.isEmpty()) {
            return;
        }
        write(tr, file);
        changedUsers.forEach(login -> pubSub.publishAfterTransaction(new UserSettingsChangedEvent(login)));
    }

    /**
     * Uses the non-unsafe read and returns true only for a stored entry, unlike getForUserUnsafe,
     * which invents defaults for unknown users.
     */
    public boolean hasUserSettings(String login) throws IOException {

        if (!StringUtils.isBlank(login)) {
            UserSettingsFile file = read(false);
            return file.userSettings.get(login) != null;
        } else {
            return false;
        }
    }

    /**
     * Repairs entries whose JSON leaves the permission container or its map null, so callers can
     * use the map without null checks.
     */
    private static void ensureCobuildToolPermissions(UserSettings userSettings) {
        if (userSettings.cobuildToolPermissions == null) {
            userSettings.cobuildToolPermissions = new CobuildToolPermissionsSettings();
        }
        if (userSettings.cobuildToolPermissions.alwaysAllowedPermissionGroupsByProject == null) {
            userSettings.cobuildToolPermissions.alwaysAllowedPermissionGroupsByProject = new HashMap<>();
        }
    }

    /**
     * A null input becomes a new default profile; otherwise the same instance is mutated in place
     * and returned.
     */
    private static UserSettings ensureUserSettingsDefaults(UserSettings userSettings) {
        UserSettings settings = userSettings == null ? new UserSettings() : userSettings;
        if (settings.cobuildLanguage == null) {
            settings.cobuildLanguage = CobuildLanguage.AUTODETECT;
        }
        if (settings.cobuildCustomPromptMode == null) {
            settings.cobuildCustomPromptMode = SerializedProject.CobuildSettings.CobuildCustomPromptMode.APPEND_TO_GLOBAL;
        }
        ensureCobuildToolPermissions(settings);
        return settings;
    }
    
    /**
     * Returns the map read from the file itself, not a new map, with defaults filled into each
     * entry; a null map gives a new empty map.
     */
    public Map<String, UserSettings> getForAllUsers() throws IOException {
        UserSettingsFile file = read(false);
        if (file.userSettings != null) {
        	file.userSettings.values().forEach(UserSettingsService::ensureUserSettingsDefaults);
            return file.userSettings;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * An empty collection skips the read. Otherwise there is one entry per login, with unknown
     * logins mapped to defaults, and a login that appears twice makes Collectors.toMap throw
     * IllegalStateException.
     */
    public Map<String, UserSettings> getForUsers(Collection<String> logins) throws IOException {
        if (logins.isEmpty()) {
            return new HashMap<>();
        }
        UserSettingsFile file = read(false);
        return logins.stream()
                .collect(Collectors.toMap(Function.identity(), l -> ensureUserSettingsDefaults(file.userSettings != null ? file.userSettings.get(l) : null)));
    }
    
    /**
     * Rewrites the file even if the login was absent, and unlike the setters it publishes no
     * change event.
     */
    public void deleteUser(String login) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        UserSettingsFile file = read(false);
        file.userSettings.remove(login);
        write(tr, file);
    }

    /**
     * Example: a non-"NONE" profile with neither mayAdmin nor mayWriteProjectContent and READ_CONF
     * on no project gives true; READ_CONF on any single project gives false.
     */
    public boolean showHomePageConsumerLayout(LimitsStatusComputer.LicensedProfile profile, AuthCtx authCtx) throws Exception{
    	// NONE profile: don't show consumer layout
    	boolean isNone = "NONE".equals(profile.profile);
    	// Designer or plus: don't show consumer layout
    	boolean isDesigner = profile.mayAdmin || profile.mayWriteProjectContent;    	
    	if (isNone || isDesigner){
    		return false;
    	}
    	
    	// We need to look if he's access to any project
    	boolean anyProjectReadAccess = projectsService.anyAccessibleUnsafe(authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF);
    	// If user doesn't have access to any project, show the special UX
    	return !anyProjectReadAccess;
    }

    /**
     * A null identifier makes this a no-op. Adding an id that is already dismissed changes nothing
     * in the set, though the file is still written; there is no commit and no event.
     */
    public void dismissWhatsNewPopover(AuthCtx user, String popoverId) throws IOException {
		if(user.getIdentifier() == null) return;
		RWTransactionRef tr = TransactionContext.retrieveWrite();
        UserSettingsFile file = read(false);
        UserSettings userSettings = file.userSettings.computeIfAbsent(user.getIdentifier(), k -> new UserSettings());
        userSettings.customDisplaySettings.dismissedPopovers.add(popoverId);
        write(tr, file);
	}

	/**
	 * Removes connectionType if present and appends it otherwise, with remove dropping only the
	 * first occurrence. Unlike the other mutators, it commits the context write transaction itself
	 * and publishes no event.
	 */
	public List<String> toggleUserPinnedConnectionType(AuthCtx user, String connectionType) throws IOException {
		if(user.getIdentifier() == null) return new ArrayList<>();
		
		UserSettingsFile file = read(false);
        UserSettings userSettings = file.userSettings.computeIfAbsent(user.getIdentifier(), k -> new UserSettings());
        String commitText = "";
        if(userSettings.pinnedConnectionTypes.contains(connectionType)) {
        	userSettings.pinnedConnectionTypes.remove(connectionType);
        	commitText = "Removed pinned connection type " + connectionType;
        } else {
        	userSettings.pinnedConnectionTypes.add(connectionType);
        	commitText = "Added pinned connection type " + connectionType;
        }
        
        // The cast assumes the context write transaction is an RWTransaction, since commit is
        // needed on the next lines.
        RWTransaction tr = (RWTransaction) TransactionContext.retrieveWrite();
        write(tr, file);
        tr.commit(commitText);
        
		// Returns the live list held by the file object just written, not a copy.
		return userSettings.pinnedConnectionTypes;
	}
	
	public List<String> getUserPinnedConnectionTypes(AuthCtx user) throws IOException {
		if(user.getIdentifier() == null) return new ArrayList<>();

		// Goes through getForUser, so the returned list comes from a deep copy and changing it
		// leaves the stored settings untouched.
		UserSettings settings = this.getForUser(user.getIdentifier());
		return settings.pinnedConnectionTypes;
	}

}
