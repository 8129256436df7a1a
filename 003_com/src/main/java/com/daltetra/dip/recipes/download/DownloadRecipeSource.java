/*
 * Holds a download recipe's source settings as a loose JSON object and gives typed access to it.
 * The connection and path accessors each read or write one key of params. getParams turns the
 * whole object into a file-system config class, chosen from providerType or, when that is blank,
 * from the type of the named connection. setParams does the reverse and serializes a config back
 * into params.
 */
package com.daltetra.dip.recipes.download;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class DownloadRecipeSource {
    public boolean useGlobalProxy;
    public String providerType;
    public JsonObject params;

    /**
     * Config class that getParams uses when providerType is set but DatasetHandlerFactory has no
     * params class for it. The three flags start at true, true and false unless the JSON sets
     * them.
     */
    public static class URLConfig extends AbstractFSDatasetHandler.AbstractFSConfig {
        private static final long serialVersionUID = -1L;

        public boolean consider404AsEmpty = true;
        public boolean fallbackHeadToGet = true;
        public boolean trustAnySSLCertificate = false;

    }

    /**
     * Returns null when params is absent, when the "connection" key is missing, or when it holds
     * JSON null; otherwise returns the string form of the value.
     */
    public String getConnection() {
        if (params == null) {
            return null;
        }
        if (params.get("connection") == null || params.get("connection").isJsonNull()) {
            return null;
        }
        return params.get("connection").getAsString();
    }

    /**
     * Does nothing while params is null, so a connection can only be stored once params exists,
     * for example after setParams.
     */
    public void setConnection(String connection) {
        if (params != null) {
            params.addProperty("connection", connection);
        }
    }

    /**
     * Same null rules as getConnection, applied to the "path" key.
     */
    public String getPath() {
        if (params == null) {
            return null;
        }
        if (params.get("path") == null || params.get("path").isJsonNull()) {
            return null;
        }
        return params.get("path").getAsString();
    }

    public void setPath(String path) {
        if (params != null) {
            params.addProperty("path", path);
        }
    }

    public AbstractFSDatasetHandler.AbstractFSConfig getParams(AuthCtx authCtx, ConnectionsDAO connectionsDAO) throws IOException, DKUSecurityException {
        if (params == null) {
            return null;
        }
        if (StringUtils.isNotBlank(providerType)) {
            if (DatasetHandlerFactory.hasParamsClass(providerType)) {
                return (AbstractFSDatasetHandler.AbstractFSConfig) JSON.parse(params, DatasetHandlerFactory.getParamsClass(providerType));
            } else {
                return JSON.parse(params, URLConfig.class);
            }
        } else {
            // With no providerType, the type comes from the connection. A missing, JSON-null or
            // blank connection name yields null; otherwise the connection is looked up through
            // connectionsDAO and its type selects the params class. The local providerType shadows
            // the field, which stays blank.
            JsonElement connectionElt = params.get("connection");
            if (connectionElt == null || connectionElt.isJsonNull() || StringUtils.isBlank(connectionElt.getAsString())) {
                return null;
            }

            DSSConnection connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connectionElt.getAsString());
            String providerType = connection.getType();
            return (AbstractFSDatasetHandler.AbstractFSConfig) JSON.parse(params, DatasetHandlerFactory.getParamsClass(providerType));
        }
    }

    /**
     * A null config clears params, after which the getters and getParams all return null and the
     * setters do nothing.
     */
    public void setParams(AbstractFSDatasetHandler.AbstractFSConfig params) {
        if (params == null) {
            this.params = null;
        } else {
            this.params = JSON.toJsonObject(params);
        }
    }
}
