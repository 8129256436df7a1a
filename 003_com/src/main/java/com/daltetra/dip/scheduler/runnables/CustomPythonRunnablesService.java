/*
 * Loads Python runnable descriptors from a plugin's "python-runnables" folder and registers them
 * in DSSRunnableRegistry under a "pyrunnable_" type. removeElement deregisters by that same type.
 * load fills defaults for the long description and the category. It then rejects permission names
 * that did not parse as privileges and only after that registers a PythonRunnableMeta. validate
 * checks params, admin params and meta, and warns, but does not fail, on macro roles with no type.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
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
public class CustomPythonRunnablesService extends CustomPythonElementService<PythonRunnableDesc, LoadedPythonRunnable> {

    @Override
    public String getFolderName() {
        return "python-runnables";
    }

    @Override
    public String getPrefix() {
        return "runnable";
    }

    @Override
    protected String getCodeExtension(LoadedPythonRunnable desc) {
        return ".py";
    }

    @Override
    public Class<PythonRunnableDesc> getDescClass() {
        return PythonRunnableDesc.class;
    }

    @Override
    public Class<LoadedPythonRunnable> getLoadedDescClass() {
        return LoadedPythonRunnable.class;
    }

    @Override
    protected void removeElement(LoadedPythonRunnable desc) {
        DSSRunnableRegistry.deregister(desc.runnableType);
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, "pyrunnable_my-plugin_cleanup". This prefix is what
        // DSSRunnableRegistry.getMeta uses to raise its not-installed error.
        return "pyrunnable_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedPythonRunnable load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedPythonRunnable loaded = new LoadedPythonRunnable(elementType, pluginId, elementId,
                JSON.parseFile(file, PythonRunnableDesc.class));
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

        // A missing category is derived from the plugin id, so "my-plugin" becomes "my plugin". An
        // empty category string is kept as it is.
        if (loaded.desc.meta.category == null) {
            loaded.desc.meta.category = pluginId.replace('-', ' ');
        }

        // A null entry marks a permission name that did not parse. The raw JSON is reread to
        // recover that name for the error message.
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
            // Removing the parsed names, compared by toString, from the raw list leaves only the
            // rejected ones. Raw ["A", "B"] with only A parsed leaves ["B"].
            originalPermissions.removeAll(loaded.desc.permissions.stream().map(Object::toString).collect(Collectors.toList()));
            // Thrown before registration, so the invalid runnable stays out of the registry.
            throw new JsonSyntaxException("Invalid permission(s) '" + String.join("', '", originalPermissions) +
                    "' referenced in python runnable '" + pluginId + "'");
        }

        DSSRunnableMeta stepMeta = new PythonRunnableMeta(loaded, CustomPythonRunnablesService.this);
        // A later load of the same type replaces this entry.
        DSSRunnableRegistry.register(stepMeta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final PythonRunnableDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonRunnablesService.this.getPrefix());
                }

                if (desc.adminParams != null) {
                    genericValidateParams(desc.adminParams, CustomPythonRunnablesService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);

                if (desc.macroRoles != null) {
                    for (DSSRunnableDesc.MacroRoleDef r : desc.macroRoles) {
                        // A role type that did not match any MacroRoleDef.Type value arrives as
                        // null. It only adds a warning, so the descriptor still validates.
                        if (r.type == null) {
                            withWarning("Unknown macro role");
                        }
                    }
                }

                return messages;
            }
        }.validate();
    }

}
