/*
 * Warns when the internal runtime databases grow large, and only when the general settings name no
 * external database connection. Settings are read inside a read transaction; then each entry of
 * the base folder's "databases" directory is sized against two configurable megabyte thresholds.
 * All oversized entries go into a single warning whose severity is CRITICAL if any entry passes
 * the critical threshold and HIGH otherwise. An IOException is turned into a fatal message instead
 * of escaping, while other exceptions propagate.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Analyze potential issues on internal runtime databases
 *
 * - detect large internal runtime databases
 */
@Component
public class RuntimeDatabaseDetector implements SanityCheckDetectorBase {

    /**
     * Only used to open the read transaction around the settings read.
     */
    @Autowired
    TransactionService transactionService;

    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.runtimedatabasedetector");

    /**
     * getCode returns the constant name, and that name is the string runAnalysis looks for in the
     * exclusion list.
     */
    public enum Codes implements InfoMessage.MessageCode {

        ///////////////////////////////
        // Miscellaneous             //
        ///////////////////////////////

        WARN_MISC_LARGE_INTERNAL_DB(
                "Runtime database - Large internal database",
                InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ;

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

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        final SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // An excluded code skips all work, including the settings read and the file listing.
        if (!exclusionList.contains(Codes.WARN_MISC_LARGE_INTERNAL_DB.getCode())) {
            try {
                GeneralSettingsDAO.GeneralSettings s;
                // The transaction is closed before any file is inspected, so only the settings
                // read runs inside it.
                try (Transaction t = transactionService.beginRead()) {
                    s = generalSettingsDAO.getUnsafe();
                }
                // A null connection means the databases are hosted internally; any configured
                // connection means there is nothing to check here.
                if (s.internalDatabase.connection == null) {
                    // listFiles returns null if the folder is missing or is not a directory, and
                    // in that case no message is produced.
                    File[] databases = new File(DKUApp.getBaseFolderF(), "databases").listFiles();
                    if (databases != null) {
                        // Thresholds are MB
                        int mediumThreshold = DKUApp.getParams().getIntParam("dku.sanitycheck.runtimedb.mediumThresholdSizeMB", 1000);
                        // These default to 1000 and 5000 MB when the parameters are unset.
                        int criticalThreshold = DKUApp.getParams().getIntParam("dku.sanitycheck.runtimedb.criticalThresholdSizeMB", 5000);

                        List<String> largeDatabases = new ArrayList<>();
                        InfoMessage.InfoMessageWarningSeverity severity = null;
                        for (File db : databases) {
                            // db.length() is in bytes
                            if (db.length() > criticalThreshold * 1024L * 1024L) {
                                largeDatabases.add(db.getName());
                                severity = InfoMessage.InfoMessageWarningSeverity.CRITICAL;
                            } else if (db.length() > mediumThreshold * 1024L * 1024L) {
                                largeDatabases.add(db.getName());
                                // HIGH is never allowed to replace CRITICAL. With files of 1200 MB
                                // and 6000 MB, in either order, the final severity is CRITICAL.
                                if (severity == null) severity = InfoMessage.InfoMessageWarningSeverity.HIGH;
                            }
                        }

                        if (!largeDatabases.isEmpty()) {
                            // The message quotes the critical threshold whenever any file is
                            // critical, yet the list below it still includes the medium-sized
                            // files.
                            int threshold = severity == InfoMessage.InfoMessageWarningSeverity.CRITICAL ? criticalThreshold : mediumThreshold;

                            // File names are HTML-escaped before they are placed inside the pre
                            // block.
                            messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING, Codes.WARN_MISC_LARGE_INTERNAL_DB,
                                    severity,
                                    String.format("<p>Some internal runtime databases exceed %sMB, "
                                            + "you must switch to "
                                            + "<a href=\"https://docs.example/dss/latest/operations/runtime-databases.html#externally-hosting-runtime-databases\" "
                                            + "target=\"_blank\">external runtime database</a>.</p>", threshold),
                                    "Large internal runtime databases",
                                    String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", largeDatabases)))
                            );
                        }
                    }
                }
            } catch (IOException e) {
                logger.warn("Sanity check failed", e);
                // The fatal message replaces the warning, so a failure yields no partial list.
                messages.addMessage(createFatalMessage(e));
            }
        }

        return messages;
    }
}
