package com.daltetra.dip.db;

import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

public class FromH2CopyUtils {

    /**
     * Used to copy in a given target database the records of a table contained in a H2 file
     * that was once a DSS "internal" database.
     *
     * @param involvedService the DSSDBService "managing" the target table in the targetConnectionsManagementService
     * @param sourceTableName the name of the source table to copy
     * @param fromH2Copier the copier reading from the source H2 database
     * @throws Exception if something goes wrong
     */
    public static void copyTable(
        AbstractDSSDBService involvedService,
        String sourceTableName,
        FromH2Copier fromH2Copier,
        DSSDBConnectionsManagementService targetConnectionsManagementService) throws Exception {
        // Source and target share the same table name; the service resolves it to the qualified
        // table in the target database.
        SQLUtils.SQLTable targetTable = involvedService.resolveTable(sourceTableName);
        logger.debugV("Import internal H2 databases: %s", sourceTableName);

        // The target connection is closed when this block exits, after copyToTarget has committed.
        try (DSSDBConnection targetConnection = targetConnectionsManagementService.acquire(involvedService.getDBRef())) {
            try {
                fromH2Copier.copyToTarget(sourceTableName, targetTable, targetConnection, targetConnectionsManagementService.getDialect());
            } catch (Exception e) {
                // Logs and rethrows the same exception, so callers still see the original cause.
                logger.errorV("Could not import internal H2 database from %s.", sourceTableName);
                throw e;
            }
            logger.debugV("Internal H2 databases imported in: %s", targetTable.toString());
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.db.fromh2");
}
