/*
 * Implements the Azure side of FM's cloud instance operations: data disks and their snapshots, the
 * VM with its network interface and optional public IP, managed identities and DNS A records. A
 * logical instance needs its physical data volume first, through createInitialPhysicalDataVolume
 * or createPhysicalDataVolumeFromSnapshot, because createPhysicalInstance looks that disk up and
 * attaches it to the new VM. Azure clients come per tenant from AzureClientService, except the
 * FM-managed DNS zone client. Created resources go into the network's dedicated resource group
 * when one is set, else into the network's own group. Status, start, stop, reboot, identity
 * switching and termination all fetch the VM again by the Azure id stored on the physical
 * instance.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.cloud.CloudInstanceServiceInterface;
import com.daltetra.fm.cloud.CloudInstanceServiceUtils;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.cloud.VolumeNotFoundException;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.PublicPhysicalInstanceStatus;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.utils.DnsUtils;
import com.microsoft.azure.CloudException;
import com.microsoft.azure.management.compute.Disk;
import com.microsoft.azure.management.compute.DiskSkuTypes;
import com.microsoft.azure.management.compute.DiskStorageAccountTypes;
import com.microsoft.azure.management.compute.Disks;
import com.microsoft.azure.management.compute.Encryption;
import com.microsoft.azure.management.compute.EncryptionType;
import com.microsoft.azure.management.compute.ImageReference;
import com.microsoft.azure.management.compute.PowerState;
import com.microsoft.azure.management.compute.Snapshot;
import com.microsoft.azure.management.compute.Snapshots;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.compute.VirtualMachineDataDisk;
import com.microsoft.azure.management.compute.VirtualMachineSizeTypes;
import com.microsoft.azure.management.compute.VirtualMachines;
import com.microsoft.azure.management.compute.implementation.DiskInner;
import com.microsoft.azure.management.dns.DnsZone;
import com.microsoft.azure.management.dns.ZoneType;
import com.microsoft.azure.management.msi.Identity;
import com.microsoft.azure.management.network.Network;
import com.microsoft.azure.management.network.NetworkInterface;
import com.microsoft.azure.management.network.NicIPConfiguration;
import com.microsoft.azure.management.network.PublicIPAddress;
import com.microsoft.azure.management.resources.fluentcore.arm.ResourceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring-injected service; every Azure call goes through clientService, and database rows go
 * through dbService or a transaction handed in by the caller.
 */
public class AzureCloudInstanceService implements CloudInstanceServiceInterface {

    @Autowired
    private AzureClientService clientService;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private InstancesCRUDService instancesService;

    @Autowired
    private InstancesEventLogService eventsLogService;

    @Autowired
    private AzureImageCacheService imageCacheService;

    /**
     * Root user name given to every VM, whatever the image type; the template's SSH key is
     * installed for this user.
     */
    private static final String vmUserName = "centos";

    /**
     * Azure-only settings added to the common FM info that generateUserData turns into the VM
     * custom data read at boot.
     */
    static class AzureInstanceUserDataFMInfo extends CloudInstanceServiceUtils.BaseInstanceUserDataFMInfo {

        /**
         * Key vault secret coordinates of a custom certificate, copied from the logical instance
         * only under the CUSTOM_CERTIFICATE strategy.
         */
        String azureSSLCertificateSecretName;
        String azureSSLCertificateSecretVersion;
        String azureKeyvaultURL;

        /**
         * Certificate name, version and content type for the same custom-certificate case; they
         * stay null for the other HTTPS strategies.
         */
        String azureSSLCertificateName;
        String azureSSLCertificateVersion;
        InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;

        /**
         * Client id of a user-assigned identity, set only for custom certificates and passed as
         * is.
         */
        String azureUserAssignedManagedServiceClientId;

        /**
         * Copied from the instance template for every HTTPS strategy.
         */
        boolean restrictAzureMetadataServerAccess;

        /**
         * Identity the VM should hold once startup is over;
         * configurePhysicalInstanceAfterStartupPhase attaches the same identity on the Azure side.
         */
        String runtimeManagedIdentity;
    }

    /**
     * Builds the boot-time info for the VM: fills the shared fields, then adds certificate data
     * according to the network's HTTPS strategy. dnsZone may be null (getDNSZone returns null
     * without a DNS strategy), and it is only dereferenced inside the two DNS cases below.
     */
    private AzureInstanceUserDataFMInfo generateFMInfo(FMSettings settings, DnsZone dnsZone, LogicalInstance li) {
        AzureInstanceUserDataFMInfo fmInfo = new AzureInstanceUserDataFMInfo();

        CloudInstanceServiceUtils.fillFMInfo(fmInfo, settings, li);

        // LETSENCRYPT and SELF_SIGNED need host names for the certificate; CUSTOM_CERTIFICATE
        // ships key material references instead. HTTPS strategies not listed here add nothing, and
        // AWS_ACM_PCA throws.
        switch (li.getVirtualNetwork().getHttpsStrategy()) {
        case LETSENCRYPT:
        case SELF_SIGNED:
            // With no matching DNS strategy no zone-derived name is added, and only the additional
            // names below, if any, end up in the certificate list.
            switch (li.getVirtualNetwork().getDnsStrategy()) {

            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), dnsZone.name()));
                break;

            case FM_MANAGED_CLOUD_DNS_SERVICE:
                // Tenant subzone label: dashes removed and lowercased, so a tenant id "Ab-12-cd"
                // gives "ab12cd". The same derivation is used for the record at creation, for the
                // status DNS name and for removal at termination, so all four must stay identical.
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                fmInfo.domainNamesForCertificate.add(DnsUtils.safeDnsName(li.getLabel(), subzone, dnsZone.name()));
                break;
            }
            // Extra names are stored as a JSON string list and appended after the zone-derived
            // name, keeping that one first.
            if (StringUtils.isNotBlank(li.getAdditionalDomainNamesForCertificate())) {
                fmInfo.domainNamesForCertificate.addAll(
                        JSON.parse(li.getAdditionalDomainNamesForCertificate(), JSON.StringList.class));
            }
            // Boolean.parseBoolean yields false when the variable is unset or holds anything but
            // "true" (any case), so the staging certificate endpoint is opt-in.
            fmInfo.certbotStaging = Boolean.parseBoolean(System.getenv("DKU_FMMAIN_CERTBOT_STAGING"));
            fmInfo.contactMail = li.getVirtualNetwork().getContactMail();
            break;
        case CUSTOM_CERTIFICATE:
            fmInfo.sslCertificatePEM = li.getSslCertificatePEM();

            fmInfo.azureSSLCertificateSecretName = li.getAzureSSLCertificateSecretName();
            fmInfo.azureSSLCertificateSecretVersion = li.getAzureSSLCertificateSecretVersion();
            fmInfo.azureKeyvaultURL = li.getAzureKeyvaultUrl();
            fmInfo.sslCertificateKeyStorageMode =  li.getSSLCertificateKeyStorageMode();

            fmInfo.azureSSLCertificateName =  li.getAzureSSLCertificateName();
            fmInfo.azureSSLCertificateVersion =  li.getAzureSSLCertificateVersion();
            fmInfo.azureSSLCertificateContentType =  li.getAzureSSLCertificateContentType();

            fmInfo.azureUserAssignedManagedServiceClientId = li.getAzureUserAssignedManagedServiceClientId();
            break;
        case AWS_ACM_PCA:
            throw new NotImplementedException();
        }

        // These two settings are filled for every HTTPS strategy that does not throw above.
        fmInfo.restrictAzureMetadataServerAccess = li.getInstanceSettingsTemplate().isRestrictAzureMetadataServerAccess();
        fmInfo.runtimeManagedIdentity = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        return fmInfo;
    }

    /**
     * Creates an empty managed data disk in Azure, then records it. The disk exists in Azure
     * before anything is persisted, and nothing is committed here: the caller owns rwt and decides
     * whether the rows stick.
     */
    @Override
    public PhysicalDataVolume createInitialPhysicalDataVolume(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(li.getVirtualNetwork());
        logger.infoV("Creating initial physical data volume in %s resource group", resourceGroupForCreatedResources);

        // The disk SKU is derived from the stored volume type string;
        // DiskStorageAccountTypes.fromString accepts the Azure storage account type names. Size
        // comes from the logical instance in GB.
        Disk dataDisk = clientService.getDSSDisksClient(li.getTenant())
                .define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
                .withRegion(settings.azureSettings.regionId)
                .withExistingResourceGroup(resourceGroupForCreatedResources)
                .withData()
                .withSizeInGB(li.getDataVolumeSizeGB())
                .withSku(DiskSkuTypes.fromStorageAccountType(DiskStorageAccountTypes.fromString(li.getDataVolumeType())))
                .withTags(AzureUtils.getTagsForResource(li, "Datadir for " + li.getLabel() + " (DSS managed by FM)"))
                .create();

        // The creation state snapshot also records the resolved image reference for the configured
        // region, so the image in force at disk creation is kept with the volume.
        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);
        pics.setAzureImageId(FMApp.getInstanceImagesSettings(FMSettings.Cloud.AZURE).get(li.getImageId())
                .getAzureImageReferenceForRegion(settings.azureSettings.regionId).reference);

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        // Ids are a prefix plus 8 random characters from SecretKeyGenerator, for example "pdv-"
        // followed by eight characters.
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        pdv.setAzureDiskId(dataDisk.id());
        pdv.setCreationState(pics);

        // The state is persisted before the volume that refers to it; both are only flushed when
        // the caller commits rwt.
        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    /**
     * Returns the stored name when not blank; otherwise builds one from the label with every
     * character outside letters, digits and dash removed. Example: label "My DSS_1" and type "vm"
     * give "dss-MyDSS1-vm-" plus 8 random characters. The generated name is not written back, so
     * two calls with a blank stored name give two different names.
     */
    private String getResourceName(String resourceName, LogicalInstance li, String resourceType) {
        return StringUtils.isBlank(resourceName) ?
                "dss-"
                        + li.getLabel().replaceAll("[^a-zA-Z0-9\\-]", "")
                        + "-" + resourceType + "-" + SecretKeyGenerator.generate(8)
                : resourceName;
    }

    /**
     * A blank dedicated group (null, empty or whitespace) falls back to the network's own resource
     * group.
     */
    private String getResourceGroupForCreatedResources(VirtualNetwork vn) {
        return StringUtils.defaultIfBlank(vn.getAzureRgNameForCreatedResources(), vn.getAzureRgName());
    }

    /**
     * Replaces the instance's data disk with a new one built from an FM snapshot, in the caller's
     * transaction like createInitialPhysicalDataVolume. The snapshot row must exist, else
     * IllegalStateException is thrown before any Azure call.
     */
    @Override
    public PhysicalDataVolume createPhysicalDataVolumeFromSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, String snapshotId) {
        DataVolumeSnapshot dvs = dbService.getThreadEM().find(DataVolumeSnapshot.class, snapshotId);
        if (dvs == null) {
            throw new IllegalStateException("Snapshot cannot be found: " + snapshotId);
        }

        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(li.getVirtualNetwork());
        logger.infoV("Creating physical data volume in %s resource group", resourceGroupForCreatedResources);

        Disks disks = clientService.getDSSDisksClient(li.getTenant());

        // The old disk is looked up only when a fixed disk name is stored on the logical instance;
        // with a generated name there is nothing to find by name.
        Disk previous = li.getAzureDataVolumeName() != null ?
                disks.getByResourceGroup(resourceGroupForCreatedResources, li.getAzureDataVolumeName()) :
                null;

        // Deleting the old disk first lets the new one be defined under the same fixed name in the
        // same resource group.
        if (previous != null) {
            disks.deleteById(previous.id());
        }

        // The disk is created as a Linux disk copied from the Azure snapshot id stored on the FM
        // snapshot, resized to the current configured size, and tagged with the FM snapshot id it
        // came from.
        Disk dataDisk = disks
                .define(getResourceName(li.getAzureDataVolumeName(), li, "data-disk"))
                .withRegion(FMApp.getFMSettingsUnsafe().azureSettings.regionId)
                .withExistingResourceGroup(resourceGroupForCreatedResources)
                .withLinuxFromSnapshot(dvs.getAzureSnapshotId())
                .withSizeInGB(li.getDataVolumeSizeGB())
                .withTags(AzureUtils.getTagsForResource(li, "Datadir for " + li.getLabel() + " (DSS managed by FM)",
                        new CloudTagList()
                                .with("fm:restoredFromFMSnapshotId", dvs.getId())))
                .create();

        PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);

        PhysicalDataVolume pdv = new PhysicalDataVolume();
        pdv.setId("pdv-" + SecretKeyGenerator.generate(8));
        pdv.setLogicalInstance(li);
        pdv.setAzureDiskId(dataDisk.id());
        pdv.setCreationState(pics);

        rwt.getThreadEM().persist(pics);
        rwt.getThreadEM().persist(pdv);

        return pdv;
    }

    /**
     * Takes an Azure snapshot of the instance's current data disk and returns an unsaved
     * DataVolumeSnapshot; persisting it is left to the caller. IllegalStateException is thrown
     * when the instance has no physical data volume.
     */
    @Override
    public DataVolumeSnapshot createPhysicalDataVolumeSnapshot(LogicalInstance li, final String snapshotType, String description) {
        PhysicalDataVolume pdv = dbService.getSingleResult(PhysicalDataVolume.class, "SELECT pdv from physicaldatavolume pdv WHERE pdv.logicalInstance=?1", li);
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: " + li.getId());
        }

        // The same timestamp is used in the Azure snapshot name and as the stored creation date.
        long now = System.currentTimeMillis();
        // Only spaces become dashes before lowercasing; other characters pass through. Example:
        // "Before Upgrade" gives "before-upgrade", so instance "li-x" yields
        // "fm-snap-li-x-before-upgrade-" followed by the file-friendly local time of now.
        String azureValidDescription = description.replaceAll(" ", "-").toLowerCase();
        String snapshotId = String.format("fm-snap-%s-%s-%s", li.getId(), azureValidDescription, DKUDateUtils.isoFormatFileFriendlyLocal(now));

        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(li.getVirtualNetwork());
        // Incremental snapshots are on unless the dku.fm.azure.incrementalSnapshot property is set
        // to something other than "true".
        boolean enableIncrementalSnapshot = Boolean.parseBoolean(DKUApp.getProperty("dku.fm.azure.incrementalSnapshot","true"));

        logger.info("Create physical data volume " + (enableIncrementalSnapshot?"incremental":"full") + " snapshot: " + snapshotId +" in " + resourceGroupForCreatedResources + " resource group");

        Snapshot diskSnapshot;
        // The raw description, not the name-safe form, goes into the fm:reasonForSnapshot tag.
        try {
            diskSnapshot = clientService.getDSSSnapshotsClient(li.getTenant())
                    .define(snapshotId)
                    .withRegion(FMApp.getFMSettingsUnsafe().azureSettings.regionId)
                    .withExistingResourceGroup(resourceGroupForCreatedResources)
                    .withDataFromDisk(pdv.getAzureDiskId())
                    .withIncremental(enableIncrementalSnapshot)
                    .withTags(AzureUtils.getTagsForResource(li, "Snapshot of " + li.getLabel() + " (DSS managed by FM)",
                            new CloudTagList()
                                    .with("fm:snapshotType", snapshotType)
                                    .with("fm:reasonForSnapshot", description)))
                    .create();
        } catch (CloudException e) {
            // Every CloudException from the create call is reported as VolumeNotFoundException
            // carrying the disk id, with the Azure error kept as the cause.
            throw new VolumeNotFoundException(pdv.getAzureDiskId(), e);
        }

        // Snapshot rows get 12 random characters after "dvs-", unlike the 8 used for data volumes.
        DataVolumeSnapshot dvs = new DataVolumeSnapshot();
        dvs.setId("dvs-" + SecretKeyGenerator.generate(12));
        dvs.setLogicalInstance(li);
        dvs.setAzureSnapshotId(diskSnapshot.id());
        dvs.setCreationDate(now);
        dvs.setSnapshotType(snapshotType);
        dvs.setDescription(description);

        return dvs;
    }

    /**
     * Deletes only the Azure snapshot by its stored id; removing the database row is up to the
     * caller.
     */
    @Override
    public void deletePhysicalDataVolumeSnapshot(DataVolumeSnapshot dataVolumeSnapshot, LogicalInstance logicalInstance) {
        Snapshots snapshotsClient = clientService.getDSSSnapshotsClient(logicalInstance.getTenant());
        snapshotsClient.deleteById(dataVolumeSnapshot.getAzureSnapshotId());
    }

    /**
     * Deletes only the Azure disk; the database row is left to the caller. The VM's OS disk is
     * removed separately in terminatePhysicalInstance.
     */
    @Override
    public void deletePhysicalDataVolume(PhysicalDataVolume physicalDataVolume, LogicalInstance logicalInstance) {
        Disks disksClient = clientService.getDSSDisksClient(logicalInstance.getTenant());
        disksClient.deleteById(physicalDataVolume.getAzureDiskId());
    }

    /**
     * Creates the Azure VM for a logical instance in fixed order: check preconditions, record the
     * physical instance row, create the NIC and optional public IP, create the VM with the data
     * disk attached, optionally encrypt disks, store the VM id, then write the DNS record. Returns
     * the new "pi-" id.
     */
    @Override
    public String createPhysicalInstance(LogicalInstance li) throws MessagingException, IOException, InterruptedException {
        PhysicalDataVolume pdv = dbService.getSingleResult(PhysicalDataVolume.class, "SELECT pdv from physicaldatavolume pdv WHERE pdv.logicalInstance=?1", li);
        if (pdv == null) {
            throw new IllegalStateException("No PDV for instance: " + li.getId());
        }

        // Loads the lazily fetched tenant while the entity is still attached, since the tenant's
        // clients are used throughout the method.
        Hibernate.initialize(li.getTenant());
        Tenant tenant = li.getTenant();
        assert (tenant != null);

        FMSettings settings = FMApp.getFMSettingsUnsafe();
        // Resolved before any creation so that both the custom data and the DNS record at the end
        // use the same zone.
        DnsZone dnsZone = getDNSZone(li, settings);

        // Checked before the physical instance row is written, so a template without a key leaves
        // no row and no cloud resource behind.
        String azureSshKey = li.getInstanceSettingsTemplate().getAzureSshKey();
        if (StringUtils.isBlank(azureSshKey)) {
            throw new ApplicativeException("Missing SSH key", "An SSH key must be set in instance template: " + li.getInstanceSettingsTemplate().getLabel());
        }
        String physicalInstanceId = "pi-" + SecretKeyGenerator.generate(12);
        logger.info("Creating the physical instance: " + physicalInstanceId);

        // The row is committed in its own transaction before any Azure resource is created; the VM
        // id is added later in a second transaction.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstanceCreationState pics = instancesService.createStateSnapshot(rwt, li);

            PhysicalInstance pi = new PhysicalInstance();
            pi.setId(physicalInstanceId);
            pi.setLogicalInstance(li);
            pi.setCreationState(pics);

            rwt.getThreadEM().persist(pics);
            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        VirtualNetwork vn = li.getVirtualNetwork();
        String resourceGroupForCreatedResources = getResourceGroupForCreatedResources(vn);
        logger.info("Created the physical instance: " + physicalInstanceId + " in " + resourceGroupForCreatedResources + " resource group");

        // The event is sent asynchronously and does not delay creation.
        eventsLogService.addEventASync_NT(li, null, "pi-creation-started", JF
                .obj()
                .with("physicalInstanceId", physicalInstanceId)
                .with("cloudInstanceType", li.getCloudInstanceType())
                .with("imageId", li.getImageId()));

        // Add Nw Interface Card
        NetworkInterface.DefinitionStages.WithPrimaryPrivateIP withPrimaryPrivateIP = clientService.getDSSNetworkInterfacesClient(tenant).define(getResourceName(li.getAzureNicName(), li, "nic"))
                .withRegion(settings.azureSettings.regionId)
                .withExistingResourceGroup(resourceGroupForCreatedResources)
                .withExistingPrimaryNetwork(clientService.getDSSNetworksClient(tenant).getById(vn.getAzureVnId()))
                .withSubnet(vn.getAzureSubnet());

        NetworkInterface.DefinitionStages.WithCreate withCreateNic;
        // A stored private IP makes the NIC address static; otherwise Azure picks one dynamically
        // from the subnet.
        if (StringUtils.isNotBlank(li.getAzurePrivateIP())) {
            withCreateNic = withPrimaryPrivateIP
                    .withPrimaryPrivateIPAddressStatic(li.getAzurePrivateIP());
        } else {
            withCreateNic = withPrimaryPrivateIP
                    .withPrimaryPrivateIPAddressDynamic();
        }

        logger.info("Assign existing Public IP: " + li.isAzureAssignPublicIP());

        // Public IP precedence, also used by getPublicIPToAssignDNSTo: an existing address chosen
        // on the logical instance first, else a new one when the network asks for public IPs, else
        // none.
        if (li.isAzureAssignPublicIP()) {
            PublicIPAddress publicIPAddress = clientService.getDSSPublicIPAddressesClient(tenant).getById(li.getAzurePublicIPId());
            withCreateNic = withCreateNic.withExistingPrimaryPublicIPAddress(publicIPAddress);
        } else if (li.getVirtualNetwork().isAzureAssignPublicIP()) {
            // The new public IP's DNS leaf label equals its resource name, so a generated name
            // also gives a generated label.
            String publicIPName = getResourceName(li.getAzurePublicIPName(), li, "publicIP");
            PublicIPAddress.DefinitionStages.WithCreate publicIP = clientService.getDSSPublicIPAddressesClient(tenant)
                    .define(publicIPName)
                    .withRegion(settings.azureSettings.regionId)
                    .withExistingResourceGroup(resourceGroupForCreatedResources)
                    // create a public DNS name
                    .withLeafDomainLabel(publicIPName);
            withCreateNic = withCreateNic.withNewPrimaryPublicIPAddress(publicIP);
        }

        // The NIC is created on its own before the VM definition, which then takes it as an
        // existing primary interface.
        NetworkInterface networkInterface = withCreateNic.create();

        // the VM definition
        VirtualMachine.DefinitionStages.WithOS withOS = clientService.getDSSVirtualMachinesClient(tenant)
                .define(getResourceName(li.getAzureInstanceName(), li, "vm"))
                .withRegion(settings.azureSettings.regionId)
                .withExistingResourceGroup(resourceGroupForCreatedResources)
                .withExistingPrimaryNetworkInterface(networkInterface);

        VirtualMachine.DefinitionStages.WithCreate withCreateVM;

        // The data disk created earlier is fetched by its stored id and attached to the VM at
        // creation.
        Disk dataDisk = clientService.getDSSDisksClient(li.getTenant()).getById(pdv.getAzureDiskId());
        // Image choice follows the type of the region-specific reference: a URN is split into an
        // image reference, a RESOURCE_ID is used directly as a custom image, and a VHD is first
        // turned into a managed image by the cache service; any other type throws.
        InstanceImagesSettings.AzureInstanceImageReference azureImageReferenceForRegion = FMApp.getInstanceImagesSettings(FMSettings.Cloud.AZURE).get(li.getImageId()).getAzureImageReferenceForRegion(settings.azureSettings.regionId);
        if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.URN) {
            ImageReference imageReference = toAzureImageReference(azureImageReferenceForRegion);
            withCreateVM = withOS
                    .withSpecificLinuxImageVersion(imageReference)
                    .withRootUsername(vmUserName)
                    .withSsh(azureSshKey)
                    .withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, dnsZone, li)))
                    .withExistingDataDisk(dataDisk);
        } else if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.RESOURCE_ID) {
                withCreateVM = withOS
                    .withLinuxCustomImage(azureImageReferenceForRegion.reference)
                    .withRootUsername(vmUserName)
                    .withSsh(azureSshKey)
                    .withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, dnsZone,  li)))
                    .withExistingDataDisk(dataDisk);
        } else if (azureImageReferenceForRegion.type == InstanceImagesSettings.AzureImageType.VHD) {
            // The cache service returns the resource id of a managed image made from the VHD, so
            // the VM is then built the same way as for RESOURCE_ID.
            String azureManagedImageResourceId = imageCacheService.cacheAndGetVirtualMachineCustomImage(settings, azureImageReferenceForRegion);
            withCreateVM = withOS
                    .withLinuxCustomImage(azureManagedImageResourceId)
                    .withRootUsername(vmUserName)
                    .withSsh(azureSshKey)
                    .withCustomData(CloudInstanceServiceUtils.generateUserData(generateFMInfo(settings, dnsZone, li)))
                    .withExistingDataDisk(dataDisk);
        } else {
            throw new UnsupportedOperationException("VM creation is supported only with URN or with a image resource id");
        }
        // A blank stored OS disk name gives a generated "os-disk" name.
        withCreateVM.withOSDiskName(getResourceName(li.getAzureOSVolumeName(), li,"os-disk"));

        // The startup identity wins over the runtime one at creation; once startup completes,
        // configurePhysicalInstanceAfterStartupPhase detaches the startup identity and attaches
        // the runtime one.
        String managedIdentity = null;
        if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getStartupManagedIdentity())) {
            managedIdentity = li.getInstanceSettingsTemplate().getStartupManagedIdentity();
        } else if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getRuntimeManagedIdentity())) {
            managedIdentity = li.getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        }
        if (StringUtils.isNotBlank(managedIdentity)) {
            withCreateVM = withCreateVM.withExistingUserAssignedManagedServiceIdentity(
                    clientService.getDSSIdentitiesClient(tenant).getById(managedIdentity));
        }

        // An identity set on the logical instance itself is attached in addition to the template
        // identity above.
        if (StringUtils.isNotBlank(li.getAzureUserAssignedManagedServiceIdentity())) {
            withCreateVM = withCreateVM.withExistingUserAssignedManagedServiceIdentity(
                    clientService.getDSSIdentitiesClient(tenant).getById(li.getAzureUserAssignedManagedServiceIdentity()));
        }

        // The VM size string is taken as is from the instance's cloud type, and the tags carry the
        // FM physical instance id.
        VirtualMachine virtualMachine = withCreateVM
                .withSize(VirtualMachineSizeTypes.fromString(li.getCloudInstanceType()))
                .withTags(AzureUtils.getTagsForResource(li, li.getLabel() + " (DSS managed by FM)",
                        new CloudTagList()
                                .with("fm:physicalInstanceId", physicalInstanceId)))
                .create();

        // Customer-key encryption needs both the flag and a disk encryption set id. The VM is
        // deallocated before the disk updates and started again after them, so it ends running
        // either way.
        if (li.getEncryptDataVolume() && StringUtils.isNotBlank(li.getDataVolumeEncryptionKey())) {
            virtualMachine.deallocate();
            Disk.Update update = dataDisk.update();
            Encryption encryption = new Encryption()
                    .withDiskEncryptionSetId(li.getDataVolumeEncryptionKey())
                    .withType(EncryptionType.ENCRYPTION_AT_REST_WITH_CUSTOMER_KEY);
            ((DiskInner) dataDisk.inner()).withEncryption(encryption);
            update.apply();
            // The root disk reuses the data volume's encryption set id; it is only handled inside
            // the data-volume branch, so root encryption alone has no effect here.
            if (li.getEncryptRootVolume()) {
                Disk rootDisk = clientService.getDSSDisksClient(li.getTenant()).getById(virtualMachine.osDiskId());
                Disk.Update update1 = rootDisk.update();
                Encryption encryption1 = new Encryption()
                        .withDiskEncryptionSetId(li.getDataVolumeEncryptionKey())
                        .withType(EncryptionType.ENCRYPTION_AT_REST_WITH_CUSTOMER_KEY);
                ((DiskInner) rootDisk.inner()).withEncryption(encryption1);
                update1.apply();
            }
            virtualMachine.start();
        }

        // Two events share the VM id; the volume was attached by the VM creation itself.
        String azureVMInstanceId = virtualMachine.id();
        eventsLogService.addEventASync_NT(li, null, "pi-creation-vm-started", JF
                .obj()
                .with("physicalInstanceId", physicalInstanceId)
                .with("azureVMInstanceId", azureVMInstanceId));
        eventsLogService.addEventASync_NT(li, null, "pi-volume-attached", JF
                .obj()
                .with("physicalInstanceId", physicalInstanceId)
                .with("azureVMInstanceId", azureVMInstanceId));

        logger.info("Updating physical instance: " + physicalInstanceId + " with VM instance id: " + azureVMInstanceId);
        // Reloads the row committed earlier and stores the Azure VM id, which every later
        // operation uses to find the VM.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            PhysicalInstance pi = dbService.getThreadEM().find(PhysicalInstance.class, physicalInstanceId);

            pi.setAzureVMInstanceId(azureVMInstanceId);

            rwt.getThreadEM().persist(pi);
            rwt.commit();
        }

        logger.info("DNS strategy: " + li.getVirtualNetwork().getDnsStrategy());
        // With a DNS strategy not listed here no record is written.
        switch (li.getVirtualNetwork().getDnsStrategy()) {
            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                // A private zone gets the VM's private IP; a public zone gets the public IP chosen
                // by the same precedence as at NIC creation, and getPublicIPToAssignDNSTo throws
                // when there is none.
                if (dnsZone.accessType() == ZoneType.PRIVATE) {
                    // Set a private dns record to the private ip
                    String zoneId = li.getVirtualNetwork().getAzureDnsZoneId();
                    setRoute53Record(dnsZone, zoneId, DnsUtils.relativeSafeDnsName(li.getLabel()), virtualMachine.getPrimaryNetworkInterface().primaryPrivateIP());
                } else {
                    String zoneId = li.getVirtualNetwork().getAzureDnsZoneId();
                    String targetPublicIP = getPublicIPToAssignDNSTo(li, virtualMachine);
                    setRoute53Record(dnsZone, zoneId, DnsUtils.relativeSafeDnsName(li.getLabel()), targetPublicIP);
                }
                break;
            case FM_MANAGED_CLOUD_DNS_SERVICE:
                // zoneId is only used in the log line inside setRoute53Record; the record is
                // written through the dnsZone object, under the tenant subzone.
                String zoneId = li.getTenant().getAwsRoute53ManagedZoneId();
                String targetPublicIP = getPublicIPToAssignDNSTo(li, virtualMachine);
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                setRoute53Record(dnsZone, zoneId, DnsUtils.relativeSafeDnsName(li.getLabel(), subzone), targetPublicIP);
                break;
        }
        return physicalInstanceId;
    }

    /**
     * Returns the zone for the network's DNS strategy: a network-specific zone read with the
     * tenant's client, or the FM-wide zone from settings read with FM's own client. Returns null
     * when the instance or its network is null or for any other strategy.
     */
    private DnsZone getDNSZone(LogicalInstance li, FMSettings settings) {
        DnsZone dnsZone = null;
        if (li != null && li.getVirtualNetwork() != null) {
            switch (li.getVirtualNetwork().getDnsStrategy()) {

                case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                    dnsZone = clientService.getDSSDnsZonesClient(li.getTenant()).getById(li.getVirtualNetwork().getAzureDnsZoneId());
                    break;

                case FM_MANAGED_CLOUD_DNS_SERVICE:
                    dnsZone = clientService.getFMDnsZonesClient().getById(settings.azureSettings.dnsZoneId);
                    break;

                default:
                    return null;
            }
        }
        return dnsZone;
    }

    @Override
    public boolean growPhysicalDataVolume(LogicalInstance li, double growthFactor) {
        return false;
    }

    /**
     * Mirrors the public IP precedence of createPhysicalInstance: the existing address chosen on
     * the instance, else the VM's primary public IP created with the NIC, else
     * IllegalArgumentException.
     */
    private String getPublicIPToAssignDNSTo(LogicalInstance li, VirtualMachine virtualMachine) {
        if (li.isAzureAssignPublicIP()) {
            return clientService.getDSSPublicIPAddressesClient(li.getTenant()).getById(li.getAzurePublicIPId()).ipAddress();
        } else if (li.getVirtualNetwork().isAzureAssignPublicIP()) {
            return virtualMachine.getPrimaryPublicIPAddress().ipAddress();
        } else {
            throw new IllegalArgumentException("cannot assign DNS on public IP, none found");
        }
    }

    /**
     * Adds an A record set with a 60-second TTL to the given zone and applies it at once; zoneId
     * is used only for logging.
     */
    private void setRoute53Record(DnsZone dnsZone, String zoneId, String instanceRecord, String ipAddress) {
        logger.infoV("Writing dns record zone=%s record=%s ip=%s", zoneId, instanceRecord, ipAddress);
        dnsZone.update()
                .defineARecordSet(instanceRecord)
                .withIPv4Address(ipAddress)
                .withTimeToLive(60)
                .attach()
                .apply();
    }

    /**
     * Deletes the VM, then its DNS record, NIC, OS disk and, when FM created it, its public IP.
     * The data disk is left in place for deletePhysicalDataVolume.
     */
    @Override
    public void terminatePhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        // These ids are read before the VM is deleted, since afterwards they can no longer be read
        // from it.
        String primaryNetworkInterfaceId = virtualMachine.primaryNetworkInterfaceId();
        String osDiskId = virtualMachine.osDiskId();
        String primaryPublicIPAddressId = virtualMachine.getPrimaryPublicIPAddressId();

        logger.infoV("Requesting termination of instance li=%s pi=%s azurevm=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());

        // The VM goes first because its NIC and OS disk stay attached while it exists and cannot
        // be deleted before.
        clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).deleteById(pi.getAzureVMInstanceId());

        // The record name is computed the same way as at creation, so a label or tenant id changed
        // since then would point at a different name.
        if (pi.getLogicalInstance().getVirtualNetwork().getDnsStrategy() != VirtualNetwork.DNSStrategy.NONE) {
            DnsZone dnsZone = getDNSZone(pi.getLogicalInstance(), FMApp.getFMSettingsUnsafe());
            if (dnsZone != null) {
                String instanceRecord = DnsUtils.relativeSafeDnsName(pi.getLogicalInstance().getLabel());
                if (pi.getLogicalInstance().getVirtualNetwork().getDnsStrategy() == VirtualNetwork.DNSStrategy.FM_MANAGED_CLOUD_DNS_SERVICE) {
                    String subzone = pi.getLogicalInstance().getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                    instanceRecord = DnsUtils.relativeSafeDnsName(pi.getLogicalInstance().getLabel(), subzone);
                }
                DnsZone.Update update = dnsZone.update();
                // Removes the record named as at creation, under the tenant subzone for the FM-managed zone.
                update.withoutARecordSet(instanceRecord);
                update.apply();
            }
        }

        logger.infoV("Termination of instance li=%s pi=%s azurevm=%s completed", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());

        logger.infoV("Requesting removal of vm instance primary network interface li=%s pi=%s interface=%s", pi.getId(), pi.getLogicalInstance().getId(), primaryNetworkInterfaceId);
        clientService.getDSSNetworkInterfacesClient(pi.getLogicalInstance().getTenant()).deleteById(primaryNetworkInterfaceId);

        logger.infoV("Requesting removal of vm instance disk li=%s pi=%s instance disk=%s", pi.getId(), pi.getLogicalInstance().getId(), osDiskId);
        clientService.getDSSDisksClient(pi.getLogicalInstance().getTenant()).deleteById(osDiskId);

        // A public IP chosen on the logical instance is kept because it existed before the
        // instance; only an address created with the NIC is deleted.
        if (StringUtils.isNotEmpty(primaryPublicIPAddressId) && !pi.getLogicalInstance().isAzureAssignPublicIP()) {
            logger.infoV("Requesting removal of vm primary public IP Address li=%s pi=%s address=%s", pi.getId(), pi.getLogicalInstance().getId(), primaryPublicIPAddressId);
            clientService.getDSSPublicIPAddressesClient(pi.getLogicalInstance().getTenant()).deleteById(primaryPublicIPAddressId);
        }
    }

    @Override
    public void startPhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        logger.infoV("Requesting start of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        virtualMachine.start();
        logger.infoV("Instance started li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
    }

    /**
     * Stopping deallocates the VM rather than only powering it off.
     */
    @Override
    public void stopPhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        logger.infoV("Requesting deallocate of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        virtualMachine.deallocate();
        logger.infoV("Instance deallocate done li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
    }

    @Override
    public void rebootPhysicalInstance(PhysicalInstance pi) {
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        logger.infoV("Requesting restart of instance li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
        virtualMachine.restart();
        logger.infoV("Instance restarted li=%s pi=%s azure=%s", pi.getId(), pi.getLogicalInstance().getId(), pi.getAzureVMInstanceId());
    }

    /**
     * Called after the instance finishes startup: detaches the startup identity when it is present
     * and either no runtime identity is set or a runtime one will take over, then attaches the
     * runtime identity if one is set. Azure is only called when something changed.
     */
    @Override
    public void configurePhysicalInstanceAfterStartupPhase(PhysicalInstance pi) {
        // Switch managed identity once the instance has started
        logger.info("Instance has finished startup, switching the managed identity if needed");
        String runtimeManagedIdentity = pi.getLogicalInstance().getInstanceSettingsTemplate().getRuntimeManagedIdentity();
        VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
        // The ids currently attached in Azure; with none attached the detaching step is skipped.
        Set<String> userAssignedManagedServiceIdentityIds = virtualMachine.userAssignedManagedServiceIdentityIds();
        VirtualMachine.Update update = virtualMachine.update();

        boolean needUpdate = false;
        if (!userAssignedManagedServiceIdentityIds.isEmpty()) {
            boolean disassociate = false;

            // no identity anymore
            if (StringUtils.isBlank(runtimeManagedIdentity)) {
                logger.info("Instance has no runtime user managed identity profile, disassociating");
                disassociate = true;
            }

            // find returns the id as Azure spells it, so detaching uses the attached id even when
            // its case differs from the template's value.
            String startupIdentityFound = find(userAssignedManagedServiceIdentityIds, pi.getLogicalInstance().getInstanceSettingsTemplate().getStartupManagedIdentity());

            // startup different from runtime
            if (StringUtils.isNotBlank(runtimeManagedIdentity) && startupIdentityFound != null) {
                logger.info("Instance has different runtime user managed identity " + runtimeManagedIdentity + ", disassociating startup one");
                disassociate = true;
            }

            // Both reasons to detach only matter when the startup identity is actually attached.
            if (disassociate && startupIdentityFound != null) {
                update = update.withoutUserAssignedManagedServiceIdentity(startupIdentityFound);
                needUpdate = true;
            }
        }

        // The runtime identity is attached whenever set, which also makes needUpdate true and
        // forces apply.
        if (StringUtils.isNotBlank(runtimeManagedIdentity)) {
            update.withExistingUserAssignedManagedServiceIdentity(
                    clientService.getDSSIdentitiesClient(pi.getLogicalInstance().getTenant()).getById(runtimeManagedIdentity));
            needUpdate = true;
        }
        if (needUpdate) {
            update.apply();
        }
    }

    /**
     * Builds one state per physical instance in input order. Instances without a VM id, or whose
     * lookup throws CloudException or IllegalArgumentException, keep the default flags of a new
     * state.
     */
    @Override
    public Collection<PhysicalInstanceCloudState> getPhysicalInstancesCloudState(Tenant tenant, Collection<PhysicalInstance> piList) {
        VirtualMachines virtualMachines = clientService.getDSSVirtualMachinesClient(tenant);
        List<PhysicalInstanceCloudState> states = new ArrayList<>(piList.size());
        for (PhysicalInstance pi : piList) {
            PhysicalInstanceCloudState state = new PhysicalInstanceCloudState(pi);
            if (pi.getAzureVMInstanceId() != null) {
                try {
                    VirtualMachine instance = virtualMachines.getById(pi.getAzureVMInstanceId());
                    state.cloudMachineExists = true;
                    // Only RUNNING and STARTING count as up; stopped, deallocated and transitional
                    // stop states leave cloudMachineIsUp false.
                    if (instance.powerState() == PowerState.RUNNING || instance.powerState() == PowerState.STARTING) {
                        state.cloudMachineIsUp = true;
                    }
                } catch (CloudException | IllegalArgumentException e) {
                    logger.warn("Failed to describe physical instance " + pi.getId() + ", it is probably not available", e);
                }
            }
            states.add(state);
        }
        return states;
    }

    /**
     * Fills the public status from the VM, its disks and NIC, then adds DNS names and URLs. Any
     * exception while reading the VM is logged and turned into a fatal status message with
     * cloudMachineExists false, while the DNS part below runs outside that try and can still
     * throw.
     */
    @Override
    public void fillPhysicalStatusWithCloudSpecificData(PhysicalInstance pi, PhysicalDataVolume pdv, PublicPhysicalInstanceStatus status) {
        try {
            // The names reported here are the actual Azure names, including generated ones that
            // were never stored on the logical instance.
            VirtualMachine virtualMachine = clientService.getDSSVirtualMachinesClient(pi.getLogicalInstance().getTenant()).getById(pi.getAzureVMInstanceId());
            status.azureInstanceName = virtualMachine.name();
            status.azureResouceGroup = virtualMachine.resourceGroupName();
            status.azureOSVolumeName = virtualMachine.storageProfile().osDisk().name();
            // A VM without a data disk at 0 makes the following lines throw, which lands in the
            // catch below.
            VirtualMachineDataDisk dataDisk = virtualMachine.dataDisks().get(0);
            status.azureDataVolumeName = dataDisk.name();
            status.azureDataVolumeResourceGroup = ResourceId.fromString(dataDisk.id()).resourceGroupName();
            // A null power state is mapped to "GONE"; a state string not listed in the switch
            // leaves the flags as they were.
            String state = virtualMachine.powerState() == null ? "GONE" : virtualMachine.powerState().toString();
            switch (state) {
                case "PowerState/running":
                case "PowerState/starting":
                    status.cloudMachineExists = true;
                    status.cloudMachineIsUp = true;
                    status.cloudInTransition = virtualMachine.powerState() == PowerState.STARTING;
                    break;
                case "PowerState/deallocating":
                case "PowerState/deallocated":
                    status.cloudMachineExists = true;
                    status.cloudMachineIsUp = false;
                    status.cloudInTransition = virtualMachine.powerState() == PowerState.DEALLOCATING;
                    break;
                case "PowerState/stopping":
                case "PowerState/stopped":
                    status.cloudMachineExists = true;
                    status.cloudMachineIsUp = false;
                    status.cloudInTransition = virtualMachine.powerState() == PowerState.STOPPING;
                    // A stopped, non-deallocated VM still exists but is reported with a fatal
                    // not-deployed message, unlike the deallocated case.
                    status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Azure VM is not RUNNING: it is '%s'", virtualMachine.powerState().toString());
                    break;
                case "GONE":
                    status.cloudMachineExists = false;
                    status.cloudMachineIsUp = false;
                    status.cloudInTransition = false;
                    break;
            }
            NetworkInterface networkInterface = virtualMachine.getPrimaryNetworkInterface();
            status.azureNicName = networkInterface.name();

            NicIPConfiguration primaryIPConfiguration = networkInterface.primaryIPConfiguration();
            status.privateIP = primaryIPConfiguration.privateIPAddress();

            com.microsoft.azure.management.network.PublicIPAddress publicIPAddress = primaryIPConfiguration.getPublicIPAddress();
            // The public IP fields are filled only when the primary IP configuration has a public
            // address.
            if (publicIPAddress != null) {
                status.publicIP = publicIPAddress.ipAddress();
                status.azurePublicIPName = publicIPAddress.name();
            }
        } catch (Exception e) {
            logger.warn("Failed to describe instance, it's probably not available", e);
            status.cloudMachineExists = false;
            status.statusMessages.withFatalV(FMServerCodes.ERR_INSTANCE_NOT_DEPLOYED, "Failed to get the status of the Azure VM: %s", ExceptionUtils.getMessageWithCauses(e));
        }

        // The DNS names are derived from the zone and label, not read from the records, and are
        // set even when the VM lookup failed.
        LogicalInstance li = pi.getLogicalInstance();
        VirtualNetwork virtualNetwork = li.getVirtualNetwork();

        logger.info("DNS strategy: " + virtualNetwork.getDnsStrategy());
        switch (virtualNetwork.getDnsStrategy()) {

            case VN_SPECIFIC_CLOUD_DNS_SERVICE:
                DnsZone dnsZone = clientService.getDSSDnsZonesClient(pi.getLogicalInstance().getTenant()).getById(virtualNetwork.getAzureDnsZoneId());
                String dns = DnsUtils.safeDnsName(li.getLabel(), dnsZone.name());
                // A private zone fills only privateDNS and a public one only publicDNS, so the
                // other URL falls back to the IP.
                if (dnsZone.accessType() == ZoneType.PRIVATE) {
                    status.privateDNS = dns;
                } else {
                    status.publicDNS = dns;
                }
                break;

            case FM_MANAGED_CLOUD_DNS_SERVICE:
                dnsZone = clientService.getFMDnsZonesClient().getById(FMApp.getFMSettingsUnsafe().azureSettings.dnsZoneId);
                String subzone = li.getTenant().getId().replaceAll("-", "").toLowerCase(Locale.ENGLISH);
                status.publicDNS = DnsUtils.safeDnsName(li.getLabel(), subzone, dnsZone.name());
                break;
        }

        // Each URL prefers its DNS name over its IP and is null when both are null.
        status.privateURL = computeUrl(virtualNetwork, status.privateDNS, status.privateIP);
        status.publicURL = computeUrl(virtualNetwork, status.publicDNS, status.publicIP);

    }

    private static String computeUrl(VirtualNetwork virtualNetwork, String dnsName, String ip) {
        String prefix = virtualNetwork.getHttpsStrategy() == VirtualNetwork.HTTPSStrategy.NONE ? "http://" : "https://";
        if (dnsName != null) {
            return StringUtils.removeEnd(prefix + dnsName, ".");
        } else if (ip != null) {
            return prefix + ip;
        } else {
            return null;
        }
    }

    /**
     * Returns the attached id matching the startup identity, first exactly, then ignoring case, in
     * the spelling found in the set; null when nothing matches.
     */
    private static String find(Set<String> userAssignedManagedServiceIdentityIds, String startupManagedIdentity) {
        // Exact match
        if (userAssignedManagedServiceIdentityIds.contains(startupManagedIdentity)) {
            return startupManagedIdentity;
        }

        // Case-insensitive match
        for (String identityId : userAssignedManagedServiceIdentityIds) {
            // The loop returns the first case-insensitive match in the set's iteration order.
            if (identityId.equalsIgnoreCase(startupManagedIdentity)) {
                return identityId;
            }
        }

        return null;
    }

    /**
     * Splits a URN reference into publisher, offer, SKU and version; any other reference type
     * throws IllegalArgumentException.
     */
    private static ImageReference toAzureImageReference(InstanceImagesSettings.AzureInstanceImageReference azureImageReferenceForRegion) {
        if (azureImageReferenceForRegion.type != InstanceImagesSettings.AzureImageType.URN) {
            throw new IllegalArgumentException("Trying to convert a non URN instance image reference");
        }
        // Expects four colon-separated parts. Group 3
        // becomes the SKU and group 4 the version.
        final Matcher matcher = Pattern.compile("(.+):(.+):(.+):(.+)").matcher(azureImageReferenceForRegion.reference);
        // The first group is greedy, so extra colons go to the publisher: "a:b:c:d" gives a, b, c,
        // d, while "a:b:c:d:e" gives publisher "a:b". Fewer than three colons do not match and
        // throw.
        if (matcher.find()) {
            return new ImageReference()
                    .withPublisher(matcher.group(1))
                    .withOffer(matcher.group(2))
                    .withSku(matcher.group(3))
                    .withVersion(matcher.group(4));
        } else {
            throw new IllegalArgumentException("Cannot decode URN:" + azureImageReferenceForRegion.reference);
        }
    }

    /**
     * Shared by all methods of this service under the dku.fm.cloud.azure.instances logger name.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.cloud.azure.instances");
}
