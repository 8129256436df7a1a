/*
 * Reads and writes the global general-settings.json file and defines the settings model that file
 * holds. read, getUnsafe and getLastModified take the read transaction from TransactionContext,
 * and save takes the write transaction, so the caller must already have one open on the thread.
 * getUnsafeAutoTXN reuses or begins a read transaction itself, so callers outside any transaction
 * can still read settings; the session configuration in SessionsDAOProvider is one such caller.
 * The nested classes hold public fields, and their initializers give the values a new instance
 * starts with.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.auth.AuthSyncSettings;
import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.pam.PAMSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeneralSettingsDAO {
    /**
     * Field injection; getUnsafeAutoTXN checks this for null and looks the bean up itself when
     * injection has not yet happened.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * One static path shared by all methods, so read, getUnsafe, getLastModified and save all work
     * on the same file.
     */
    private static RelFile settingsFile = RelFile.global("general-settings.json");

    /**
     * No-argument constructor; transactionService is not set here but injected into the field
     * afterwards.
     */
    public GeneralSettingsDAO() {}

    /**
     * Reads through the caller's current read transaction; unlike getUnsafe, it does no isFile
     * check and leaves a missing file to readObjectDefault.
     */
    public GeneralSettings read() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectDefault(settingsFile, GeneralSettings.class);
    }

    /**
     * Checks that the file exists first, so an absent file gives a fresh GeneralSettings holding
     * only field defaults and readObjectUnsafe is never called on it.
     */
    public GeneralSettings getUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (t.isFile(settingsFile)) {
            return t.readObjectUnsafe(settingsFile, GeneralSettings.class);
        } else {
            return new GeneralSettings();
        }

    }

    /**
     * Works without an open transaction: retrieveOrBeginRead supplies one, and try-with-resources
     * closes the returned Transaction after getUnsafe returns or throws.
     */
    public GeneralSettings getUnsafeAutoTXN() throws IOException {
        // transactionService is null if this runs before Spring has injected it; the bean is then
        // fetched directly and kept in the field for later calls.
        if (transactionService == null) {
            logger.warn("dep injection mess : transactionService isn't ready");
            transactionService = SpringUtils.getBean(TransactionService.class);
        }
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            // getUnsafe finds the transaction opened above through
            // TransactionContext.retrieveRead, since it takes no transaction argument.
            return this.getUnsafe();
        }
    }

    /**
     * Reads only the file's timestamp, not its contents, through the current read transaction.
     */
    public long getLastModified() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.getLastModified(settingsFile);
    }

    /**
     * Needs a write transaction on the thread; the whole gs object is written, so there is no
     * per-field update.
     */
    public void save(GeneralSettings gs) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(settingsFile, gs);
    }

    /**
     * Root object of the settings file; getUnsafe returns exactly a new instance with these
     * initial values when the file is absent.
     */
    @PyModel
    @UIModel
    public static class GeneralSettings {
        public UsageDataReporting.UsageDataReportingMode udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
        public boolean errorsReportingEnabled = true;
        public ProxySettings proxySettings = new ProxySettings();
        public LdapSettings ldapSettings = new LdapSettings();
        public AuthSyncSettings authSyncSettings = new AuthSyncSettings();
        public PAMSettings pamSettings = new PAMSettings();
        public SSOSettings ssoSettings = new SSOSettings();
        public AzureADSettings azureADSettings = new AzureADSettings();
        public CustomAuthSettings customAuthSettings = new CustomAuthSettings();
        /**
         * Starts false, and noLoginImpersonate starts null.
         */
        public boolean noLoginMode;
        public @Nullable String noLoginImpersonate;
        public SecuritySettings security = new SecuritySettings();
        public @Nullable String studioExternalUrl;
        public @Nullable String studioMailAddress;
        public @Nullable String studioForgotPasswordUrl;
        public @Nullable String studioAdminContact;
        public @Nullable String graphiteServerUrl;
        public @Nullable String graphiteMetricPrefix;
        /**
         * No initializer, so it starts at 0.
         */
        public int graphiteReportingDelay;
        public @Nullable String nodeName;
        public GeneralSettingsDAO.CorsSettings corsSettings = new GeneralSettingsDAO.CorsSettings();
        public AuditTrailSettings auditTrailSettings = new AuditTrailSettings();
        /**
         * 50 × 1024 × 1024 = 52,428,800, which is 50 MiB when read as bytes; the L suffixes keep
         * the multiplication in long.
         */
        public long uploadedFilesMaxSize = 50L * 1024L * 1024L;
        /**
         * Starts as an empty mutable list rather than null, so callers can iterate or add without
         * a null check; fallbackNodeRefs does the same.
         */
        public List<IntegrationChannel> integrationChannels = new ArrayList<>();
        public @Nullable String emailChannelId;
        public List<GeneralSettingsDAO.FallbackNodeRef> fallbackNodeRefs = new ArrayList<>();
        public DatasourceConnectionSettings datasourceConnectionSettings = new DatasourceConnectionSettings();

        public GeneralSettings() {
        }
    }

    /**
     * All four sets start empty. accessControlMaxAge is a nullable Integer, so "not set" is kept
     * apart from 0, and accessControlAllowCredentials starts false.
     */
    public static class CorsSettings {
        public Set<String> accessControlAllowOriginRegExps = new HashSet();
        public Set<String> accessControlExposeHeaders = new HashSet();
        public @Nullable Integer accessControlMaxAge;
        public Set<String> accessControlAllowMethods = new HashSet();
        public Set<String> accessControlAllowHeaders = new HashSet();
        public boolean accessControlAllowCredentials;

        public CorsSettings() {
        }
    }

    /**
     * Booleans without an initializer start false; persistSessionsOnDisk and caseSensitiveLogins
     * are the ones here that start true.
     */
    public static class SecuritySettings {
        public boolean hideVersionStringsWhenNotLogged;
        public boolean hideLogs;
        public boolean hideErrorStacks;
        public boolean hideLogTails;
        public boolean secureCookies;
        public boolean sameSiteNoneCookies;
        public boolean persistSessionsOnDisk = true;
        /**
         * Starts at 0, as no initializer is given; SessionsDAOProvider passes it on as the session
         * maximum total time.
         */
        public int sessionsMaxTotalTimeMinutes;
        /**
         * 30 × 24 × 60 = 43,200 minutes, which is 30 days.
         */
        public int sessionsMaxIdleTimeMinutes = 30 * 24 * 60;
        public boolean forceSingleSessionPerUser;
        public boolean restrictUsersAndGroupsVisibility;
        public boolean caseSensitiveLogins = true;
        public boolean ipBoundSessions;
        public GeneralSettingsDAO.PostLogoutBehavior postLogoutBehavior;
        public @Nullable String postLogoutCustomURL;
        public boolean enableEmailAndDisplayNameModification;
        public boolean hashApiKeys;
        public int apiKeysLifetimeDays;

        /**
         * postLogoutBehavior and hashApiKeys get their initial values here rather than in field
         * initializers. The other two assignments match the values those fields already start
         * with.
         */
        public SecuritySettings() {
            this.postLogoutBehavior = GeneralSettingsDAO.PostLogoutBehavior.LOGGED_OUT_PAGE;
            this.enableEmailAndDisplayNameModification = false;
            this.hashApiKeys = true;
            this.apiKeysLifetimeDays = 0;
        }
    }

    /**
     * A new SecuritySettings starts with LOGGED_OUT_PAGE, set in its constructor.
     */
    public static enum PostLogoutBehavior {
        LOGGED_OUT_PAGE,
        CUSTOM_URL,
        CUSTOM_URL_POST;

        private PostLogoutBehavior() {
        }
    }
    /**
     * Static final and initialized with the class, so it is ready before any instance method such
     * as getUnsafeAutoTXN logs its warning.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.generalSettings.dao");


    /**
     * Pairs a node id with a url, both nullable and null at first; unlike
     * DatasourceConnectionSettings, it defines no equals or hashCode.
     */
    public static class FallbackNodeRef {
        public @Nullable String nodeId;
        public @Nullable String url;
    }

    /**
     * Times in milliseconds: 30000 is 30 s, 600000 is 10 min, and 1800000 is 30 min for both the
     * lifetime and the leak threshold. minimumIdle and maximumPoolSize both start at 50.
     */
    public static class DatasourceConnectionSettings {
        public long connectionTimeoutMS = 30000;
        public int minimumIdle = 50;
        public int maximumPoolSize = 50;
        public long idleTimeoutMS = 600000;
        public long maxLifetimeMS = 1800000;
        public long leakDetectionThresholdMS = 1800000;

        /**
         * Value equality over all six fields, so two instances read separately with the same
         * numbers compare equal; getClass rules out subclasses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DatasourceConnectionSettings that = (DatasourceConnectionSettings) o;
            return connectionTimeoutMS == that.connectionTimeoutMS &&
                minimumIdle == that.minimumIdle &&
                maximumPoolSize == that.maximumPoolSize &&
                idleTimeoutMS == that.idleTimeoutMS &&
                maxLifetimeMS == that.maxLifetimeMS &&
                leakDetectionThresholdMS == that.leakDetectionThresholdMS;
        }

        /**
         * Hashes the same six fields that equals compares, so equal objects always have equal
         * hashes.
         */
        @Override
        public int hashCode() {
            return Objects
                .hash(connectionTimeoutMS, minimumIdle, maximumPoolSize, idleTimeoutMS, maxLifetimeMS,
                    leakDetectionThresholdMS);
        }
    }
}
