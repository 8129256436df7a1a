/*
 * Keeps one cached JSON file listing proxy model versions for unified monitoring, at a path from
 * UnifiedMonitoringPaths. save overwrites the whole file with the given list.
 * deleteProxyModelVersionListing reads the file, drops entries whose fullModelId equals the given
 * id, and saves the rest. getCachedProxyModelVersionsList returns the parsed list, or an empty one
 * when no file exists.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringDesignCRUDService {

    public void save(List<UnifiedMonitoringProxySMV> unifiedMonitoringProxySMVS) throws IOException{
        // The log line calls toString on each fullModelId, so an entry with a null fullModelId
        // throws before anything is written.
        logger.infoV("Creating a listing of proxy model versions for unified monitoring : %s", unifiedMonitoringProxySMVS.stream().map(smv -> smv.fullModelId.toString()).collect(Collectors.toList()));
        JSON.prettyToFile(unifiedMonitoringProxySMVS, UnifiedMonitoringPaths.getCachedProxyModelVersionsList());
    }

    public void deleteProxyModelVersionListing(FullModelId fullModelId) throws IOException {
        Preconditions.checkNotNull(fullModelId, "The full model id can not be null");

        File proxyModelListFiles = UnifiedMonitoringPaths.getCachedProxyModelVersionsList();

        if (proxyModelListFiles.exists() && proxyModelListFiles.isFile()) {
            // The anonymous TypeToken subclass keeps the generic element type so JSON parsing
            // builds UnifiedMonitoringProxySMV objects.
            List<UnifiedMonitoringProxySMV> proxyModels = JSON.parseFile(proxyModelListFiles, new TypeToken<List<UnifiedMonitoringProxySMV>>() {});
            // If the id is not present, the file is rewritten unchanged and the success message is
            // still logged.
            save(proxyModels.stream().filter(pm -> !fullModelId.equals(pm.fullModelId)).collect(Collectors.toList()));
            logger.infoV("The proxy model version has been deleted from the unified monitoring listing : %s", fullModelId.toString());
        } else {
            // A missing listing file is an error here, unlike in getCachedProxyModelVersionsList.
            throw new IllegalArgumentException(String.format("The proxy model was not listed %s", fullModelId));
        }
    }

    public List<UnifiedMonitoringProxySMV> getCachedProxyModelVersionsList() throws IOException {
        File proxyModelVersionsFile = UnifiedMonitoringPaths.getCachedProxyModelVersionsList();

        if(proxyModelVersionsFile.exists() && proxyModelVersionsFile.isFile()){
            return JSON.parseFile(proxyModelVersionsFile, new TypeToken<List<UnifiedMonitoringProxySMV>>() {});
        }
        // With no cached file the result is an empty, immutable list.
        return Collections.emptyList();
    }

    private final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringDesignCRUDService");
}
