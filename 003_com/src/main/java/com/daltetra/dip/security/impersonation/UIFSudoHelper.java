/*
 * Builds the pieces needed to run commands through sudo and runs such a command, turning failures
 * into readable errors. Settings come from the mus section of the ini configuration:
 * custom_root_sudo replaces the default sudo -n prefix with a JSON list of arguments, and
 * exec_wrapper_location overrides the wrapper script that otherwise sits in the security
 * directory. When no custom sudo is set, execWithSudoErrorSniffer feeds both output streams to
 * SudoErrorSniffer, which reports the captured error on a non-zero exit.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class UIFSudoHelper {

    public static String getCustomSudo() {
        return ApplicationConfigurator.getIniValue("mus", "custom_root_sudo");
    }

    public static List<String> getSudoCommand() {
        List<String> args = null;
        String customSudo = ApplicationConfigurator.getIniValue("mus", "custom_root_sudo");
        if (customSudo != null) {
            args = JSON.parse(customSudo, JSON.StringList.class);
        } else {
            // -n makes sudo fail instead of prompting for a password, so a missing sudoers
            // permission surfaces as an error rather than a hang.
            args = Lists.newArrayList("sudo", "-n");
        }
        return args;
    }

    public static File getExecWrapperLocation() {
        String wrapperLocation = ApplicationConfigurator.getIniValue("mus", "exec_wrapper_location");
        File execWrapper = null;

        if (wrapperLocation != null) {
            execWrapper = new File(wrapperLocation);
        } else {
            // Default location used when no override is configured.
            execWrapper = new File(ApplicationConfigurator.getFile("security"), "execwrapper.sh");
        }
        return execWrapper;
    }

    /**
     * Receives every line from both stdout and stderr and, as completion handler, the exit code; a
     * later matching line overwrites an earlier captured message.
     */
    private static class SudoErrorSniffer implements DKUtils.LineSubscription, DKUtils.ExecCompletionHandler {
        private final Pattern sudoErrorPattern = Pattern.compile("^\\s*sudo\\s*:(.*)$", Pattern.CASE_INSENSITIVE);
        private final Pattern permsErrorPattern = Pattern.compile("^.* ERROR Unable to set access perms : (.*)$", Pattern.CASE_INSENSITIVE);
        private String sudoError = null;
        private String permsError = null;


        public void close() throws IOException {}

        public void init(DKUtils.ExecBuilder builder) {}

        /**
         * Exit code 0 passes even if error lines were seen; otherwise a permissions message takes
         * precedence over a sudo message, and with neither the generic process-death exception is
         * thrown.
         */
        public void handle(int returnValue) throws IOException {
            if (returnValue != 0) {
                /// the permissions error is reported first, then the sudo error
                if (permsError != null) {
                    throw new IOException("Failed to set permissions : " + permsError);
                } else if (sudoError != null) {
                    throw new IOException("sudo failed with return value " + returnValue + ": " + sudoError);
                } else {
                   throw ProcessDiedException.getExceptionOnProcessDeath("sudo failed", null, null, false, returnValue, null);
                }
            }
        }

        public void handle(String line, boolean replace) throws IOException {
            if (line != null) {
                Matcher sudoMatcher = sudoErrorPattern.matcher(line);
                if (sudoMatcher.matches()) {
                    sudoError = sudoMatcher.group(1);
                }

                Matcher permsMatcher = permsErrorPattern.matcher(line);
                if (permsMatcher.matches()) {
                    permsError = permsMatcher.group(1);
                }
            }
        }
    }

    public static void execWithSudoErrorSniffer(List<String> args, String baseCmd) throws IOException, InterruptedException {
        // On Windows nothing is run and the call returns at once.
        if(DKUtils.isOsWindows()) {
            return;
        }
        ProcessBuilder wrapper = new ProcessBuilder(args);
        logger.debug("exec " + baseCmd + ": " + StringUtils.join(wrapper.command(), " "));
        /// a custom sudo command is run without sudo error sniffing
        if (getCustomSudo() != null) {
           DKUtils.execAndLogThrows(wrapper, new DKUtils.SmartLogTailBuilder());
        } else {
            SudoErrorSniffer sudoErrorSniffer = new SudoErrorSniffer();
            // A logging subscriber and the sniffer are both attached to each stream, so every line
            // is logged at INFO and also scanned for errors.
            new DKUtils.ExecBuilder()
                    .withProcessBuilder(wrapper)
                    .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withOutputConsumer(sudoErrorSniffer)
                    .withErrorConsumer(sudoErrorSniffer)
                    .withCompletionHandler(sudoErrorSniffer)
                    .exec();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.uif");
}
