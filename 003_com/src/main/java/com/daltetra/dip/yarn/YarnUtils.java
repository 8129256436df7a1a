/*
 * Runs YARN client classes in a child JVM to find the user that owns a YARN application, copy its
 * logs into a local file, or kill it. Both tryFetchYarnLog and tryKillYarnApp first call
 * fetchYarnJobUser, which runs a status command and parses that user from its output. When
 * impersonation is enabled and a user was found, they pass it to the child through
 * HADOOP_PROXY_USER. Every command goes through runAbortableFakeYarnCommand, which builds the
 * classpath, adds Kerberos settings, makes the child killable through the abort hook, and only
 * logs failures other than interruption.
 */
package com.daltetra.dip.yarn;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class YarnUtils {
	@Autowired
	private IImpersonationResolverService impersonationResolverService;

    private final HadoopSettings hadoopSettings;
	
	/**
	 * The impersonation field is filled only by the autowire call below; without it the field
	 * would stay null and both try methods would fail on it.
	 */
	public YarnUtils(HadoopSettings hadoopSettings) {
        this.hadoopSettings = hadoopSettings;
        SpringUtils.getInstance().autowire(this);
	}

    public void tryFetchYarnLog(String yarnAppId, File yarnLogFile) throws IOException, InterruptedException {
        String user = fetchYarnJobUser(yarnAppId);
        logger.info("Application " + yarnAppId + " was run by " + user);
        // The child's stdout is streamed straight into the target file, so anything the command
        // prints ends up in the log file.
        try (FileOutputStream os = new FileOutputStream(yarnLogFile)) {
            ArrayList<String> command = Lists.newArrayList(
                "com.daltetra.dip.cli.internalcmd.ConfigurableYarnLogsCLI",
                yarnAppId,
                JSON.json(hadoopSettings.extraConf)
            );
            DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                    .withOutputConsumer(new DKUtils.OutputStreamSubscription(os, false));
            if (impersonationResolverService.isEnabled() && StringUtils.isNotBlank(user)) {
                execBuilder.withEnv("HADOOP_PROXY_USER", user);
            }
            runAbortableFakeYarnCommand(execBuilder, command);
                    
        }
        // The runner only logs failures, so an empty file means nothing was fetched; deleting it
        // leaves callers with no file rather than an empty one.
        if (yarnLogFile.exists() && yarnLogFile.length() == 0L) {
            if (!yarnLogFile.delete()) {
                logger.warn("Unable to delete Yarn log file " + yarnLogFile);
            }
        }
    }
    
    public void tryKillYarnApp(String yarnAppId) throws IOException, InterruptedException {
        String user = fetchYarnJobUser(yarnAppId);
        logger.info("Application " + yarnAppId + " is run by " + user);

        ArrayList<String> command = Lists.newArrayList(
            "com.daltetra.dip.cli.internalcmd.ConfigurableYarnApplicationKill",
            yarnAppId,
            JSON.json(hadoopSettings.extraConf)
        );
        // The kill command's stdout is only logged at INFO level, so nothing is returned about
        // whether the kill worked.
        DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
            .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        if (impersonationResolverService.isEnabled() && StringUtils.isNotBlank(user)) {
            execBuilder.withEnv("HADOOP_PROXY_USER", user);
        }
        runAbortableFakeYarnCommand(execBuilder, command);
    }
    
    /**
     * @return Null if the user doesn't exist or can't be retrieved.
     */
    public String fetchYarnJobUser(String yarnAppId) throws IOException, InterruptedException {
        // A blank id returns null without starting a process.
        if (StringUtils.isBlank(yarnAppId)) {
            return null;
        }
        
        ArrayList<String> command = Lists.newArrayList(
            "com.daltetra.dip.cli.internalcmd.ConfigurableYarnApplicationStatus",
            yarnAppId,
            JSON.json(hadoopSettings.extraConf) 
        );
        // Stdout is buffered in memory so it can be scanned once the process has ended.
        DKUtils.ByteCollectingSubscription cmdOutput = new DKUtils.ByteCollectingSubscription();
        DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                .withOutputConsumer(cmdOutput);
        runAbortableFakeYarnCommand(execBuilder, command);
        // The first matching line wins, and the user is the rest of that line; for example
        // "appReport.getUser() = etl" gives "etl", and "appReport.getUser() = " gives an empty
        // string.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cmdOutput.getCollected())))) {
            Pattern userDumPattern = Pattern.compile("^" + Pattern.quote("appReport.getUser() = ") + "(.*)$");
            for (String line = reader.readLine() ; line != null ; line = reader.readLine()) {
                Matcher userDumMatcher = userDumPattern.matcher(line);
                if (userDumMatcher.matches()) {
                    return userDumMatcher.group(1);
                }
            }
        }
        // This is also reached when the command failed, because the runner swallows those errors
        // and the collected output holds no matching line.
        return null;
    }
    
    private void runAbortableFakeYarnCommand(DKUtils.ExecBuilder execBuilder, List<String> commandFromClassName) throws IOException, InterruptedException {
        DKUtils.AbortFromFutureKiller killer = new DKUtils.AbortFromFutureKiller();
        // The hook stays registered only while this try block runs; closing it unregisters it, and
        // while it is active an abort can kill the child through the killer.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(killer)) {
            List<String> classPathChunks = Lists.newArrayList();
            
            // The wildcard entries are expanded by the java launcher to every jar in those
            // folders.
            classPathChunks.add(new File(ApplicationConfigurator.getInstallFolder(), "dist/*").getAbsolutePath());
            classPathChunks.add(new File(ApplicationConfigurator.getInstallFolder(), "lib/ivy/common-run/*").getAbsolutePath());
            
            // An extra Hadoop classpath is added only when the DKU_HADOOP_CP variable is set and
            // not blank.
            if (StringUtils.isNotBlank(System.getenv("DKU_HADOOP_CP"))) {
                classPathChunks.add(System.getenv("DKU_HADOOP_CP"));
            }
            

            // The colon separator gives a Unix-style classpath.
            String classpath = Joiner.on(":").join(classPathChunks);
            ArrayList<String> command = Lists.newArrayList("java", "-cp", classpath);
            command.addAll(commandFromClassName);

            logger.info("Fetching yarn info with: " + Joiner.on(", ").join(command));
            
            execBuilder.withArgs(command)
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withKiller(killer);

            // The child gets the ticket cache location so it can authenticate with the same
            // Kerberos credentials.
            if (HadoopLoader.isKerberosLoginEnabled()) {
                Map<String, String> krbVars = Maps.newHashMap();
                HadoopLoader.addTicketCacheEnvVar(krbVars);
                execBuilder.withEnv(krbVars);
            }
            execBuilder.exec();
            // not checking the return code
        } catch (InterruptedException interruption) {
            throw interruption;
        } catch (Exception e) {
            logger.warn("Unable to fetch Yarn info", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.yarn.utils");
}
