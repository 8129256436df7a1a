/*
 * Base of the proxy model settings, read from JSON as one of five subclasses chosen by the
 * protocol property's value, which matches each subclass's NAME. It holds the protocol and an
 * optional connection, and takes the connection from a parent saved model after checking that
 * values already set here agree with it.
 */
package com.daltetra.dip.savedmodels.proxymodels;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

@PolyJSON(value = {
                @Mapping(value = DSSProxyModelsConfiguration.class, type = DSSProxyModelsConfiguration.NAME),
                @Mapping(value = KServeProxyModelsConfiguration.class, type = KServeProxyModelsConfiguration.NAME),
                @Mapping(value = AzureMLProxyConfiguration.class, type = AzureMLProxyConfiguration.NAME),
                @Mapping(value = SagemakerProxyConfiguration.class, type = SagemakerProxyConfiguration.NAME),
                @Mapping(value = VertexAIProxyConfiguration.class, type = VertexAIProxyConfiguration.NAME),
        }, typeProperty = "protocol")
@UIModel
public abstract class ProxyModelsConfiguration {

    public String protocol;

    @Nullable
    public String connection;

    public void validate() {
        NullChecker.checkObject(this);
    }

    public void setFromSavedModel(SavedModel savedModel) {
        // Runs the connection check by default.
        setFromSavedModel(savedModel, true);
    }

    // Protocol is always checked, connection only when checkConsistency is true; a null or empty
    // local value passes. Only the connection is copied, so protocol keeps its own value.
    public void setFromSavedModel(SavedModel savedModel, boolean checkConsistency) {
        if (checkConsistency && !StringUtils.isEmpty(connection) && !StringUtils.equals(connection, savedModel.proxyModelConnection)) {
            throw new IllegalArgumentException("Saved Model Version connection must match its parent Saved Model connection.");
        }
        if (!StringUtils.isEmpty(protocol) && !StringUtils.equals(protocol, savedModel.proxyModelProtocol)) {
            throw new IllegalArgumentException("Saved Model Version protocol must match its parent Saved Model protocol.");
        }
        this.connection = savedModel.proxyModelConnection;
        // An empty parent connection is stored as null, so unset and empty read the same.
        if (StringUtils.isEmpty(this.connection)) {
            this.connection = null;
        }
    }

}
