/*
 * Creates an AWS Glue client according to the metastore settings. It uses either the SDK's default
 * credentials or the Glue client of a named AWS connection.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.GlueClient;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class GlueMetastoreUtils {
    public static GlueClient getClient(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        // Settings are read on each call, so a change to the credentials mode applies to the next
        // client created.
        GeneralSettingsDAO.MetastoreCatalogsSettings metastoreCatalogsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().metastoreCatalogsSettings;

        switch (metastoreCatalogsSettings.synchronizeTo.glueCredentialsMode) {
            case DEFAULT:
                return GlueClient.builder().build();
            case FROM_CONNECTION:
                String connectionName = metastoreCatalogsSettings.synchronizeTo.glueCredentialsBearingConnection;
                if (StringUtils.isBlank(connectionName)) {
                    throw new IOException("No connection specified to provide credentials for Glue");
                }

                // The connection is fetched with the caller's authCtx, and the Glue client is
                // built for that same context.
                DSSConnection connection = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
                if (!(connection instanceof EC2Connection)) {
                    throw new IOException("Connection " + connectionName + " is not an AWS connection");
                }

                return ((EC2Connection) connection).getGlueClient(authCtx);
        }

        // Reached only if the switch has no case for the mode, since both listed cases return or
        // throw.
        throw new Error("unreachable");
    }
}
