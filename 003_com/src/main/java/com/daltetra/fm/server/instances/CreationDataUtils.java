/*
 * Gathers, for one tenant, the choices and defaults shown when creating an instance. Settings
 * templates, virtual networks and sublicenses come from the database, filtered by tenant. Volume
 * types, instance types and images come from the static data and image settings of the cloud named
 * in FM settings. getInstanceCreationData fills a fresh InstanceCreationData in one pass and
 * returns it. The constants supply fallback volume sizes where the static data reports zero, and
 * initial values for the root volume size and snapshot scheduling.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.PublicProtoLogicalInstance;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayList;
import java.util.List;

public class CreationDataUtils {

    /**
     * Sizes are in GB. The AWS root size only initialises an InstanceCreationData field, and the
     * data volume sizes and maxima are used by getInstanceCreationData only when the cloud static
     * data reports 0. Azure has no maximum constant.
     */
    public static final int DEFAULT_AWS_ROOT_VOLUME_SIZE_GB = 30;
    public static final int DEFAULT_AWS_DATA_VOLUME_SIZE_GB = 200;
    public static final int DEFAULT_AWS_DATA_VOLUME_SIZE_MAX_GB = 2000;
    public static final int DEFAULT_AZURE_DATA_VOLUME_SIZE_GB = 1000;
    public static final int DEFAULT_GCP_DATA_VOLUME_SIZE_GB = 200;
    public static final int DEFAULT_GCP_DATA_VOLUME_SIZE_MAX_GB = 2000;
    /**
     * Initial values for the automated snapshot period and retention fields;
     * getInstanceCreationData never overrides them.
     */
    public static final int DEFAULT_SNAPSHOT_PERIOD = 24;
    public static final int DEFAULT_SNAPSHOT_RETENTION = 30;



    /**
     * Result holder with public mutable fields. The template, network and sublicense lists start
     * empty, so a tenant with none of them yields empty lists rather than null. Any field the
     * method does not assign keeps the initial value given here.
     */
    public static class InstanceCreationData {
        public List<InstancesController.IdAndLabel> instanceSettingsTemplates = new ArrayList<>();
        public List<InstancesController.VirtualNetworkSummary> virtualNetworks = new ArrayList<>();
        public List<InstancesController.SublicenseSummary> sublicenses = new ArrayList<>();

        /**
         * getInstanceCreationData replaces this with the static data's own list object, so this
         * initial empty list is discarded.
         */
        public List<InstancesController.IdAndLabel> dataVolumeTypes = new ArrayList<>();
        public String defaultDataVolumeType;
        public int defaultDataVolumeSizeGB;
        public int defaultDataVolumeSizeMaxGB;
        public int defaultAwsRootVolumeSizeGB = DEFAULT_AWS_ROOT_VOLUME_SIZE_GB;

        public PublicProtoLogicalInstance.VolumeEncryptionMode defaultVolumesEncryptionMode = PublicProtoLogicalInstance.VolumeEncryptionMode.DEFAULT_KEY;

        public List<InstancesController.IdAndLabel> cloudInstanceTypes = new ArrayList<>();
        public String defaultCloudInstanceType;

        public List<InstancesController.IdAndLabel> dssImages = new ArrayList<>();
        public String defaultImageId;

        public boolean defaultEnableAutomatedSnapshot = true;
        public int defaultAutomatedSnapshotPeriod = DEFAULT_SNAPSHOT_PERIOD;
        public int defaultAutomatedSnapshotRetention = DEFAULT_SNAPSHOT_RETENTION;
    }

    /**
     * The database-backed lists depend on tenantId, while everything after the volume types
     * section depends only on settings.cloud and is the same for every tenant of that cloud.
     */
    public static InstanceCreationData getInstanceCreationData(String tenantId) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        InstanceSettingsTemplateCRUDService istCRUDService = SpringUtils.getBean(InstanceSettingsTemplateCRUDService.class);
        DatabaseAccessService dbService = SpringUtils.getBean(DatabaseAccessService.class);

        InstanceCreationData ret = new InstanceCreationData();

        // Settings templates, virtual networks and sublicenses

        for (InstanceSettingsTemplateDTO dto : istCRUDService.list(tenantId)) {
            // Templates whose id starts with "ist-snap" are left out of the offered choices; every
            // other template keeps its id and label.
            if (dto.id.startsWith("ist-snap")) continue;
            ret.instanceSettingsTemplates.add(new InstancesController.IdAndLabel(dto.id, dto.label));
        }

        // The positional parameter ?1 binds tenantId, so only this tenant's networks are listed,
        // each with its label, id and both HTTPS and HTTP strategies.
        for (VirtualNetwork vn : dbService.listResults(VirtualNetwork.class, "SELECT vn from virtualnetwork vn where vn.tenant.id=?1", tenantId)) {
            ret.virtualNetworks.add(new InstancesController.VirtualNetworkSummary(vn.getLabel(), vn.getId(), vn.getHttpsStrategy(), vn.getHttpStrategy()));
        }

        for (Sublicense sl : dbService.listResults(Sublicense.class, "SELECT sl from sublicense sl where sl.tenant.id=?1", tenantId)) {
            ret.sublicenses.add(new InstancesController.SublicenseSummary(sl.getLabel(), sl.getId()));
        }

        // Volume types

        CloudStaticData csd = FMApp.getCloudStaticData(settings.cloud);
        ret.dataVolumeTypes = csd.dataVolumeSettings.volumeTypes;
        ret.defaultDataVolumeType = csd.dataVolumeSettings.defaultVolumeType;
        ret.defaultDataVolumeSizeGB = csd.dataVolumeSettings.defaultVolumeSizeGB;
        ret.defaultDataVolumeSizeMaxGB = csd.dataVolumeSettings.defaultVolumeSizeMaxGB;
        // A zero default size is treated as unset and replaced per cloud, e.g. 0 on AWS becomes
        // 200 GB and 0 on Azure becomes 1000 GB; any other cloud keeps 0.
        if (ret.defaultDataVolumeSizeGB == 0) {
            switch (settings.cloud) {
            case AWS:
                ret.defaultDataVolumeSizeGB = DEFAULT_AWS_DATA_VOLUME_SIZE_GB;
                break;
            case AZURE:
                ret.defaultDataVolumeSizeGB = DEFAULT_AZURE_DATA_VOLUME_SIZE_GB;
                break;
            case GCP:
                ret.defaultDataVolumeSizeGB = DEFAULT_GCP_DATA_VOLUME_SIZE_GB;
                break;
            default:
                break;
            }
        }
        // Same fallback for the maximum, except that AZURE has no constant and keeps 0, like
        // clouds outside the three cases; e.g. 0 on GCP becomes 2000 GB.
        if (ret.defaultDataVolumeSizeMaxGB == 0) {
            switch (settings.cloud) {
                case AWS:
                    ret.defaultDataVolumeSizeMaxGB = DEFAULT_AWS_DATA_VOLUME_SIZE_MAX_GB;
                    break;
                case AZURE:
                    break;
                case GCP:
                    ret.defaultDataVolumeSizeMaxGB = DEFAULT_GCP_DATA_VOLUME_SIZE_MAX_GB;
                    break;
                default:
                    break;
            }
        }


        // Instance types

        for (CloudStaticData.CloudInstanceType ii : csd.instanceTypesSettings.cloudInstanceTypes) {
            // Each instance type is reduced to an id and label pair; the default type is copied as
            // given and is not checked against this list.
            ret.cloudInstanceTypes.add(new InstancesController.IdAndLabel(ii.id, ii.label));
        }
        ret.defaultCloudInstanceType = csd.instanceTypesSettings.defaultCloudInstanceType;

        // Images

        for (InstanceImagesSettings.InstanceImage ii : FMApp.getInstanceImagesSettings(settings.cloud).images) {
            // Images are reduced the same way, and defaultImageId is taken from the same image
            // settings.
            ret.dssImages.add(new InstancesController.IdAndLabel(ii.id, ii.label));
        }
        ret.defaultImageId = FMApp.getInstanceImagesSettings(settings.cloud).defaultImageId;

        return ret;
    }
}
