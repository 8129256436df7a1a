/*
 * Builds Hadoop FileSystem clients and sets up the process's Kerberos identity. getFS creates a
 * fresh Configuration per call, applies extra key/value pairs and turns off the FileSystem cache
 * for the target scheme so the settings reach the new instance. getFSForUGI runs the same code as
 * another Hadoop user. initializeSecurity loads the Kerberos settings into static fields once and
 * logs in from the keytab. It can write a ticket cache file with kinit, then starts a daemon
 * thread that keeps the login and cache fresh. The ticket cache accessors depend on
 * passTicketCacheToChildren set by initializeSecurity; before that they act as if it were false.
 */
package com.daltetra.dip.hadoop;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * This is an helper class to initiate Hadoop with proper settings.
 */
public class HadoopLoader {
    /**
     * Only the exact string "true" enables Hadoop; unset or any other value means disabled.
     */
    private static boolean hadoopEnabled = "true".equals(System.getenv("DKU_HADOOP_ENABLED"));
    private static boolean kerberosLoginEnabled;
    /**
     * Set by loadSecurityConfig; isKerberosLoginEnabled asserts it, so that method belongs after
     * initializeSecurity.
     */
    private static boolean securityConfigLoaded;
    private static String principal;
    private static String keytab;
    /**
     * Both periods are in seconds and are multiplied by 1000 for Thread.sleep; the defaults 3600
     * and 300 become 3,600,000 ms and 300,000 ms.
     */
    private static long ticketRenewPeriod;
    private static long ticketRetryPeriod;
    private static String ticketCacheFilename;
    private static boolean passTicketCacheToChildren;
    private static Thread ticketRenewerThread;

    private static Logger logger = Logger.getLogger("dku.hadoop");

    public static boolean hadoopEnabled() {
        return hadoopEnabled;
    }

    /**
     * Instantiate the FS for a given URI, within the context of the calling thread's UGI.
     * @param rootPathURI path to the file in HDFS to instantiate a filesystem from
     * @return the initialized Hadoop filesystem
     * @throws IOException if initializing the Hadoop client fails
     */
    public static FileSystem getFS(String rootPathURI, List<SimpleKeyValue> fsExtraConf) throws IOException {
        try (DSSMetrics.TimeCtx gtctx = DSSMetrics.timeCtx("dku.services.hadoop.fsloader.getFS")) {
            logger.debug("Initializing Hadoop FS with context UGI: " + UserGroupInformation.getCurrentUser()
                    + " (login: " + UserGroupInformation.getLoginUser() + ") rootPathURI=" + rootPathURI);

            Configuration hadoopConfig = new Configuration();

            // Extra entries are applied first, so the fixed implementation classes set just below
            // override any extra value for the same keys.
            for (SimpleKeyValue extra : fsExtraConf) {
                hadoopConfig.set(extra.key, extra.value);
            }

            // When this directory exists, the wasb, wasbs, adl, abfs and abfss schemes are mapped
            // to the shaded implementation classes named below.
            if (new File("/databricks/driver").isDirectory()) {
                hadoopConfig.set("fs.wasb.impl", "shaded.databricks.org.apache.hadoop.fs.azure.NativeAzureFileSystem");
                hadoopConfig.set("fs.wasbs.impl", "shaded.databricks.org.apache.hadoop.fs.azure.NativeAzureFileSystem");
                hadoopConfig.set("fs.adl.impl", "com.databricks.adl.AdlFileSystem");
                hadoopConfig.set("fs.abfs.impl", "shaded.databricks.org.apache.hadoop.fs.azurebfs.AzureBlobFileSystem");
                hadoopConfig.set("fs.abfss.impl", "shaded.databricks.org.apache.hadoop.fs.azurebfs.SecureAzureBlobFileSystem");
            }

            FileSystem fs;
            // A blank path or "/" falls through to the default filesystem given by fs.defaultFS.
            if (StringUtils.isNotBlank(rootPathURI) && !"/".equals(rootPathURI)) {
                try {
                    try {
                        String scheme = new URI(rootPathURI).getScheme();
                        if (StringUtils.isNotBlank(scheme)) {
                            // FileSystem.get caches instances per scheme, authority and user.
                            // Setting fs.<scheme>.impl.disable.cache makes it build a new instance
                            // from this Configuration rather than return one created with earlier
                            // settings.
                            logger.info("Forcing fs." + "<scheme>" + ".impl.disable.cache because the config might not be taken into account");
                            hadoopConfig.set("fs." + scheme + ".impl.disable.cache", "true");
                        } else {
                            logger.warn("Scheme not found in URI '" + rootPathURI + "', not disabling cache");
                        }

                    } catch (Exception e) {
                        // A parse failure here only skips the cache setting. The same URI is
                        // parsed again below, where URISyntaxException becomes an IOException.
                        logger.warn("Invalid URI '" + rootPathURI + "', not disabling cache", e);
                    }

                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.services.hadoop.fsloader.getFS.fsget.withURI")) {
                        fs = FileSystem.get(new URI(rootPathURI), hadoopConfig);
                    }
                } catch (URISyntaxException e) {
                    throw new IOException("Invalid path to build HDFS filesystem", e);
                }
            } else {
                try {
                    // Same cache bypass for the default scheme; a failure is only logged, and
                    // FileSystem.get still runs.
                    String defaultScheme = FileSystem.getDefaultUri(hadoopConfig).getScheme();
                    logger.info("Forcing disable of defaultScheme cache (#8388): " + defaultScheme);
                    hadoopConfig.set("fs." + defaultScheme + ".impl.disable.cache", "true");
                } catch (Exception e) {
                    logger.warn("Failed to disable cache on default scheme", e);
                }
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.services.hadoop.fsloader.getFS.fsget.default")) {
                    fs = FileSystem.get(hadoopConfig);
                }
            }
            // A local filesystem here is treated as a configuration problem and logged for
            // diagnosis, but the instance is still returned.
            if (fs instanceof RawLocalFileSystem || fs instanceof LocalFileSystem) {
                logger.info("Wrong configuration, was created with " + hadoopConfig);
                logger.info("fs.defaultFS = " + hadoopConfig.get("fs.defaultFS"));
            }

            return fs;
        }
    }

    /**
     * Instantiate the FS for a given URI, within the context of the provided UGI.
     * @param rootPathURI path to the file in HDFS to instantiate a filesystem from
     * @return the initialized Hadoop filesystem
     * @throws IOException if initializing the Hadoop client fails
     */
    public static FileSystem getFSForUGI(final String rootPathURI, final List<SimpleKeyValue> extraConf, UserGroupInformation ugi) throws IOException, InterruptedException {
        logger.debug("Initializing Hadoop FS with explicit UGI: " + ugi + " (login: "
                + UserGroupInformation.getLoginUser() + ")");

        // Inside doAs, getCurrentUser in getFS's log is ugi and the filesystem is created as that
        // user; an IOException from getFS is rethrown by doAs.
        return ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
            @Override
            public FileSystem run() throws IOException {
                return HadoopLoader.getFS(rootPathURI, extraConf);
            }
        });
    }

    public static void initializeSecurity(HadoopSettings settings, boolean passTicketCacheToChildren, final boolean maintainTicketCache) throws IOException {
        // Only the first call reads settings; later calls keep the values from the first.
        loadSecurityConfig(settings);
        if (kerberosLoginEnabled) {
            logger.info("Logging user " + principal + " from keytab file " + keytab);
            // Replaces the process login user, which the renewer thread later reaches through
            // getLoginUser.
            UserGroupInformation.loginUserFromKeytab(principal, keytab);

            if (maintainTicketCache) {
                try {
                    // Writes the cache now instead of waiting for the first renew period.
                    saveTicketCache();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Kerberos ticket acquisition interrupted", e);
                }
            }

            HadoopLoader.passTicketCacheToChildren = passTicketCacheToChildren;

            logger.info("Starting Kerberos ticket renewer thread");
            // With assertions on, a second Kerberos initialization fails here because a renewer
            // thread already exists.
            assert ticketRenewerThread == null;
            ticketRenewerThread = new Thread("KerberosTicketRenewer") {
                @Override
                public void run() {
                    try {
                        // The first wait comes before any relogin because the login above is
                        // fresh.
                        sleep(ticketRenewPeriod * 1000);
                        while (true) {
                            try {
                                logger.info("Re-logging user " + principal + " from keytab file if needed");
                                // Re-logs from the keytab only when the ticket needs it. An
                                // IOException from this call or from kinit goes to the catch below
                                // and is retried after the shorter period.
                                UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
                                if (maintainTicketCache) {
                                    saveTicketCache();
                                }
                                sleep(ticketRenewPeriod * 1000);
                            } catch (IOException e) {
                                logger.warn("Error acquiring Kerberos ticket", e);
                                sleep(ticketRetryPeriod * 1000);
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the loop; the thread ends after
                        // logging it.
                        Thread.currentThread().interrupt();
                        logger.warn("Kerberos ticket renewer thread interrupted", e);
                    }
                }
            };
            // Daemon, so this endless loop does not keep the JVM alive.
            ticketRenewerThread.setDaemon(true);
            ticketRenewerThread.start();
        }
    }

    private static void saveTicketCache() throws IOException, InterruptedException {
        // kinit writes into a separate .tmp file, which is then renamed over the cache path, so
        // the file at ticketCacheFilename is not the one kinit is writing to.
        String tmpFilename = ticketCacheFilename + ".tmp";
        // -k -t makes kinit take the key from the keytab file, and -c names the cache file to
        // write.
        String[] cmd = new String[] { "kinit", "-k", "-t", keytab, "-c", tmpFilename, principal };
        logger.info("Updating Kerberos ticket cache for " + principal);
        DKUtils.execAndLogThrows(cmd, null, (File)null);
        // renameTo reports failure only by returning false, which is turned into an IOException
        // here.
        if (!new File(tmpFilename).renameTo(new File(ticketCacheFilename))) {
            throw new IOException("Error renaming " + tmpFilename + " to " + ticketCacheFilename);
        }
    }

    public static void addTicketCacheEnvVar(Map<String, String> env) {
        if (passTicketCacheToChildren) {
            // KRB5CCNAME tells Kerberos clients in the child process where the ticket cache is;
            // env is left unchanged when passing is off.
            env.put("KRB5CCNAME", ticketCacheFilename);
        }
    }

    public static String getTicketCacheEnvVar() {
        if (passTicketCacheToChildren) {
            return ticketCacheFilename;
        } else {
            // Falls back to this process's own KRB5CCNAME, which is null when unset.
            return System.getenv("KRB5CCNAME");
        }
    }

    public static boolean isSecurityEnabled() {
        return UserGroupInformation.isSecurityEnabled();
    }

    public static boolean isKerberosLoginEnabled() {
        assert securityConfigLoaded;
        return kerberosLoginEnabled;
    }

    /**
     * synchronized together with the loaded flag means concurrent callers load the settings only
     * once.
     */
    private static synchronized void loadSecurityConfig(HadoopSettings settings) throws IOException {
        if (securityConfigLoaded) {
            return;
        }
        kerberosLoginEnabled = settings.kerberosLoginEnabled;

        if (settings.kerberosLoginEnabled) {
            logger.info("Hadoop Kerberos login enabled");

            principal = settings.dssPrincipal;
            // Principal and keytab are required once Kerberos login is on; their absence throws
            // Error rather than IOException, so callers catching IOException do not catch it.
            if (StringUtils.isBlank(principal)) {
                throw new Error("DSS principal is mandatory in general settings");
            }
            keytab = settings.dssKeytabPath;
            if (keytab == null) {
                throw new Error("DSS keytab path is mandatory in general settings");
            }

            ticketRenewPeriod = ApplicationConfigurator.getParams().getLongParam("hadoop.kerberos.ticketRenewPeriod", 3600);
            ticketRetryPeriod = ApplicationConfigurator.getParams().getLongParam("hadoop.kerberos.ticketRetryPeriod", 300);

            // The cache lives under the application's privtmp directory, and its parent
            // directories are created so kinit can write there.
            File krb5CCFile = ApplicationConfigurator.getFile("privtmp/krb5cc");
            DKUFileUtils.mkdirsParent(krb5CCFile);
            ticketCacheFilename = krb5CCFile.getAbsolutePath();
        }

        // Set even when Kerberos is off, so later calls skip reloading.
        securityConfigLoaded = true;
    }
}
