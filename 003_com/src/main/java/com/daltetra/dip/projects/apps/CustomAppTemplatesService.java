/*
 * Manages app templates that plugins ship under their "apps" folder, on top of the generic element
 * service. Loading parses each descriptor JSON and reads project_config/app-manifest.json from the
 * template's project.zip; when that manifest has recipe settings, the template is registered with
 * RecipeRegistry as a recipe, and removal deregisters it the same way. Lookups go through
 * loadedDescs keyed by element type "PLUGIN_<pluginId>_<elementId>", and unknown types raise a
 * coded not-installed error. The service also resolves a template's project archive path and its
 * image files from the descriptor's filenames.
 */
package com.daltetra.dip.projects.apps;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CustomAppTemplatesService extends AbstractElementService<CustomAppTemplateDesc, LoadedCustomAppTemplate> {


    @Override
    public String getFolderName() {
        return "apps";
    }

    @Override
    public String getPrefix() {
        return "app";
    }
    
    @Override
    protected String getCodeExtension(LoadedCustomAppTemplate desc) {
        return "none";
    }
    
    @Override
    protected void removeElement(LoadedCustomAppTemplate desc) {
        String elementType = desc.getType();
        try {
            // This overload resolves the archive through getTemplate, so the element must still be
            // in loadedDescs here; otherwise the coded exception is caught below and only logged.
            AppManifest manifest = getPluginAppManifest(elementType);
            if(manifest != null && manifest.useAsRecipeSettings != null) {
                logger.info("Deregistering recipe-app " + elementType);
                AppRecipeMeta arm = new AppRecipeMeta(elementType, manifest);
                RecipeRegistry.deregister(arm);
            }
        } catch(Exception e) {
            logger.warn("Failed to register recipe types from plugin app", e);
        }
    }
    
    @Override
    public String makeType(String pluginId, String elementId) {
        // Example: plugin "p1" with element "e1" gives "PLUGIN_p1_e1", the key used in loadedDescs
        // and by getTemplate.
        return "PLUGIN_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedCustomAppTemplate load(String elementType, String pluginId, String elementId, File file) throws IOException {
        CustomAppTemplateDesc customAppTemplateDesc = JSON.parseFile(file, CustomAppTemplateDesc.class);
        boolean isUsedAsRecipe = false;
        
        try {
            // Uses the pluginId/elementId overload, which builds the archive path directly and
            // does not need this template to be present in loadedDescs yet.
            AppManifest manifest = getPluginAppManifest(pluginId, elementId);
            if(manifest != null && manifest.useAsRecipeSettings != null) {
                logger.info("Registering recipe-app " + elementType);
                isUsedAsRecipe = true;

                AppRecipeMeta arm = new AppRecipeMeta(elementType, manifest);
                RecipeRegistry.register(arm);
            }
        } catch(Exception e) {
            logger.warn("Failed to register recipe types from plugin app", e);
        }
        
        
        return new LoadedCustomAppTemplate(elementId, pluginId, elementType, customAppTemplateDesc, isUsedAsRecipe);
    }

    @Override
    public Class<CustomAppTemplateDesc> getDescClass() {
        return CustomAppTemplateDesc.class;
    }

    @Override
    public Class<LoadedCustomAppTemplate> getLoadedDescClass() {
        return LoadedCustomAppTemplate.class;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId,
                                 final CustomAppTemplateDesc customAppTemplateDesc) {
        // Anonymous validator: genericValidateMeta records problems in the inherited messages
        // collection, which is then returned.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                genericValidateMeta(customAppTemplateDesc.meta);
                return messages;
            }
        }.validate();
    }
    
    private LoadedCustomAppTemplate getTemplate(String elementType) {
        // An unknown element type is reported as a coded "component not installed" error rather
        // than returning null.
        if(!loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
        }
        return loadedDescs.get(elementType);
    }
    
    public boolean hasTemplate(String elementType) {
        return loadedDescs.containsKey(elementType);
    }
    
    public File getProjectArchive(String elementType) {
        LoadedCustomAppTemplate loadedTemplate = getTemplate(elementType);
        // Goes from an element type to the owning plugin and element id, then builds the same path
        // as the overload below.
        return getProjectArchive(loadedTemplate.getOwnerPluginId(), loadedTemplate.getId());
    }
    
    public File getProjectArchive(String pluginId, String elementId) {
        File pluginDir = pluginsService.getActualPluginFolder(pluginId);
        // Yields <plugin folder>/apps/<elementId>/project.zip; existence is not checked here, and
        // callers test it themselves.
        File exporterDirectory = new File(new File(pluginDir, getFolderName()), elementId);
        return new File(exporterDirectory, "project.zip");
    }

    /**
     * Get the image file of the given type for an app.
     * @param type The image type
     * @param id The app type
     * @return the image file, or null if the app has no image of that type
     */
    public @Nullable File getAppImage(String type, String id) {
        // An unknown app type throws from getTemplate before any image lookup happens.
        LoadedCustomAppTemplate loadedTemplate = getTemplate(id);
        String appImageName = getAppImageName(type, loadedTemplate);
        // Covers both an unknown image type and a descriptor that leaves that filename empty or
        // blank.
        if(StringUtils.isBlank(appImageName)) {
            return null;
        }

        File resourceDirectory = pluginsService.getPluginResourceFolder(loadedTemplate.getOwnerPluginId());
        return new File(resourceDirectory, appImageName);
    }



    /**
     * Maps an image type to the matching descriptor filename; any type other than the four handled
     * ones yields null.
     */
    private static @Nullable String getAppImageName(String type, LoadedCustomAppTemplate loadedTemplate) {
        String appBannerFilename;
        switch(type){
            case "APP_INSTANCE":
                String appImageName = loadedTemplate.desc.appInstanceImageFilename;
                if(StringUtils.isBlank(appImageName)) {
                    // APP_INSTANCE falls back to the plain APP image, so a descriptor with only
                    // appImageFilename set serves that same file for both types.
                    appImageName = getAppImageName("APP", loadedTemplate);
                }
                appBannerFilename = appImageName;
                break;
            case "APP_BANNER":
                appBannerFilename = loadedTemplate.desc.appBannerFilename;
                break;
            case "APPFULL":
                appBannerFilename = loadedTemplate.desc.appFullImageFilename;
                break;
            case "APP":
                appBannerFilename = loadedTemplate.desc.appImageFilename;
                break;
            default:
                appBannerFilename = null;
                break;
        }
        return appBannerFilename;
    }

    public @Nullable String getOwnerPluginId(String elementType) {
        LoadedCustomAppTemplate loadedTemplate = getTemplate(elementType);
        // An absent type already throws in getTemplate, so this method does not return null for
        // it.
        return loadedTemplate != null ? loadedTemplate.getOwnerPluginId() : null;
    }
    
    private AppManifest getPluginAppManifest(String type) throws IOException {
        File archiveFile = getProjectArchive(type);
        // A missing archive is logged and returned as null, which the callers treat as "not a
        // recipe app".
        if(!archiveFile.exists()) {
            logger.error("Project archive for plugin app " + type + " not found : " + archiveFile);
            return null;
        }
        return getPluginAppManifest(archiveFile, type);
    }
    
    private AppManifest getPluginAppManifest(String pluginId, String elementId) throws IOException {
        File archiveFile = getProjectArchive(pluginId, elementId);
        if(!archiveFile.exists()) {
            logger.error("Project archive for plugin app " + pluginId + " " + elementId + " not found : " + archiveFile);
            return null;
        }
        // The "pluginId elementId" text is only a label for the log messages in the overload
        // below.
        return getPluginAppManifest(archiveFile, pluginId + " " + elementId);
    }
    
    private AppManifest getPluginAppManifest(File archiveFile, String type) throws IOException {
        // The manifest is parsed from the entry stream while the archive is still open;
        // try-with-resources then closes the zip, including on a parse error.
        try (ZipFile archive = new ZipFile(archiveFile)) {
            ZipEntry appManifestEntry = archive.getEntry("project_config/app-manifest.json");
            if(appManifestEntry == null) {
                logger.error("App manifest missing from plugin app's project archive : " + type);
                return null;
            }
            return JSON.parse(archive.getInputStream(appManifestEntry), AppManifest.class);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.plugins.apps");
}
