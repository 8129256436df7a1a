/*
 * Builds the output for a Python plugin exporter, choosing between running it in a container and
 * running it locally. create allows containers only in the backend and JEK process types and asks
 * getContainerConfigOrNull for a runtime config, where null means run locally. The descriptor's
 * export behaviour then picks a file output or a plain output, so one of four output classes is
 * built, each handed the loaded exporter and the Python exporters service.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.export.output.ContainerizedCustomPythonExportFileOutput;
import com.daltetra.dip.export.output.ContainerizedCustomPythonExportOutput;
import com.daltetra.dip.export.output.CustomPythonExportFileOutput;
import com.daltetra.dip.export.output.CustomPythonExportOutput;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;

public class CustomPythonExporter extends CustomLoadedExporter<LoadedPythonExporter> {
	
	/**
	 * Passed on to every output that create builds.
	 */
	private CustomPythonExportersService customPythonExporterService;
	
	public CustomPythonExporter(LoadedPythonExporter loaded, CustomPythonExportersService customPythonExporterService) {
		super(loaded);
		this.customPythonExporterService = customPythonExporterService;
	}
	
    /**
     * Returns null, meaning run locally, when the owning plugin is excluded by the admin, the
     * named container config is missing or the user may not use it, no build config or image tag
     * is found for the plugin's code env, or any step throws.
     */
    public ContainerExecRuntimeConfig getContainerConfigOrNull(AuthCtx authCtx, String projectKey) {
        // check 1 : exporter excluded by the admin
        final String excludedList = ApplicationConfigurator.getParams().getParam("dku.exporter.excludedFromContainers", "");
        // The setting is a comma-separated list of plugin ids and entries are trimmed, so "a, b"
        // excludes plugins "a" and "b"; a blank setting excludes none.
        if (StringUtils.isNotBlank(excludedList)) {
            final String [] excluded = excludedList.split(",");
            for (String ex : excluded) {
                if (ex.trim().equals(loaded.getOwnerPluginId())) {
                    return null;
                }
            }
        }

        // The name of the default execution config for exporters comes from general settings and
        // is looked up in the container settings of the cluster selected for the project.
        String confName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().containerSettings.defaultExecutionConfigForExporters;
        ContainerExecRuntimeConfig containerConfig;
        try {      
            ContainerSettings containerSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getContainerSettings();
            containerConfig = containerSettings.getExecRuntimeConfigByNameOrNull(confName);
            String imageTag = null;
            // If authCtx is not a DSSAuthCtx this cast throws ClassCastException, which the catch
            // below turns into a local run.
            if (containerConfig != null && ((DSSAuthCtx)authCtx).canUseContainerConf(containerConfig).ok) {
                // check 2 : plugin providing environment alright
                String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);
                ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(containerConfig.imageBuildConfig);
                if (buildConfig != null) {
                    // Looks up an exec base image tag for the Python code env chosen for the
                    // owning plugin; a null tag ref leaves imageTag null.
                    ContainerExecImagesHelper.ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagToUseOrNull(buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC, CodeEnvModel.EnvLang.PYTHON, envName, null);
                    if (imageTagRef!=null) {
                        imageTag = imageTagRef.getFullTag();
                    }
                }
            }            
            
            // A config found without a usable image is dropped, so a container is never chosen
            // without an image tag.
            if (StringUtils.isEmpty(imageTag)) {
                logger.info("No usable image for exporter, don't containerize");
                containerConfig = null;
            }
        } catch (Exception e) {
            containerConfig = null;
            logger.warn("Cannot containerize exporter", e);
        }
        return containerConfig;
    }

	@Override
	public ExportOutput create(AuthCtx authCtx, ExportStatus status, ExportParams params, OutputStream os) throws IOException {
	    // In any other process type getContainerConfigOrNull is not called at all.
	    final boolean canContainerize =  ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND || ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.JEK;
	    final ContainerExecRuntimeConfig containerConfig = canContainerize ? getContainerConfigOrNull(authCtx, params.contextProjectKey) : null;
	    if (containerConfig != null) {
	        logger.info("Export can run in containers");
            // OUTPUT_TO_FILE outputs write to status.targetFile, which must be non-null here
            // because new File rejects a null path; any other behaviour gets an output without a
            // file.
            if (((CustomPythonExporterDesc)loaded.desc).exportBehavior == CustomExporterDesc.ExportBehavior.OUTPUT_TO_FILE) {
                return new ContainerizedCustomPythonExportFileOutput(new File(status.targetFile), (DSSAuthCtx)authCtx, params.contextProjectKey, params.config, loaded, containerConfig, customPythonExporterService);
            } else {
                return new ContainerizedCustomPythonExportOutput((DSSAuthCtx)authCtx, params.contextProjectKey, params.config, loaded, containerConfig, customPythonExporterService);
            }
	    } else {
	        if (((CustomPythonExporterDesc)loaded.desc).exportBehavior == CustomExporterDesc.ExportBehavior.OUTPUT_TO_FILE) {
	            return new CustomPythonExportFileOutput(new File(status.targetFile), authCtx, params.contextProjectKey, params.config, loaded, customPythonExporterService);
	        } else {
	            return new CustomPythonExportOutput(authCtx, params.contextProjectKey, params.config, loaded, customPythonExporterService);
	        }
	    }
	}
	
	/**
	 * Shared by all instances; its lines carry the "dip.export" logger name.
	 */
	private static DKULogger logger = DKULogger.getLogger("dip.export");
}
