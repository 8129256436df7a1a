/*
 * Base for proxied-model settings: the annotation chooses a subclass by the "protocol" value,
 * validate checks an instance, and setFromSavedModel aligns a version's settings with its parent
 * saved model. Subclasses override both methods and call the base first.
 */
package com.daltetra.dip.savedmodels.proxymodels;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@PolyJSON(typeProperty = "protocol", value = {
        @Mapping(type = DSSProxyModelConfiguration.NAME, value = DSSProxyModelConfiguration.class),
        @Mapping(type = KServeProxyModelConfiguration.NAME, value = KServeProxyModelConfiguration.class),
        @Mapping(type = AzureMLProxyConfiguration.NAME, value = AzureMLProxyConfiguration.class),
        @Mapping(type = SagemakerProxyConfiguration.NAME, value = SagemakerProxyConfiguration.class),
        @Mapping(type = VertexAIProxyConfiguration.NAME, value = VertexAIProxyConfiguration.class),
        @Mapping(type = DatabricksProxyConfiguration.NAME, value = DatabricksProxyConfiguration.class)
})
@UIModel
public abstract class ProxyModelConfiguration {
    public String protocol;
    public @Nullable String connection;
    public @Nullable String region;

    public void validate() {
        NullChecker.checkObject(this);
    }

    // Same as the two-argument form with the connection check turned on.
    public void setFromSavedModel(SavedModel savedModel) {
        setFromSavedModel(savedModel, true);
    }

    // Requires the parent to carry a proxy configuration. The connection check obeys
    // checkConsistency but the protocol check always runs, and an empty own value passes either
    // check; protocol itself is not copied. E.g. own connection "" with parent "conn1" gives
    // "conn1"; own "conn2" with parent "conn1" throws when checking.
    public void setFromSavedModel(SavedModel savedModel, boolean checkConsistency) {
        if (savedModel.proxyModelConfiguration == null)
            throw new IllegalArgumentException("The parent Saved Model must have a proxy configuration.");
        if (checkConsistency && !StringUtils.isEmpty(connection) && !StringUtils.equals(connection, savedModel.proxyModelConfiguration.connection))
            throw new IllegalArgumentException("Saved Model Version connection must match its parent Saved Model connection.");
        if (!StringUtils.isEmpty(protocol) && !StringUtils.equals(protocol, savedModel.proxyModelConfiguration.protocol))
            throw new IllegalArgumentException("Saved Model Version protocol must match its parent Saved Model protocol.");
        // The parent's connection always replaces this one, even with checking off, and an empty
        // parent value is stored as null.
        this.connection = savedModel.proxyModelConfiguration.connection;
        if (StringUtils.isEmpty(this.connection)) {
            this.connection = null;
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.proxymodels.configuration");
}
