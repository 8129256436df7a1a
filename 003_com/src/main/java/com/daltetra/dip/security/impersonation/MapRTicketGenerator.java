/*
 * Detects whether the process runs on the MapR Hadoop flavor by reading the environment, and
 * writes a MapR service ticket for a given user by running the external maprlogin command. The
 * ticket duration comes from the "mus" ini section. Any failure of the command is rethrown as an
 * IOException.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;

public class MapRTicketGenerator {
    private static DKULogger logger = DKULogger.getLogger("dku.security.impersonation.tokens");

    /** Return true if we are running DSS on top of MapR */
    public static boolean isMapR() {
        // The comparison is case-sensitive, and an unset variable gives null, so the result is
        // false.
        return "mapr".equals(System.getenv("DKU_HADOOP_FLAVOR"));
    }

    /**
     * Generates a MapR ticket in tokenFile for user proxyUser.
     */
    public static void generateTicketForUser(String proxyUser, String tokenFile) throws IOException {
        // The ini value, or the default, is passed unchanged as the -duration argument.
        String duration = ApplicationConfigurator.getIniValue("mus", "mapr_ticket_duration", "1:0:0");
        logger.info("Generating MapR ticket for user=" + proxyUser + " duration=" + duration);
        try {
            DKUtils.execAndLogThrows(new String[] {"maprlogin", "generateticket", "-type", "service", "-out", tokenFile, "-user", proxyUser, "-duration", duration}, null, (File)null);
        } catch (Exception e) {
            // Every exception type is wrapped, keeping the original exception as the cause.
            throw new IOException("error generating MapR ticket for user " + proxyUser, e);
        }
    }
}
