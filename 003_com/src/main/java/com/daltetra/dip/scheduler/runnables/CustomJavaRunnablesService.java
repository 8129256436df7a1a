/*
 * Loads Java runnable descriptors from a plugin's "java-runnables" folder and keeps
 * DSSRunnableRegistry in step with them. load parses the JSON and fills in a missing long
 * description. It rejects permission names that did not parse, then registers a JavaRunnableMeta,
 * and removeElement deregisters by the same type string. validate checks params, admin params and
 * meta, and treats a blank runnableClass as fatal.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.JsonObject;
import com.daltetra.dss.shadelib.com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaRunnablesService extends CustomJavaElementService<JavaRunnableDesc, LoadedJavaRunnable> {

    @Override
    public String getFolderName() {
        return "java-runnables";
    }

    @Override
    public String getPrefix() {
        return "runnable";
    }

    @Override
    protected String getCodeExtension(LoadedJavaRunnable desc) {
        return ".java";
    }

    @Override
    public Class<JavaRunnableDesc> getDescClass() {
        return JavaRunnableDesc.class;
    }

    @Override
    public Class<LoadedJavaRunnable> getLoadedDescClass() {
        return LoadedJavaRunnable.class;
    }

    @Override
    protected void removeElement(LoadedJavaRunnable desc) {
        DSSRunnableRegistry.deregister(desc.runnableType);
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, pluginId "my-plugin" and elementId "cleanup" give
        // "jrunnable_my-plugin_cleanup". DSSRunnableRegistry.getMeta checks this prefix to report
        // a missing plugin instead of a plain unknown type.
        return "jrunnable_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedJavaRunnable load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedJavaRunnable loaded = new LoadedJavaRunnable(elementType, pluginId, elementId,
                JSON.parseFile(file, JavaRunnableDesc.class));
        // Fallback order for the long description: the JSON field, then a sibling
        // long-description.md file, then meta.description.
        if (StringUtils.isBlank(loaded.desc.longDescription)) {
            File ldFile = new File(file.getParent(), "long-description.md");
            if (ldFile.isFile()) {
                loaded.desc.longDescription = DKUFileUtils.readFileToStringUTF8(ldFile);
            }
        }
        if (StringUtils.isBlank(loaded.desc.longDescription)) {
            loaded.desc.longDescription = loaded.desc.meta.description;
        }

        // A null entry means a name in the file did not become a privilege value. The file is
        // reread as raw JSON so the rejected names can be reported.
        if (loaded.desc.permissions.contains(null)) {
            loaded.desc.permissions = loaded.desc.permissions.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            JsonObject jsonObj;
            try (FileReader reader = new FileReader(file)) {
                jsonObj = JsonParser.parseReader(reader).getAsJsonObject();
            }
            List<String> originalPermissions = new Gson().fromJson(
                    jsonObj.get("permissions"),
                    new TypeToken<List<String>>(){}.getType()
            );
            // The parsed names, compared by toString, are removed from the raw list. For raw ["A",
            // "B"] where only A parsed, the list becomes ["B"] and the message reads "Invalid
            // permission(s) 'B'".
            originalPermissions.removeAll(loaded.desc.permissions.stream().map(Object::toString).collect(Collectors.toList()));
            // Thrown before registration, so a descriptor with bad permissions never reaches the
            // registry.
            throw new JsonSyntaxException("Invalid permission(s) '" + String.join("', '", originalPermissions) +
                    "' referenced in java runnable '" + pluginId + "'");
        }

        DSSRunnableMeta stepMeta = new JavaRunnableMeta(loaded, CustomJavaRunnablesService.this);
        // Registration is keyed by type, so reloading the same element replaces its earlier entry.
        DSSRunnableRegistry.register(stepMeta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final JavaRunnableDesc desc) {
        // The anonymous validator collects messages from the checks below and returns them in one
        // result; only the runnableClass check is fatal.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomJavaRunnablesService.this.getPrefix());
                }

                if (desc.adminParams != null) {
                    genericValidateParams(desc.adminParams, CustomJavaRunnablesService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);

                if (StringUtils.isBlank(desc.runnableClass)) {
                    withFatal("Java plugin macros require a \"runnableClass\" field.");
                }

                return messages;
            }
        }.validate();
    }

}
