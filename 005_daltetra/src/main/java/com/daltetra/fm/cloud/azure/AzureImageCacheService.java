/*
 * Ensures that a VHD-based VM image exists in the account's image cache resource group and returns
 * its Azure resource id, building the image on first use. cacheAndGetVirtualMachineCustomImage
 * derives names and a tag string. Depending on the FM's VHD cache method, it then targets either a
 * managed image or a shared image gallery version. Existence is checked through the Azure resource
 * manager. Only when that lookup answers 404 does it run an external Python import script, under a
 * lock on this service instance. A script failure is raised as ImageBuildException carrying the
 * accumulated log tail.
 */
package com.daltetra.fm.cloud.azure;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.AzureResourceManager;
import com.daltetra.dss.shadelibazure.com.azure.resourcemanager.compute.models.ApiErrorException;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.FMTenancy;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

public class AzureImageCacheService {

    /**
     * A variant of {@link Runnable} that may throw checked exceptions
     */
    private interface CheckedRunnable {

        /**
         * Lets the build step propagate the IOException and InterruptedException of
         * buildImportCommand; doubleCheckedLockingOnResourceExistence wraps them.
         */
        void run() throws Exception;
    }

    /**
     * Assembles the argument list for the import script and runs it, blocking until the script
     * exits. Each option is a single "--name=value" argument made by addOption. The source
     * reference and the target resource id follow as positional arguments, then the optional proxy
     * option. A non-zero exit code raises ImageBuildException; zero is taken as a built image.
     */
    private void buildImportCommand(
            CloudAccount account,
            boolean sharedGallery,
            String region,
            String azureManagedDiskName,
            String imageCacheResourceGroup, InstanceImagesSettings.AzureInstanceImageReference reference,
            String azureManagedImageResourceId,
            ProxySettings proxySettings,
            DKUtils.SmartLogTailBuilder smartLogTail,
            String tags)
            throws IOException, InterruptedException {
        // smartLogTail is optional throughout this class; when it is null, progress goes only to
        // the server log.
        if (smartLogTail != null) {
            smartLogTail.appendLine("Building image: " + azureManagedImageResourceId);
        }

        ArrayList<String> command = new ArrayList<>();
        command.add(DKUApp.getBaseFolder() + "/bin/python");
        command.add(DKUApp.getInstallFolder() + "/scripts/azure-import-vhd-to-managed-image.py");
        addOption(command, "--locations", region);
        addOption(command, "--temporary-disk-name", azureManagedDiskName);
        addOption(command, "--temporary-resource-group", imageCacheResourceGroup);
        if (!StringUtils.isBlank(tags)) {
            addOption(command, "--tags", tags);
        }

        // A managed identity id, when present, takes precedence. Otherwise a stored client secret
        // is used. Failing both, the script reads credentials from the FM's own user-data.json.
        if (account.getAzureManagedIdentityId() != null) {
            String identity = account.getAzureManagedIdentityId();
            addOption(command, "--auth-managed-identity", identity);
            // The subscription comes from the identity's resource id.
            // "/subscriptions/s1/resourceGroups/rg/..." splits into "", "subscriptions", "s1",
            // ..., so parts[2] is "s1".
            String[] parts = identity.split("/");
            addOption(command, "--subscription", parts[2]);
        } else if (account.getAzureSecret() != null) {
            addOption(command, "--auth-client-id", account.getAzureClientId());
            addOption(command, "--auth-tenant", account.getAzureTenantId());
            // The stored secret always goes through cryptoService.decrypt before being passed to
            // the script.
            addOption(command, "--auth-client-secret",
                    cryptoService.decrypt(account.getTenant(), account.getAzureSecret()));
            addOption(command, "--subscription", account.getAzureSubscription());
        } else {
            addOption(command, "--auth-from-fm-config",
                    DKUApp.getBaseFolder() + "/config/user-data.json");
            addOption(command, "--subscription", account.getAzureSubscription());
        }

        // Only the gallery target needs the publisher, offer and SKU.
        if (sharedGallery) {
            addOption(command, "--azure-publisher", reference.azureImageMetadata.publisher);
            addOption(command, "--azure-offer", reference.azureImageMetadata.offer);
            addOption(command, "--azure-sku", reference.azureImageMetadata.SKU);
        }
        command.add(reference.reference);
        command.add(azureManagedImageResourceId);
        if (FMApp.isCloudProxyEnabled() && proxySettings.hasProxy()) {
            addOption(command, "--proxy", "http://" + proxySettings.getAsString());
        }

        String[] importCommand = command.toArray(new String[command.size()]);
        // Mask the client secret before logging the command line
        String loggedCommand = command.stream()
                .map(arg -> arg.startsWith("--auth-client-secret=") ? "--auth-client-secret=******" : arg)
                .collect(Collectors.joining(" "));
        // Only the logged copy is masked; importCommand, built just before, keeps the decrypted
        // value for the process.
        logger.infoV("Run import command: %s", loggedCommand);
        // Runs with an empty map of extra environment variables. Full stdout and stderr are logged
        // whatever the outcome.
        DKUtils.ExecutionResults executionResults = DKUtils.execAndGetOutputAndErrors(importCommand, new HashMap<>());
        logger.infoV("Import command stdout: %s", executionResults.out);
        logger.infoV("Import command stderr: %s", executionResults.err);
        if (executionResults.rv != 0 && smartLogTail != null) {
            smartLogTail.appendLine("VHD import to managed image failed with return code=" + executionResults.rv);
            smartLogTail.appendLine("Image import log: " + executionResults.out);
            smartLogTail.appendLine("Errors during image import: " + executionResults.err);
        }
        // The exception carries a snapshot of the log tail taken after the failure lines were
        // appended, or null when no builder was given.
        if (executionResults.rv != 0) {
            throw new ImageBuildException("VHD import to managed image failed with return code=" + executionResults.rv, null,
                    smartLogTail != null ? smartLogTail.get() : null);
        }
        if (smartLogTail != null) {
            smartLogTail.appendLine("Image built.");
        }
    }

    /**
     * Joins option and value with "="; a null value becomes the text "null" through string
     * concatenation.
     */
    private static void addOption(ArrayList<String> command, String option, String value) {
        command.add(option + "=" + value);
    }

    /**
     * Get cached VM image or create one
     *
     * @return the identifier of the created or cached image
     */
    public String cacheAndGetVirtualMachineCustomImage(CloudAccount account, FMSettings settings,
            InstanceImagesSettings.AzureInstanceImageReference reference, String region,
            DKUtils.SmartLogTailBuilder smartLogTail) {
        AzureResourceManager azure = clientService.getAzureClient(account);

        String imageCacheResourceGroup = account.getAzureImageResourceGroup();
        // isEmpty, not isBlank, so a whitespace-only group name passes this check.
        if (StringUtils.isEmpty(imageCacheResourceGroup)) {
            throw new IllegalArgumentException("No Resource group specified for Image cache.");
        }

        if (smartLogTail != null) {
            smartLogTail.appendLine("Looking for image cache in " + imageCacheResourceGroup + " in region " + region);
        }
        // Image names are specific to a region and to this FM install. The suffix comes from the
        // image reference's metadata.
        String azureManagedImageName = "fm_cache_" + region + "_" + DKUApp.getInstallId()
                + reference.azureImageMetadata.imageNameSuffix;
        // The regex character class holds '.', '|' and '-', and each is replaced by '_'. For
        // example, "fm_cache_eastus_x1-2.3" becomes "fm_cache_eastus_x1_2_3".
        String azureManagedDiskName = azureManagedImageName.replaceAll("[\\.|-]", "_");

        // get tenant-specific tags
        Tenant tenant = account.getTenant();
        // Stays null when no tenant tags apply; the tag stream below treats null as an empty list.
        CloudTagList tenantTags = null;
        if (tenant != null) {
            tenantTags = tenant.getCloudApplicableTags();
        } else if (settings.tenancy == FMTenancy.MONOTENANT) {
            try {
                Tenant dbTenant = dbService.getThreadEM().find(Tenant.class, "main");
                assert dbTenant != null;
                tenantTags = dbTenant.getCloudApplicableTags();
            } catch (Exception e) {
                logger.warnV(e, "Unable to retrieve the cloud tags from Tenant %s", "main");
            }
        } else {
            logger.debug(
                    "FM tenancy is not mono-tenant and no tenant was given, skipping passing the tenant tags to the images.");
        }

        // The install-id tag always comes first, then the tenant tags, each written as
        // "key=value", or as a bare "key" when the value is blank, all joined by commas. For
        // example, install i1 with tags env=prod and flag (blank value) gives
        // "FMSourceInstallId=i1,env=prod,flag".
        String imageTags = Stream.concat(
                Stream.of(new CloudTag("FMSourceInstallId", DKUApp.getInstallId())),
                Optional.ofNullable(tenantTags).orElse(new CloudTagList()).stream())
                .map(cloudTag -> String.format("%s%s", cloudTag.key,
                        StringUtils.isBlank(cloudTag.value) ? "" : "=" + cloudTag.value))
                .collect(Collectors.joining(","));

        // Any cache method other than the two handled returns null instead of an image id.
        switch (settings.azureSettings.VHDCacheMethod) {
            case MANAGED_IMAGE: {
                // The id is built from names alone, so the same id is returned whether the image
                // already existed or was just created by the script.
                String azureManagedImageResourceId = "/subscriptions/" + account.getAzureSubscription()
                        + "/resourceGroups/"
                        + imageCacheResourceGroup + "/providers/Microsoft.Compute/images/"
                        + azureManagedImageName;
                // A missing image shows up as an ApiErrorException with status 404 rather than as
                // a null result.
                doubleCheckedLockingOnResourceExistence(() -> {
                    azure
                            .virtualMachineCustomImages()
                            .getByResourceGroup(imageCacheResourceGroup, azureManagedImageName);
                    if (smartLogTail != null) {
                        smartLogTail.appendLine("Image found: " + azureManagedImageResourceId);
                    }
                }, () -> {
                    // Ensure managed image by lazy building one
                    buildImportCommand(account, false, region, azureManagedDiskName, imageCacheResourceGroup, reference,
                            azureManagedImageResourceId,
                            settings.proxySettings,
                            smartLogTail,
                            imageTags);
                });
                return azureManagedImageResourceId;
            }

            case SHARED_IMAGE_GALLERY: {
                // One gallery per install. The image definition is named publisher-offer-SKU, and
                // the version comes from the image metadata.
                final String azureGalleryName = "fm_cache_" + DKUApp.getInstallId();
                final String azureImageDefinitionName = reference.azureImageMetadata.publisher + "-"
                        + reference.azureImageMetadata.offer + "-" + reference.azureImageMetadata.SKU;
                final String azureImageVersionName = reference.azureImageMetadata.version;
                final String azureManagedImageResourceId = "/subscriptions/" + account.getAzureSubscription()
                        + "/resourceGroups/"
                        + imageCacheResourceGroup + "/providers/Microsoft.Compute/galleries/" + azureGalleryName
                        + "/images/" + azureImageDefinitionName
                        + "/versions/" + azureImageVersionName;
                // The build below still receives the disk name derived from the managed image name
                // as its temporary disk name.
                doubleCheckedLockingOnResourceExistence(() -> {
                    azure
                            .galleryImageVersions()
                            .getByGalleryImage(imageCacheResourceGroup, azureGalleryName, azureImageDefinitionName,
                                    azureImageVersionName);
                    if (smartLogTail != null) {
                        smartLogTail.appendLine("Image found: " + azureManagedImageResourceId);
                    }
                }, () -> {
                    // Ensure managed image by lazy building one
                    buildImportCommand(account, true, region, azureManagedDiskName, imageCacheResourceGroup, reference,
                            azureManagedImageResourceId,
                            settings.proxySettings,
                            smartLogTail,
                            imageTags);
                });
                return azureManagedImageResourceId;
            }
            default:
                return null;
        }
    }

    /**
     * Runs effect only when resourceExistenceCheck reports the resource missing, checking once
     * without the lock and again inside synchronized(this). The first check keeps callers off the
     * lock when the image exists. The second makes a thread that waited while another built the
     * image skip its own build. The lock covers every image of this service instance, so builds of
     * different images also run one at a time.
     */
    private void doubleCheckedLockingOnResourceExistence(Runnable resourceExistenceCheck, CheckedRunnable effect) {
        BooleanSupplier resourceNotFound = () -> {
            try {
                resourceExistenceCheck.run();
                return false;
            } catch (ApiErrorException e) {
                // Only 404 counts as missing. Other API errors, and any other exception from the
                // check, propagate to the caller.
                if (e.getResponse().getStatusCode() == 404) { // A missing resource is reported as an exception
                    return true;
                } else { // Other HTTP error codes
                    throw e;
                }
            }
        };

        if (resourceNotFound.getAsBoolean()) {
            synchronized (this) {
                if (resourceNotFound.getAsBoolean()) {
                    // Checked exceptions from the build are wrapped in RuntimeException. Unchecked
                    // ones, such as ImageBuildException, pass through unchanged.
                    try {
                        effect.run();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    @Autowired
    private AzureClientService clientService;

    /**
     * Used only to decrypt the client secret passed to the import script.
     */
    @Autowired
    private CloudCryptoService cryptoService;

    /**
     * Used only for the mono-tenant lookup of the "main" tenant through the thread's entity
     * manager.
     */
    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Through ExceptionWithLogTail, callers can read the script output collected before the
     * failure.
     */
    public static class ImageBuildException extends RuntimeException
            implements ExceptionWithLogTail {

        private final SmartLogTail logTail;

        public ImageBuildException(String message, Throwable cause, SmartLogTail logTail) {
            super(message, cause);
            this.logTail = logTail;
        }

        private static final long serialVersionUID = 1L;

        @Override
        public SmartLogTail getLogTail() {
            return logTail;
        }

    }

    private final static DKULogger logger = DKULogger.getLogger("dku.fm.imagecache");
}
