/*
 * Scans the lib/jdbc directory resolved through DKUApp for JAR files whose names match known
 * conflict-prone libraries. Unless its single code is excluded, it reports all matches as one
 * warning, with the file list attached as extra info. runAnalysis lists the JARs, filters their
 * names through isNastyJar, then joins the matches into the message. Nothing is kept between calls
 * apart from the shared logger.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class JDBCDetector implements SanityCheckDetectorBase {

    /**
     * Holds one message code. getCode returns the constant name, and that is the string callers
     * put in the exclusion list to silence this check.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_MISC_JDBC_JARS_CONFLICT("JDBC drivers - some JARs are prone to version conflicts", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }

    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // Excluding the code skips the directory listing as well, so nothing is read from disk in
        // that case.
        if(!exclusionList.contains(Codes.WARN_MISC_JDBC_JARS_CONFLICT.getCode())) {
            logger.info("looking for JDBC drivers in <DATA_DIR>/lib/jdbc");
            List<File> files = DKUFileUtils.listJarFiles(DKUApp.getFile("lib", "jdbc"));
            if (!files.isEmpty()) {
                // Only file names are tested, not paths or contents. For example,
                // hive-jdbc-3.1.2.jar matches on hive, while postgresql.jar is not flagged.
                List<String> conflictProneJars = files.stream().map(File::getName)
                        .filter(this::isNastyJar)
                        .collect(Collectors.toList());
                if (!conflictProneJars.isEmpty()) {
                    String jars = String.join("\n", conflictProneJars);
                    logger.debugV("Found conflict prone jars in lib/jdbc drivers: %s", jars);
                    // The names are newline-joined and then HTML-escaped before being wrapped in
                    // pre, so a name containing < or & shows literally instead of being read as
                    // markup.
                    messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING, Codes.WARN_MISC_JDBC_JARS_CONFLICT,
                            "<p>There are jars in your instance's jdbc folder that can generate conflicts within a Daltetra instance. Consider moving these drivers to their own subdirectories.</p>",
                            "List of the jar files", String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(jars))
                    );
                }
            }
        }

        return messages;
    }

    /**
     * The name is lowercased first, so every substring test ignores case. ql.jar must be the whole
     * file name, while every other token can appear anywhere; for example,
     * Apache-HttpClient-4.5.jar matches on httpclient.
     */
    private boolean isNastyJar(String jarName) {
        jarName = jarName.toLowerCase();
        return jarName.contains("ndp-jdbc-driver") ||
                jarName.contains("hive") ||
                jarName.equalsIgnoreCase("ql.jar") ||
                jarName.contains("httpcore") ||
                jarName.contains("httpclient") ||
                jarName.contains("libthrift") ||
                jarName.contains("zookeeper");
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.jdbcdetector");

}
