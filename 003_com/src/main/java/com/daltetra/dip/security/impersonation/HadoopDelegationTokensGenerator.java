/*
 * Builds a Hadoop token storage file of delegation tokens for a proxy user impersonated from the
 * current login user. generateSparkTokenFile fills one shared Credentials object in a fixed order:
 * the default filesystem, any extra filesystems named in the Spark access settings, the MapReduce
 * cluster, the Hive metastore and, when enabled, the timeline server. It then writes that object
 * to the given path. A failure while fetching from one source is logged rather than thrown, so the
 * file holds whatever tokens were obtained. main runs the same generation from the command line.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Master;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.yarn.client.api.TimelineClient;

public class HadoopDelegationTokensGenerator {
    private static DKULogger logger = DKULogger.getLogger("dku.security.impersonation.tokens");

    /**
     * Tokens count as disabled only when the property equals "false" ignoring case; a missing
     * property defaults to "true", and any other value keeps them enabled.
     */
    public static boolean isDisabled() {
        return ApplicationConfigurator.getProperty("hadoop.security.delegationTokens.enabled", "true").equalsIgnoreCase("false");
    }
    
    /**
     * extraConf entries are set over the loaded configuration and are passed on unchanged to the
     * Hive metastore step.
     */
    public static void generateSparkTokenFile(String proxyUser, String tokenFile, final List<SimpleKeyValue> extraConf) throws IOException {
        final Configuration conf =  new Configuration();
        for (SimpleKeyValue kv: extraConf) {
            conf.set(kv.key, kv.value);
        }
        
        UserGroupInformation ugi = UserGroupInformation.createProxyUser(proxyUser, UserGroupInformation.getLoginUser());
        // This master principal is the renewer named on every token requested below.
        final String renewer = Master.getMasterPrincipal(conf);

        final Credentials cred = new Credentials();

        logger.info("Getting delegation tokens for user=" + ugi + " renewer=" + renewer);

        // Default FS
        addTokenForFS(null, conf, ugi, renewer, cred);
        
        // Other FS, used in Spark jobs
        try {
            String defaultFSsStr = conf.get("spark.yarn.access.hadoopFileSystems", conf.get("spark.yarn.access.namenodes", ""));

            if (StringUtils.isNotBlank(defaultFSsStr)) {
                for (String defaultFS : defaultFSsStr.split(",")) {
                    addTokenForFS(defaultFS, conf, ugi, renewer, cred);
                }
            }
        } catch (Exception e) {
            logger.warn("No property defined for extra fs.defaultFS");
        }

        // MR
        Cluster cluster = null;
        try {
            logger.info("Getting tokens for MR cluster");
            // The Cluster is built inside doAs so it connects as the proxy user, and the token is
            // then requested in a second doAs as the same user.
            cluster = ugi.doAs(new PrivilegedExceptionAction<Cluster>() {
                @Override
                public Cluster run() throws IOException {
                    return new Cluster(conf);
                }
            });
       
            final Cluster fCluster = cluster; // effectively final to be usable in the anonymous class
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws IOException, InterruptedException {
            
                    Token<?> mrTok = fCluster.getDelegationToken(new Text(renewer));
                    cred.addToken(new Text("MRToken"), mrTok);
                    
                    return null;
                }
            });
        } catch (Throwable e) {
            logger.warn("cannot retrieve delegation token for MR cluster", e);
        } finally {
            // The cluster is closed in every case once it was created, including when the token
            // request failed.
            if (cluster != null) {
                cluster.close();
            }
        }
        
        // Hive
        fetchHiveMetastoreDelegationToken(extraConf, ugi, renewer, cred);

        // ATS
        if (conf.getBoolean("yarn.timeline-service.enabled", false)) {
            // The client is created and initialised as the proxy user, but the token request
            // itself runs outside doAs.
            TimelineClient timelineClient  = null;
            try {
                logger.info("Getting tokens for timeline server");
                timelineClient =  ugi.doAs(new PrivilegedExceptionAction<TimelineClient>() {
                    @Override
                    public TimelineClient run() throws IOException {
                        TimelineClient timelineClient = TimelineClient.createTimelineClient();
                        timelineClient.init(conf);
                        return timelineClient;
                    }
                });
                    
                Token<?> atsTok = timelineClient.getDelegationToken(renewer);
                cred.addToken(new Text("ATSToken"), atsTok);
            } catch (Throwable e) {
                logger.warn("cannot retrieve delegation tokens for timeline server", e);
            } finally {
                if (timelineClient != null) {
                    timelineClient.close();
                }
            }
        } else {
            logger.info("Timeline server not enabled");
        }
        
        logger.info("Acquired tokens:");
        // Logs every token held at this point, whichever sources succeeded.
        for (Token<?> token : cred.getAllTokens()) {
            logger.info("Token: " + token);
        }

        logger.info("Writing tokens to " + tokenFile);
        // The file is written even when every source failed, in which case it holds no tokens.
        cred.writeTokenStorageFile(new Path(tokenFile), conf);
    }

    /**
     * Uses a fresh HiveConf overlaid with extraConf and adds the metastore token to the caller's
     * Credentials, logging rather than throwing on failure.
     */
    public static void fetchHiveMetastoreDelegationToken(final List<SimpleKeyValue> extraConf,
            UserGroupInformation ugi, final String renewer, final Credentials cred) {
        Hive hive = null;
        try {
            logger.info("Getting token for Hive metastore");
            final HiveConf hiveConf = new HiveConf();
            for (SimpleKeyValue kv: extraConf) {
                hiveConf.set(kv.key, kv.value);
            }
            hive = Hive.get(hiveConf);
            // The metastore returns the token as a URL-safe encoded string, which is decoded into
            // a Token object before it is stored.
            String tokStr = hive.getDelegationToken(ugi.getUserName(), renewer);

            Token<TokenIdentifier> tok = new Token<>();
            tok.decodeFromUrlString(tokStr);

            cred.addToken(new Text("MetastoreToken"), tok);
        } catch (Throwable e) {
            logger.warn("cannot retrieve metastore delegation token", e);
        } finally {
            // closeCurrent runs only when Hive.get returned an instance.
            if (hive != null) {
                Hive.closeCurrent();
            }
        }
    }
    
    private static void addTokenForFS(final String defaultFS, final Configuration conf, UserGroupInformation ugi, String renewer, Credentials cred) throws IOException {
        FileSystem fs = null;
        try {
            logger.info("Getting tokens for default filesystem");
            fs =  ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
                 @Override
                 public FileSystem run() throws Exception {
                     // A blank value or "/" means the filesystem configured as default, which is
                     // how the call with null is handled.
                     if (StringUtils.isBlank(defaultFS) || "/".equals(defaultFS)) {
                         return FileSystem.get(conf);
                     } else {
                         return FileSystem.get(new URI(defaultFS), conf);
                     }
                 }
             });
                
             // Tokens already present in the credentials are not fetched again, so listing the
             // default filesystem among the extra ones adds no duplicate.
             fs.addDelegationTokens(renewer, cred);
        } catch (Throwable e) {
             logger.warn("cannot retrieve delegation tokens for filesystem : " + defaultFS, e);
        } finally {
             if (fs != null) {
                 fs.close();
             }
        }
    }

    /**
     * Expects exactly the proxy user and the token file path, exits with status 1 otherwise, and
     * passes no extra configuration.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: " + HadoopDelegationTokensGenerator.class.getCanonicalName() + " PROXY_USER TOKENFILE");
            System.exit(1);
        }
        
        generateSparkTokenFile(args[0], args[1], new ArrayList<>());
    }

}
