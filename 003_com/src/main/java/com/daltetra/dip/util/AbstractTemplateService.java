/*
 * Base for services that discover templates stored as subfolders containing a meta.json file,
 * searched in a user (custom) directory, a built-in directory and each loaded plugin's folder.
 * Each meta.json is parsed into the subclass's descriptor type, its id is set to the folder name,
 * and the subclass's finalizeTemplate hook runs on it. Its origin, and its plugin id for plugin
 * templates, is recorded so getTemplateDirectory can later map it back to the right root. A
 * template that fails to parse is logged and skipped without failing the listing.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.ComputedPluginContent;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * T is the subclass's descriptor type; subclasses supply finalizeTemplate and pass their resource
 * path segments to listTemplates.
 */
public abstract class AbstractTemplateService<T extends AbstractTemplateService.TemplateDesc> {

    public static class TemplateDesc {
        public String id;
        public SnippetOrigin origin;
        /** plugin id if origin == plugin **/
        public String pluginId;
        public String label;
        public String title;
        public String shortDesc;
    }

    /**
     * Result wrapper; listTemplates fills its list with custom templates first, then built-in
     * ones, then plugin ones.
     */
    public static class TemplateDescs<T extends TemplateDesc> {
        public List<T> templates = new ArrayList<>();
    }

    @Autowired
    public IPluginsRegistryService pluginsService;

    /**
     * Per example, read all meta.json in the sub directories of the templates/code-recipes/ directories
     */
    protected TemplateDescs<T> listTemplates(Class<T> tdClass, Map<String, String> params, String... resourceLocation) throws IOException {
        // The built-in directory is resolved from the same path segments used for the custom and
        // plugin directories.
        return listTemplates(tdClass, params, ApplicationConfigurator.getResourceFile(resourceLocation), resourceLocation);
    }

    /**
     * Lists all the templates in custom, builtin and plugin directories
     *
     *  Same as {@link AbstractTemplateService#listTemplates(Class, Map, String...)} but allows to override the builtin templates directory.
     */
    protected TemplateDescs<T> listTemplates(Class<T> tdClass, Map<String, String> params, File builtinTemplatesDirectory, String... resourceLocation) throws IOException {
        TemplateDescs<T> ret = new TemplateDescs<>();

        // Entries are not merged by id, so the same template id can appear once per origin.
        ret.templates.addAll(listTemplatesFromDir(ApplicationConfigurator.getUserResourceFile(resourceLocation), tdClass, params, SnippetOrigin.CUSTOM));
        ret.templates.addAll(listTemplatesFromDir(builtinTemplatesDirectory, tdClass, params, SnippetOrigin.BUILTIN));

        // Plugin stuff
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            File pluginResourceDirectory = pluginsService.getActualPluginFolder(ipd.desc.id);
            File templatesDir = DKUFileUtils.getWithin(pluginResourceDirectory, resourceLocation);
            logger.trace(() -> "Checking for templates in plugin " + ipd.desc.id + ": " + templatesDir);
            for (File templateDir : DKUFileUtils.listSubfoldersContainingFile(templatesDir, "meta.json")) {
                try {
                    // Calls read directly instead of readTemplate so the plugin id can be set
                    // along with the PLUGIN origin.
                    T td = read(templateDir, tdClass, params);
                    if (td != null) {
                        td.origin = SnippetOrigin.PLUGIN;
                        td.pluginId = ipd.desc.id;
                        ret.templates.add(td);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to read template from " + templateDir, e);
                }
            }
        }
        return ret;
    }

    protected List<T> listTemplatesFromDir(File dir, Class<T> tdClass, Map<String, String> params, SnippetOrigin origin) {
        // Stream.toList returns an unmodifiable list, and callers copy it with addAll instead of
        // changing it in place.
        Stream.Builder<T> templates = Stream.builder();
        for (File templateDir : DKUFileUtils.listSubfoldersContainingFile(dir, "meta.json")) {
            try {
                T td = readTemplate(templateDir, tdClass, params, origin);
                if (td != null) {
                    templates.add(td);
                }
            } catch (Exception e) {
                logger.warn("Failed to read template from " + templateDir, e);
            }
        }
        return templates.build().toList();
    }

    /**
     * Returns null when meta.json is not a regular file or parses to null, and
     * listTemplatesFromDir then leaves the folder out.
     */
    protected T readTemplate(File templateDir, Class<T> tdClass, Map<String, String> params, SnippetOrigin origin) throws IOException {
        T lt = read(templateDir, tdClass, params);
        if (lt == null) return null;
        lt.origin = origin;
        return lt;
    }

    protected abstract void finalizeTemplate(T td, Map<String, String> params);

    private static DKULogger logger = DKULogger.getLogger("dku.templates");

    /**
     * The id is set from the folder name before finalizeTemplate runs, so the hook can use it, and
     * it replaces any id written inside meta.json.
     */
    private T read(File templateDir, Class<T> tdClass, Map<String, String> params) throws IOException {
        File f = new File(templateDir, "meta.json");
        if (!f.isFile()) {
            return null;
        }
        T td = JSON.parseFile(f, tdClass);
        if (td != null) {
            td.id = templateDir.getName();
            finalizeTemplate(td, params);
        }
        return td;
    }

    protected File getTemplateDirectory(T lt, String... resourceLocation) {
        // Descriptors produced by the listing methods always carry an origin; one built elsewhere
        // must set it before calling this.
        Preconditions.checkArgument(lt.origin != null, "Snippet origin is not specified");

        File templateDir = null;
        switch(lt.origin) {
            case BUILTIN:
                templateDir = ApplicationConfigurator.getResourceFile(resourceLocation);
                break;
            case CUSTOM:
                templateDir = ApplicationConfigurator.getUserResourceFile(resourceLocation);
                break;
            case PLUGIN:
                File pluginResourceDirectory = pluginsService.getActualPluginFolder(lt.pluginId);
                templateDir = DKUFileUtils.getWithin(pluginResourceDirectory, resourceLocation);
                break;
        }

        // Catches an origin constant with no case above, or a directory lookup that returned null.
        if (templateDir == null) {
            throw ErrorContext.iae("Unknown snippet origin: " + lt.origin);
        }

        return templateDir;
    }

    /** List templates in `pluginDir`, at the location given by `resourceLocation`
     * */
    protected List<ComputedPluginContent.ContributionWithId> listTemplatesInPlugin(String pluginId, File pluginDir, String... resourceLocation) {
        List<ComputedPluginContent.ContributionWithId> ret = new ArrayList<>();

        File templatesDir = DKUFileUtils.getWithin(pluginDir, resourceLocation);
        // Joined with "/" on every platform, so the path recorded in each contribution does not
        // depend on the file-system separator.
        String templatesDirPath = StringUtils.join(resourceLocation, "/");
        logger.trace(() -> "Checking for templates in plugin " + pluginId + ": " + templatesDir);
        for (File templateDir : DKUFileUtils.listSubfoldersContainingFile(templatesDir, "meta.json")) {
            try {
                File f = new File(templateDir, "meta.json");
                if (!f.isFile()) {
                    continue;
                }

                String id = templateDir.getName(); // ex: "HDBSCAN"
                String folderName = templatesDirPath + "/" + id; // ex: templates/clustering-ml-algs/HDBSCAN
                DkuComponentMetadata customComponentMetadata = JSON.parseFile(f, DkuComponentMetadata.class);
                ret.add(new ComputedPluginContent.ContributionWithId(id, customComponentMetadata, folderName));
            } catch (Exception e) {
                logger.warn("Failed to read template from " + templateDir, e);
            }
        }
        return ret;
    }

}
