/*
 * Stores and reads unified monitoring snapshots as pretty-printed JSON files under directories
 * given by UnifiedMonitoringPaths. There is one file per project deployment, one directory per API
 * deployment with one file per endpoint, and one directory per external endpoint scope with one
 * file per endpoint. Each save method stamps the object with the current time before writing it.
 * The list methods read whatever files exist and log and skip any that fail to parse, so one bad
 * file does not abort a listing. Delete methods remove single files or whole directories; some log
 * IO failures and carry on, others throw them.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.project.MonitoredProjectDeployment;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringDeployerCRUDService {

    //region read

    public List<AbstractMonitoredProjectDeployment> listMonitoredProjectDeployments(List<String> projectDeploymentsIds) {
        // A null list is rejected up front. An empty list gives an empty result, because every
        // file is then filtered out.
        Preconditions.checkNotNull(projectDeploymentsIds, "The list of deployments ids can not be null.");

        File deploymentMonitoringDir = UnifiedMonitoringPaths.getProjectDeployerDeploymentsBaseDir();

        List<AbstractMonitoredProjectDeployment> list = new ArrayList<>();

        // A missing base directory is not an error; the method just returns an empty list.
        if (deploymentMonitoringDir.exists() && deploymentMonitoringDir.isDirectory()) {
            // listFiles returns null on an IO error even for an existing directory; requireNonNull
            // turns that into a NullPointerException instead of an empty loop.
            for (File deploymentMonitoringFile : Objects.requireNonNull(deploymentMonitoringDir.listFiles())) {
                // The deployment id is the file name without its trailing json suffix, so
                // "dep1.json" gives "dep1". This matches the name
                // save(AbstractMonitoredProjectDeployment) writes.
                String deploymentId = deploymentMonitoringFile.getName().replaceAll(".json$", "");

                // Ids not requested are skipped before any parsing, so only the wanted snapshots
                // are read.
                if(!projectDeploymentsIds.contains(deploymentId)){
                    continue;
                }

                if(deploymentMonitoringFile.isFile()){
                    try {
                        list.add(MonitoredProjectDeployment.readMonitoredProjectDeployment(deploymentMonitoringFile, deploymentId));
                    } catch (Exception e) {
                        logger.warn(String.format("Unable to read project monitoring %s, skipping", deploymentMonitoringFile.getName()), e);
                    }
                }
            }
        }

        // Two passes: the first counts how often each displayed name occurs, and the second
        // suffixes the duplicates. For example, two deployments both shown as "Churn" with ids a
        // and b become "Churn (a)" and "Churn (b)", while a lone "Fraud" is unchanged. The objects
        // are changed in place.
        Map<String, Integer> counter = new HashMap<>();
        for(AbstractMonitoredProjectDeployment monitoredProjectDeployment : list){
            String displayedName = monitoredProjectDeployment.displayedName;
            counter.put(displayedName, counter.getOrDefault(displayedName, 0)+1);
        }
        for(AbstractMonitoredProjectDeployment monitoredProjectDeployment : list){
            if(counter.get(monitoredProjectDeployment.displayedName) > 1) {
                monitoredProjectDeployment.displayedName = monitoredProjectDeployment.displayedName + " (" + monitoredProjectDeployment.deploymentId + ")";

            }
        }

        return list;

    }
    //endregion read

    //region write

    public void save(AbstractMonitoredProjectDeployment monitoredProjectDeployment) throws IOException{

        // Only the id is checked. It becomes the file name, so a null id would otherwise write a
        // file named "null.json".
        Preconditions.checkNotNull(monitoredProjectDeployment.deploymentId, "Project deployment id can not be null");

        File projectMonitoringDeploymentDir = UnifiedMonitoringPaths.getProjectDeployerDeploymentsBaseDir();

        // Creates the base directory on the first save.
        DKUFileUtils.mkdirs(projectMonitoringDeploymentDir);

        // The timestamp is set on the caller's object before writing, so it is updated even if the
        // write then fails.
        monitoredProjectDeployment.snapshotTimestamp = System.currentTimeMillis();

        // Overwrites any earlier snapshot of the same deployment id.
        JSON.prettyToFile(monitoredProjectDeployment, new File(projectMonitoringDeploymentDir, monitoredProjectDeployment.deploymentId + ".json"));

    }
    //endregion write

    //region nested entities

    //region read

    public List<MonitoredManagedApiEndpoint> listMonitoredManagedApiEndpoints(List<String> deploymentsIds){
        Preconditions.checkNotNull(deploymentsIds, "The list of deployments ids can not be null.");

        List<MonitoredManagedApiEndpoint> list = new ArrayList<>();

        // Each deployment id has its own endpoint directory, and the ids are handled in the order
        // given.
        for(String deploymentId : deploymentsIds) {

            File endpointMonitoringDir = UnifiedMonitoringPaths.getApiDeployerEndpointsBaseDir(deploymentId);

            if (endpointMonitoringDir.exists() && endpointMonitoringDir.isDirectory()) {
                // Only entries ending in .json are read, and unlike the project listing there is
                // no isFile check.
                for (File endpointMonitoringFile : Objects.requireNonNull(endpointMonitoringDir.listFiles(f -> f.getName().endsWith(".json")))) {
                    try {
                        // The owning deployment id comes from the loop and is passed to the reader
                        // along with the file.
                        MonitoredManagedApiEndpoint monitoredManagedApiEndpoint = MonitoredManagedApiEndpoint.readMonitoredManagedApiEndpoint(endpointMonitoringFile, deploymentId);
                        list.add(monitoredManagedApiEndpoint);
                    } catch (Exception e) {
                        logger.warn(String.format("Unable to read api endpoint monitoring %s, skipping", endpointMonitoringFile.getName()), e);
                    }
                }
            }
        }
        // Same duplicate-name handling as for project deployments, applied across all listed
        // deployments. An endpoint shown as "predict" in deployments d1 and d2 becomes "predict
        // (d1)" and "predict (d2)".
        Map<String, Integer> counter = new HashMap<>();
        for(MonitoredManagedApiEndpoint endpointMonitoring: list){
            String displayedName = endpointMonitoring.displayedName;
            counter.put(displayedName, counter.getOrDefault(displayedName, 0)+1);
        }
        for(MonitoredManagedApiEndpoint endpointMonitoring: list){
            if(counter.get(endpointMonitoring.displayedName) > 1) {
                endpointMonitoring.displayedName = endpointMonitoring.displayedName + " (" + endpointMonitoring.deploymentId + ")";

            }
        }

        return list;

    }

    public List<MonitoredExternalApiEndpoint> listMonitoredExternalApiEndpoints(List<String> externalEndpointsScopeNames) {
        // Lists each scope separately and concatenates the results in scope order. There is no
        // null check, so a null list throws a NullPointerException.
        return externalEndpointsScopeNames.stream().map(this::listMonitoredExternalApiEndpoints)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the managed endpoint listing, this one does no name filter or displayed-name
     * deduplication; every regular file in the scope directory is parsed.
     */
    public List<MonitoredExternalApiEndpoint> listMonitoredExternalApiEndpoints(String externalEndpointsScopeName){

        List<MonitoredExternalApiEndpoint> list = new ArrayList<>();

        File externalEndpointsScopeDir = UnifiedMonitoringPaths.getExternalEndpointsDeploymentsBaseDir(externalEndpointsScopeName);

        if (externalEndpointsScopeDir.exists() && externalEndpointsScopeDir.isDirectory()) {
            for (File endpointMonitoringFile : Objects.requireNonNull(externalEndpointsScopeDir.listFiles())) {
                if(endpointMonitoringFile.isFile()) {
                    try {
                        list.add(MonitoredExternalApiEndpoint.readMonitoredExternalApiEndpoint(endpointMonitoringFile));
                    } catch (Exception e) {
                        logger.warn(String.format("Unable to read external endpoint monitoring %s, skipping", endpointMonitoringFile.getName()), e);
                    }
                }
            }
        }

        return list;
    }
    //endregion read

    //region write

    /**
     * Delete the snapshot of a {@link MonitoredExternalApiEndpoint} based on its name and scope connection name
     * @param externalEndpointsScopeName : The scope name of an external or connection endpoints
     * @param endpointName : The endpoint name
     */
    public void deleteMonitoredExternalApiEndpoint(String externalEndpointsScopeName, String endpointName){

        logger.infoV("Deleting snapshot of external endpoint %s of scope %s", endpointName, externalEndpointsScopeName);

        File monitoringFile = UnifiedMonitoringPaths.getExternalEndpointMonitoring(externalEndpointsScopeName, endpointName);

        // An IOException is only logged, so a caller deleting several endpoints is not stopped by
        // one failure.
        try {
            DKUFileUtils.forceDelete(monitoringFile);
        } catch (IOException e) {
            logger.warnV(e, "The endpoint %s of the scope %s cannot be deleted", endpointName, externalEndpointsScopeName);
        }

    }

    /**
     * Delete all the snapshots of a scope.
     * @param externalEndpointScopeName : The scope name of the group of endpoints
     * @throws IOException: Cannot delete file
     */
    public void deleteExternalEndpointSnapshots(String externalEndpointScopeName) throws IOException {
        Preconditions.checkNotNull(externalEndpointScopeName, "The externalEndpointScopeName can not be null");

        logger.infoV("Deleting external endpoint snapshots of scope %s", externalEndpointScopeName);

        File externalEndpointScopeFolder = UnifiedMonitoringPaths.getExternalEndpointsDeploymentsBaseDir(externalEndpointScopeName);

        // A missing scope directory is only a warning, so deleting a scope twice does not throw.
        if (externalEndpointScopeFolder.exists() && externalEndpointScopeFolder.isDirectory()) {
            // Removes the directory recursively; failures propagate as IOException, as declared.
            FileUtils.deleteDirectory(externalEndpointScopeFolder);
        } else {
            logger.warnV("The external endpoint scope directory %s is not found. Cannot perform deletion of monitorings", externalEndpointScopeName);
        }
    }

    /**
     * Delete all the snapshots of a DSS API Deployment
     * @param deploymentId : The deployment id
     * @throws IOException: Cannot delete file
     */
    public void deleteManagedApiEndpointSnapshots(String deploymentId) throws IOException {
        Preconditions.checkNotNull(deploymentId, "The deploymentId cannot be null");

        logger.infoV("Deleting monitoring snapshot of dss deployment %s", deploymentId);

        File deploymentsMonitoringDir = UnifiedMonitoringPaths.getApiDeployerEndpointsBaseDir(deploymentId);

        if (deploymentsMonitoringDir.exists() && deploymentsMonitoringDir.isDirectory()) {
            // Removes the whole endpoint directory of the deployment, recursively.
            FileUtils.forceDelete(deploymentsMonitoringDir);
        } else {
            logger.warnV("Deployment monitoring snapshot of %s is not found", deploymentId);
        }
    }

    /**
     * Allow to delete unused snapshots for the endpoints from a Deployment in DSS
     * @param deploymentId : Deployment id
     * @param configuredEndpointIds : endpoints to keep for the deployment
     */
    public void deleteUnusedManagedApiEndpointSnapshots(String deploymentId, Collection<String> configuredEndpointIds){

        Preconditions.checkNotNull(deploymentId, "The deploymentId cannot be null");
        Preconditions.checkNotNull(configuredEndpointIds, "The configuredEndpointIds cannot be null");

        logger.infoV("Deleting monitoring snapshot of deployment %s for the endpoints not in: %s", deploymentId, configuredEndpointIds.toString());

        File deploymentsMonitoringDir = UnifiedMonitoringPaths.getApiDeployerEndpointsBaseDir(deploymentId);

        if (deploymentsMonitoringDir.exists() && deploymentsMonitoringDir.isDirectory()) {
            // Non-recursive listing of .json files. getBaseName strips the extension, so
            // "predict.json" gives the id "predict", and the file is kept only if that id is in
            // configuredEndpointIds. An empty collection deletes every endpoint snapshot but keeps
            // the directory.
            for(File endpointMonitoringFile : FileUtils.listFiles(deploymentsMonitoringDir, new String[]{"json"}, false)){
                String endpointId = FilenameUtils.getBaseName(endpointMonitoringFile.getName());
                if(endpointMonitoringFile.isFile() && !configuredEndpointIds.contains(endpointId)){
                    logger.infoV("Deleting monitoring snapshot of endpoint %s of deployment %s", endpointId, deploymentId);
                    try{
                        DKUFileUtils.delete(endpointMonitoringFile);
                    }catch(IOException e){
                        logger.errorV(e, "Failed to delete %s, skipping", endpointMonitoringFile);
                    }
                }
            }
        } else {
            logger.warnV("Deployment monitoring snapshot of %s is not found", deploymentId);
        }

    }

    public void deleteProjectSnapshot(String deploymentId){
        Preconditions.checkNotNull(deploymentId, "The deploymentId cannot be null");

        logger.infoV("Deleting monitoring snapshot of project deployment %s", deploymentId);

        File deploymentMonitoringFile = UnifiedMonitoringPaths.getProjectDeployerDeployment(deploymentId);

        // A missing file or a directory at that path is only logged as a warning; nothing is
        // deleted.
        if (deploymentMonitoringFile.exists() && deploymentMonitoringFile.isFile()) {
            try {
                DKUFileUtils.delete(deploymentMonitoringFile);
            } catch (IOException e) {
                logger.errorV(e, "Failed to delete %s, skipping", deploymentMonitoringFile);
            }
        } else {
            logger.warnV("Deployment monitoring snapshot of %s is not found", deploymentId);
        }
    }

    public void save(MonitoredManagedApiEndpoint monitoredManagedApiEndpoint) throws IOException {

        // Both the deployment id and the endpoint name are required, because they form the
        // directory and the file name.
        Preconditions.checkNotNull(monitoredManagedApiEndpoint.deploymentId, "API endpoint deployment id can not be null");
        Preconditions.checkNotNull(monitoredManagedApiEndpoint.endpointName, "API endpoint name id can not be null");

        File apiEndpointDeploymentsBaseDir = UnifiedMonitoringPaths.getApiDeployerEndpointsBaseDir(monitoredManagedApiEndpoint.deploymentId);

        DKUFileUtils.mkdirs(apiEndpointDeploymentsBaseDir);

        monitoredManagedApiEndpoint.snapshotTimestamp = System.currentTimeMillis();

        // The file is named after endpointName. That base name is what
        // deleteUnusedManagedApiEndpointSnapshots compares against the configured ids.
        JSON.prettyToFile(monitoredManagedApiEndpoint, new File(apiEndpointDeploymentsBaseDir, monitoredManagedApiEndpoint.endpointName + ".json"));
    }

    public void save(String externalEndpointsScopeName, List<MonitoredExternalApiEndpoint> monitoredExternalApiEndpoints) throws IOException {

        Preconditions.checkNotNull(externalEndpointsScopeName, "External api endpoint connection name can not be null");

        File externalEndpointDeploymentsBaseDir = UnifiedMonitoringPaths.getExternalEndpointsDeploymentsBaseDir(externalEndpointsScopeName);

        // The whole scope is replaced: the old directory is deleted first, so endpoints missing
        // from the new list disappear. A failure partway leaves only the endpoints written so far.
        if(externalEndpointDeploymentsBaseDir.exists() && externalEndpointDeploymentsBaseDir.isDirectory()){
            DKUFileUtils.deleteDirectory(externalEndpointDeploymentsBaseDir);
        }

        DKUFileUtils.mkdirs(externalEndpointDeploymentsBaseDir);

        // Each endpoint gets its own currentTimeMillis call, so timestamps within one save can
        // differ slightly. An empty list leaves an empty scope directory.
        for(MonitoredExternalApiEndpoint monitoredExternalApiEndpoint : monitoredExternalApiEndpoints){
            monitoredExternalApiEndpoint.snapshotTimestamp = System.currentTimeMillis();
            JSON.prettyToFile(monitoredExternalApiEndpoint, new File(externalEndpointDeploymentsBaseDir, monitoredExternalApiEndpoint.endpointName + ".json"));
        }
    }
    //endregion write

    //endregion

    private final DKULogger logger = DKULogger.getLogger("dku.services.unifiedModelDeployerCRUDService");


}
