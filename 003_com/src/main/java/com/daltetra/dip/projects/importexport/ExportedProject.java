/*
 * Plain data holder for a bundle's export manifest: ProjectBundleExporter fills its public fields
 * during an export and serializes the whole object as export-manifest.json near the end, after
 * every data step has run.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ExportedProject {

    /**
     * Version of the export manifest format written by the exporter
     */
    public static final int CURRENT_MANIFEST_VERSION = 3;

    public String originalProjectKey;
    /**
     * New manifests carry the current format version unless a caller overwrites it.
     */
    public int manifestVersion = CURRENT_MANIFEST_VERSION;
    public String generatedWithDSSVersion;
    public String generatedWithDSSConfVersion;

    /**
     * Holds the exporter's copy of the settings, with exportGitRepository taken from general
     * settings and code studios used by webapps added to includedCodeStudios.
     */
    public ProjectExportOptions exportedWithOptions;
    public ExportUserInfo exportUserInfo;
    /**
     * Assigned only just before the manifest is written, once every data export step has filled
     * the summary.
     */
    public BundleContentSummary actualContent;
    public String bundleId;

    /**
     * These lists and the map start empty rather than null, so code can add entries without a null
     * check.
     */
    public List<TaggableObjectsService.TaggableObjectRef> foreignObjects = new ArrayList<>();

    public List<InstalledPluginRef> exportedWithPlugins = new ArrayList<>();
    public List<InstalledCodeStudioTemplateRef> exportedWithCodeStudioTemplates = new ArrayList<>();
    
    public List<InstalledCodeStudioTemplateRef> requiredCodeStudioTemplates = new ArrayList<>();
    public Map<String, DatasetConnectionUtils.UsedConnection> requiredConnections = new HashMap<>();
    public List<String> allowedMissingConnections = new ArrayList<>();
    public List<CodeEnvModel.UsedCodeEnvRef> usedCodeEnvRefs = new ArrayList<>();
    public List<CodeEnvModel.UsedCodeEnvRef> allowedMissingCodeEnvs = new ArrayList<>();
    public List<UsedContainerExec> usedContainerExecConfs = new ArrayList<>();

    public Boolean hasPartitionedDataset;
    
    public String designNodeInstallId;
    public String designNodeId;
    public String designNodeUrl;
    
    /**
     * When the exporter is given one, it reuses that object and overwrites exportedBy and
     * exportedOn in it.
     */
    public static class ExportUserInfo {
        public String exportedOn;
        public String exportedBy;
        public String releaseNotes;
    }

    public static class InstalledPluginRef {
        public String pluginId;
        public String version;
    }

    public static class InstalledCodeStudioTemplateRef {
        public String templateId;
        public String templateLabel;
    }

    /**
     * Whether the project standards checks were skipped for this bundle.
     * Only set when the license allows project standards.
     */
    @Nullable
    public Boolean projectStandardsSkipped;

    @Nullable
    public Boolean exportedByAdmin;

}
