/*
 * Probes a SharePoint Online connection for a dataset test and reports the results as a map of
 * strings. The constructor casts the generic connection and config to their SharePoint types and
 * opens one client with the connection's proxy settings, and close releases it. test fills the map
 * with JSON lists of sites and drives, or puts a message under the error key when a lookup fails.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePointOnlineFSTestProvider implements FSTestProvider {

    private static DKULogger logger = DKULogger.getLogger("dku.fstestproviders.sharepointonline");

    public static final String SHARE_POINT_ERROR_METADATA_KEY = "sharePointError";

    private final SharePointOnlineConnection connection ;
    private final BuiltinFSDatasets.SharePointOnlineDatasetConfig config ;

    private final AuthCtx authCtx;
    /**
     * Created once in the constructor and reused by every test call, so it must be released
     * through close.
     */
    private final SharePointOnlineConnection.SharePointOnlineClient client ;

    public SharePointOnlineFSTestProvider(AuthCtx authCtx, DSSConnection connection, AbstractFSDatasetHandler.AbstractFSConfig config) {
        this.authCtx =authCtx;
        // A connection or config of another type makes these casts throw ClassCastException before
        // any client is created.
        this.config = (BuiltinFSDatasets.SharePointOnlineDatasetConfig) config;
        this.connection = (SharePointOnlineConnection) connection;
        ProxySettings proxySettings = ((SharePointOnlineConnection) connection).getProxySettings();
        this.client = ((SharePointOnlineConnection) connection).getSharePointOnlineClient(authCtx, proxySettings);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    public Map<String, String> test(boolean listBuckets) {
        Map<String, String> connectionMetadata = new HashMap<String, String>() ;
        // Without a bucket listing the map comes back empty and no remote call is made.
        if (!listBuckets){ // dataset configuration
            return connectionMetadata ;
        }
        logger.info("Listing sites");
        if (StringUtils.isEmpty(config.siteSearch)){ // if no siteSearch provided, check configured sites for error
            // check that at least configured sites exist
            if (config.siteId == null && config.site == null ){
                // With neither a site id nor a site set, this returns before the drives step,
                // which needs a site id anyway.
                return connectionMetadata ;
            }
            // Only the site id is looked up; a site set without an id adds no "sites" entry.
            if (config.siteId != null ) {
                try {
                    SharePointOnlineConnection.CustomSite site = client.getSiteById(config.siteId);
                    // A null site leaves "sites" absent and adds no error.
                    if (site != null){
                        connectionMetadata.put("sites", JSON.json(Collections.singletonList(site)));
                    }
                }
                catch (SharePointOnlineConnection.SharepointConnectorException e){
                    connectionMetadata.put(SHARE_POINT_ERROR_METADATA_KEY, e.getMessage());
                }
            }
        } else {
            try {
                List<SharePointOnlineConnection.CustomSite> searchSites = client.getSites(config.siteSearch);
                connectionMetadata.put("sites", JSON.json(searchSites));
            }
            catch (SharePointOnlineConnection.SharepointConnectorException e){
                connectionMetadata.put(SHARE_POINT_ERROR_METADATA_KEY, e.getMessage());
            }
            catch (Exception e){
                connectionMetadata.put(SHARE_POINT_ERROR_METADATA_KEY, ExceptionUtils.getMessageWithCauses(e));
                logger.error("Couldn't list sites", e);
            }
        }
        // Runs after either branch; a drive failure replaces any earlier site error under the same
        // key, since put overwrites it.
        if (config.siteId != null) {
            try {
                List<SharePointOnlineConnection.CustomDrive> drives = client.getDrives(config.siteId);
                connectionMetadata.put("drives", JSON.json(drives));
            }
            catch (Exception e){
                connectionMetadata.put(SHARE_POINT_ERROR_METADATA_KEY, ExceptionUtils.getMessageWithCauses(e));
                logger.error("couldn't list drives", e);
            }
        }

        return connectionMetadata;
    }



}
