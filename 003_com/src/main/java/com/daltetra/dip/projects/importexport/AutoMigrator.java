/*
 * Decides whether an extracted project bundle must be migrated to this install's configuration
 * version and, when needed, runs a Python migration script over the bundle folder. Both public
 * methods first fill in a missing conf version on the shared ExportedProject from its DSS version,
 * changing that object in place. getMigrateFrom only reports the source version, while
 * migrateIfNeeded runs the script and then writes a flag file into the bundle, so a later call on
 * the same bundle returns false without running it again.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Migration in a project import, takes care of migrating the extracted project before import.
 */
public class AutoMigrator {
    private File bundlePath;
    private ExportedProject ep;

    public AutoMigrator(File bundlePath, ExportedProject ep) {
        this.bundlePath = bundlePath;
        this.ep = ep;
    }

    /**
     * Returns null if the project does not need a migration.
     *
     * Otherwise, if it contains sufficient knowledge, returns the DSS version from which it was exported
     */
    public String getMigrateFrom() {
        inferConfVersion();

        String thisDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;
        // Plain string equality: any difference, older or newer, counts as needing migration.
        if (!ep.generatedWithDSSConfVersion.equals(thisDSSConfVersion)) {
            logger.infoV("Project needs migration (generated with DSS=%s conf=%s thisDSS conf=%s)",
                ep.generatedWithDSSVersion, ep.generatedWithDSSConfVersion, thisDSSConfVersion);
            if (ep.generatedWithDSSVersion != null) {
                return ep.generatedWithDSSVersion;
            } else {
                // With no DSS version but conf "9", this returns "Unknown (conf_version=9)".
                return "Unknown (conf_version=" + ep.generatedWithDSSConfVersion + ")";
            }
        }

        return null;
    }

    private void inferConfVersion() {
        // Projects without a conf version get one inferred from the DSS version
        if (StringUtils.isBlank(ep.generatedWithDSSConfVersion)) {
            logger.warn("Project without conf version, infering from DSS version");
            // Prefix match: "2.1.3" maps to conf "9", while "3.0" falls through to the exception.
            if (ep.generatedWithDSSVersion.startsWith("2.0")) {
                logger.warn("Detected 2.0 -> Conf 8");
                ep.generatedWithDSSConfVersion = "8";
            } else if (ep.generatedWithDSSVersion.startsWith("2.1")) {
                logger.warn("Detected 2.1 -> Conf 9");
                ep.generatedWithDSSConfVersion = "9";
            } else {
                throw new IllegalArgumentException("Can't migrate from project generated with DSS " + ep.generatedWithDSSVersion);
            }
        }
    }
    /**
     * Returns true if the project was migrated
     */
    public boolean migrateIfNeeded() throws IOException, InterruptedException {
        // The flag file lives inside the bundle, so the check only holds for this extracted
        // folder.
        File alreadyMigratedFlag = new File(bundlePath, "already-migrated.txt");
        if (alreadyMigratedFlag.isFile()) {
            logger.infoV("Already migrated, no need to migrate again");
            return false;
        }


        inferConfVersion();

        String thisDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;

        logger.infoV("Project generated with DSS=%s conf=%s thisDSS conf=%s",
            ep.generatedWithDSSVersion, ep.generatedWithDSSConfVersion, thisDSSConfVersion);
        if (! ep.generatedWithDSSConfVersion.equals(thisDSSConfVersion)) {
            logger.infoV("Project needs migration (generated with DSS=%s conf=%s thisDSS conf=%s)",
                ep.generatedWithDSSVersion, ep.generatedWithDSSConfVersion, thisDSSConfVersion);

            ProcessBuilder processBuilder = new ProcessBuilder();
            File migrationScript;

            // The same DSS_DEV test picks both the script location and the PYTHONPATH below,
            // keeping them on the same tree.
            if (System.getenv("DSS_DEV") != null) {
                migrationScript = ApplicationConfigurator.getInstallFile("packagers", "dkuinstall", "migrate_project_import.py");
            } else {
                migrationScript = ApplicationConfigurator.getInstallFile("scripts", "dkuinstall", "migrate_project_import.py");
            }

            // Arguments: interpreter taken from DKUPYTHONBIN, script path, bundle path, and the
            // source conf version the script migrates from.
            processBuilder.command(System.getenv("DKUPYTHONBIN"),
                migrationScript.getAbsolutePath(),
                bundlePath.getAbsolutePath(), ep.generatedWithDSSConfVersion);

            if (System.getenv("DSS_DEV") != null) {
                processBuilder.environment().put("PYTHONPATH", ApplicationConfigurator.getInstallFolder() + "/packagers");
            } else {
                processBuilder.environment().put("PYTHONPATH", ApplicationConfigurator.getInstallFolder() + "/scripts");
            }

            // The original project key reaches the script through its environment rather than its
            // arguments.
            processBuilder.environment().put("DKU_ORIGINAL_PROJECT_KEY", ep.originalProjectKey);

            // If this throws, the flag is not written, so a later call on the bundle runs the
            // migration again.
            DKUtils.execAndLogThrows(processBuilder);

            // Written only after the script succeeds; its text records the source DSS version and
            // local time.
            DKUFileUtils.writeFileUTF8(alreadyMigratedFlag, "From " + ep.generatedWithDSSVersion + " on " + DKUDateUtils.isoFormatLocalNow());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single shared logger for all instances, under the bundle migration category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.bundles.migration");

}
