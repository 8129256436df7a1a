/*
 * Picks the metastore synchronizer implementation from the general settings' synchronizeTo flavor
 * and builds it for the given authentication context.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.net.URISyntaxException;

public class HiveMetastoreSynchronizerFactory {
    public static HiveMetastoreSynchronizer getSynchronizer(AuthCtx authCtx) throws IOException, DKUSecurityException, URISyntaxException, CodedException{
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // The settings are read on every call, so a change to the flavor applies to the next
        // synchronizer built.
        switch (gs.metastoreCatalogsSettings.synchronizeTo.flavor) {
        case HIVESERVER2:
            return new HiveServer2HiveMetastoreSynchronizer(authCtx);
        case DSS_INTERNAL:
            return new DSSCatalogHiveMetastoreSynchronizer(authCtx);
        case AWS_GLUE:
            return new AWSGlueHiveMetastoreSynchronizer(authCtx);
        default:
            // Any flavor other than the three handled cases ends with an Error rather than a null
            // result.
            throw new Error("unreachable");
        }
    }
}
