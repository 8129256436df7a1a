/*
 * Spring service plus static helpers for Git settings taken from the general settings. The
 * constructor pushes the setCommitterFromDSSUser flag into JGitCommitUtils once at startup and
 * again on every "general-settings-changed" event. getDefaultBranchUnreliably reads the base
 * branch straight from the settings file on disk. generateDkuProjectsGitignore makes sure
 * config/.dku-projects-gitignore exists and lists .dss-meta.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSGitUtils {

    private static final DKULogger logger = DKULogger.getLogger("dku.git");

    /**
     * A failure reading settings is only logged and does not stop construction, and the
     * subscription below is still registered so a later settings change can set the flag.
     */
    @Autowired
    public DSSGitUtils(GeneralSettingsDAO generalSettingsDAO, PubSubService pubSubService) {
        try {
            refreshCommitterSettings(generalSettingsDAO.getUnsafeAutoTXN());
        } catch (IOException | RuntimeException e) {
            logger.warn("Failed to read general settings to initialize Git committer settings, defaulting to disabled", e);
        }

        // The event is cast to GeneralSettingsChangedEvent, and its newSettings are handed to
        // refreshCommitterSettings.
        pubSubService.subscribe("general-settings-changed", evt -> refreshCommitterSettings(((GeneralSettingsChangedEvent) evt).newSettings));
    }

    /**
     * Null settings or a null git section count as false; if the setter throws a RuntimeException,
     * it is logged and the flag is set again to false.
     */
    private static void refreshCommitterSettings(GeneralSettingsDAO.GeneralSettings generalSettings) {
        try {
            JGitCommitUtils.setCommitterFromDSSUser(generalSettings != null && generalSettings.git != null && generalSettings.git.setCommitterFromDSSUser);
        } catch (RuntimeException e) {
            logger.warn("Failed to refresh Git committer settings, defaulting to disabled", e);
            JGitCommitUtils.setCommitterFromDSSUser(false);
        }
    }

    /**
     * Parses config/general-settings.json directly rather than through the DAO. Returns null when
     * the file is missing or when any exception is thrown, including on a null git section, so
     * callers must handle null.
     */
    public static String getDefaultBranchUnreliably() {
        try {
            File generalSettingsFile = ApplicationConfigurator.getFile("config", "general-settings.json");
            if (!generalSettingsFile.exists()) {
                return null;
            }
            GeneralSettingsDAO.GeneralSettings gs = JSON.parseFile(generalSettingsFile, GeneralSettingsDAO.GeneralSettings.class);
            return gs.git.defaultBaseBranch;
        } catch (Exception e) {
            logger.warn("Failed to read general-settings.json to get the default base branch", e);
            return null;
        }
    }

    /**
     * Creates or updates the global gitignore file
     * @throws IOException
     */
    public static void generateDkuProjectsGitignore() throws IOException {
        // When the file is absent under the base folder it is written with a header comment and
        // the .dss-meta line; a write failure is logged and rethrown.
        File globalGitignore = new File(DKUApp.getBaseFolder(), "config/.dku-projects-gitignore");
        if (!globalGitignore.exists()) {
            logger.info("Creating global projects gitignore file at: " + globalGitignore.getAbsolutePath());
            try {
                java.nio.file.Files.write(globalGitignore.toPath(),
                    java.util.Arrays.asList(
                        "# Global Daltetra projects gitignore",
                        ".dss-meta"
                    ),
                    java.nio.charset.StandardCharsets.UTF_8
                );
            } catch (IOException e) {
                logger.error("Failed to create global projects gitignore file", e);
                throw e;
            }
        } else {
            logger.info(".dku-projects-gitignore already exists");
            // Read existing file to check if .dss-meta is already listed
            try {
                String content = java.nio.file.Files.readString(globalGitignore.toPath());
                
                // Regex to match the exact line (with possible newlines around it)
                String regex = "^" + ".dss-meta".replace(".", "\\.") + "$";
                // The dot is escaped, so the pattern is ^\.dss-meta$. With MULTILINE, ^ and $
                // match at line boundaries, so only a line that is exactly .dss-meta counts, not
                // "x.dss-meta" or ".dss-meta/".
                Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(content);
                
                if (!matcher.find()) {
                    logger.info("Adding missing .dss-meta to .dku-projects-gitignore");
                    // Rewrites the file as the trimmed old content followed by .dss-meta on its
                    // own line, dropping leading and trailing blank lines; a file holding only
                    // whitespace becomes an empty line then .dss-meta.
                    java.nio.file.Files.write(globalGitignore.toPath(),
                        java.util.Arrays.asList(
                            content.trim(),
                            ".dss-meta"
                        ),
                        java.nio.charset.StandardCharsets.UTF_8
                    );
                }
            } catch (IOException e) {
                logger.error("Failed to check/update .dss-meta in global projects gitignore file", e);
                throw e;
            }
        }
    }
}
