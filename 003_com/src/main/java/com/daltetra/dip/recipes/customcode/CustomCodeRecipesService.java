/*
 * Loads plugin-provided custom code recipes from JSON descriptor files, forces their input and
 * output roles to be editable, and registers a CustomCodeRecipeMeta for each in the shared
 * RecipeRegistry. Registration first checks that the type is not already held by a built-in recipe
 * or by another plugin's recipe. validate builds an anonymous validator that collects fatal errors
 * and warnings without stopping at the first one. getLibFolder reads the inherited loadedDescs map
 * to find the owning plugin's Python or Java library folder for a loaded recipe.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.exceptions.DuplicateComponentException;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Loads the custom code recipes provided by plugins and registers them in the
 * recipe registry.
 */
@Service
public class CustomCodeRecipesService extends AbstractElementService<CustomCodeRecipeDesc, LoadedCustomCodeRecipeDesc> {
    public CustomCodeRecipesService() {}

    @Override
    public String getFolderName() {
        return "custom-recipes";
    }

    @Override
    public String getPrefix() {
        return "recipe";
    }

    @Override
    public Class<CustomCodeRecipeDesc> getDescClass() {
        return CustomCodeRecipeDesc.class;
    }

    @Override
    public Class<LoadedCustomCodeRecipeDesc> getLoadedDescClass() {
        return LoadedCustomCodeRecipeDesc.class;
    }

    /**
     * Maps the descriptor's language to a source file extension, so PYTHON and PYSPARK both give
     * ".py". A language with no case here throws Error, and a null kind makes the enum switch
     * throw NullPointerException.
     */
    @Override
    protected String getCodeExtension(LoadedCustomCodeRecipeDesc loaded) {
        switch (loaded.desc.kind) {
            case JAVA:
                return ".java";
            case PYTHON:
                return ".py";
            case R:
                return ".R";
            case PYSPARK:
                return ".py";
            case SPARK_SCALA:
                return ".scala";
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    protected void removeElement(LoadedCustomCodeRecipeDesc loaded) {
    }

    /**
     * The pluginId is ignored, so element "clean" gives "CustomCode_clean" in every plugin; load's
     * registry scan is what rejects such a clash between plugins.
     */
    @Override
    protected String makeType(String pluginId, String elementId) {
        return "CustomCode_" + elementId;
    }

    @Override
    protected LoadedCustomCodeRecipeDesc load(String elementType, String pluginId, String elementId, File recipeDescFile)
            throws IOException, DuplicateComponentException {

        // Parse failures are raised with details in the exception rather than only logged, so load
        // fails for a malformed descriptor.
        CustomCodeRecipeDesc rDesc = JSON.parseFileWithDetailsInExceptionRatherThanLogs(recipeDescFile, CustomCodeRecipeDesc.class);
        LoadedCustomCodeRecipeDesc loaded = new LoadedCustomCodeRecipeDesc(elementId, pluginId, elementType, rDesc);
        // Every declared role is made editable in both editor and modal, overriding whatever the
        // JSON set for these flags.
        for (RecipeDesc.IORoleDef role : loaded.desc.inputRoles) {
            role.editableInEditor = true;
            role.editableInModal = true;
        }
        for (RecipeDesc.IORoleDef role : loaded.desc.outputRoles) {
            role.editableInEditor = true;
            role.editableInModal = true;
        }

        CustomCodeRecipeMeta meta = new CustomCodeRecipeMeta(loaded);
        // Scans every registered meta for one with the same type. A non-custom match is an
        // IOException, and a custom match from a different owner plugin is a
        // DuplicateComponentException. A match from the same plugin passes, which lets that
        // plugin's recipe be loaded again.
        for (RecipeMeta m : RecipeRegistry.getAllMeta()) {
            if (m.getType().equals(meta.getType())) {
                if (!(m instanceof CustomCodeRecipeMeta)) {
                    throw new IOException("The recipe type '" + meta.getType() + "' is already registered by a non-custom recipe.");
                }
                CustomCodeRecipeMeta cm = (CustomCodeRecipeMeta) m;
                // Example: plugin A has already registered "CustomCode_clean", and plugin B now
                // loads element "clean"; the owner ids differ, so B's load throws here.
                if (!cm.getPluginDesc().ownerPluginId.equals(meta.getPluginDesc().ownerPluginId)) {
                    throw new DuplicateComponentException("The recipe identifier '" + loaded.id + "' is already registered by another recipe in the plugin "
                            + cm.getPluginDesc().ownerPluginId + ".");
                }
            }
        }

        // Reached only when no conflicting type exists, so a failed load registers nothing.
        RecipeRegistry.register(meta);
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(final String componentId, final String pluginId, final CustomCodeRecipeDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // The language checks form one else-if chain, so at most one language-specific
                // fatal is reported. A null kind hides the codeMode and recipeClass checks.
                if (desc.kind == null) {
                    withFatal("Plugin recipes require a \"kind\" field (PYTHON, R, PYSPARK, SPARK_SCALA, JAVA).");
                } else if (desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.SPARK_SCALA && desc.codeMode == null) {
                    withFatal("Spark scala plugin recipes require a \"codeMode\" field (FREE_FORM or FUNCTION).");
                } else if (desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.JAVA && StringUtils.isBlank(desc.recipeClass)) {
                    withFatal("Java plugin recipes require a \"recipeClass\" field.");
                }

                if (desc.params != null) {
                    // Parameters are checked with this service's "recipe" prefix, so the generic
                    // checks see the same prefix the service reports.
                    genericValidateParams(desc.params, CustomCodeRecipesService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);

                if (desc.meta != null) {
                    if (StringUtils.isBlank(desc.meta.description)) {
                        withWarning("It is advised to add a description to recipes");
                    }
                    if (desc.meta.label != null && desc.meta.label.toLowerCase().contains("recipe")) {
                        withWarning("It is not advised to include \"recipe\" in a recipe label.");
                    }
                }

                // A recipe needs at least one output role, while input roles may be absent.
                if (desc.outputRoles == null || desc.outputRoles.size() == 0) {
                    withFatal("Plugin recipes require outputRoles");
                } else {
                    // Names are added even when blank, but the blank check runs first, so a second
                    // blank name reports "must have names" again instead of a duplicate.
                    List<String> names = new ArrayList<String>(desc.outputRoles.size());
                    for (RecipeDesc.IORoleDef r : desc.outputRoles) {
                        if (r != null) {
                            if (StringUtils.isBlank(r.name)) {
                                withFatal("Plugin recipes output roles must have names");
                            } else if (names.contains(r.name)) {
                                withFatal("Duplicate output roles name: " + r.name);
                            }
                            names.add(r.name);
                        } else {
                            // A null entry is only a warning, since it typically comes from a
                            // trailing comma in the JSON list.
                            withWarning("Null output role in recipe, make sure there is no trailing comma");
                        }
                    }
                }
                // Holds only non-blank, first-seen input role names. The COLUMN param and
                // selectableFrom checks below resolve role names against this map, so an invalid
                // input role also makes those references fail.
                Map<String, RecipeDesc.IORoleDef> inputRolesByName = new HashMap<>();
                if (desc.inputRoles != null) {
                    for (RecipeDesc.IORoleDef r : desc.inputRoles) {
                        if (r != null) {
                            if (StringUtils.isBlank(r.name)) {
                                withFatal("Plugin recipes input roles must have names");
                            } else if (inputRolesByName.containsKey(r.name)) {
                                withFatal("Duplicate input roles name: " + r.name);
                            } else {
                                inputRolesByName.put(r.name, r);
                            }
                        } else {
                            withWarning("Null input role in recipe, make sure there is no trailing comma");
                        }
                    }
                }

                if (desc.params != null) {
                    for (ParamDesc p : desc.params) {
                        if (p == null) {
                            continue;
                        }
                        // Column pickers need an input role to read columns from. Example: a
                        // COLUMNS param with columnRole "main" is fatal unless an input role named
                        // "main" was accepted above.
                        if (p.type == ParamDesc.Type.COLUMN || p.type == ParamDesc.Type.COLUMNS) {
                            if (StringUtils.isBlank(p.columnRole)) {
                                withFatal("No columnRole specified for COLUMN param: " + p.name);
                            } else if (!inputRolesByName.containsKey(p.columnRole)) {
                                withFatal("columnRole specified for COLUMN param '" + p.name + "' does not exist: " + p.columnRole);
                            }
                        }
                    }
                }
                // A missing role named by a selectableFrom field is only a warning, unlike a
                // missing columnRole, which is fatal.
                addWarningInputRoleDoesntExist(inputRolesByName, desc.selectableFromDataset, "selectableFromDataset");
                addWarningInputRoleDoesntExist(inputRolesByName, desc.selectableFromFolder, "selectableFromFolder");
                addWarningInputRoleDoesntExist(inputRolesByName, desc.selectableFromSavedModel, "selectableFromSavedModel");
                // messages holds everything collected by withFatal and withWarning across all
                // checks above.
                return messages;
            }

            private void addWarningInputRoleDoesntExist(Map<String, RecipeDesc.IORoleDef> inputRolesByName, String inputRoleName, String paramName) {
                // An unset selectableFrom field is skipped without any message.
                if (inputRoleName == null) {
                    return;
                }
                if (!inputRolesByName.containsKey(inputRoleName)) {
                    withWarning("inputRole specified in " + paramName + " doesn't exist: " + inputRoleName);
                }
            }
        }.validate();
    }

    /**
     * Resolves the plugin library folder that a loaded recipe's code uses, as an absolute path. An
     * unknown recipeType throws IllegalArgumentException rather than returning null.
     */
    public String getLibFolder(String recipeType) {
        if (!loadedDescs.containsKey(recipeType)) {
            throw new IllegalArgumentException("Recipe " + recipeType + " is not loaded.");
        }
        LoadedCustomCodeRecipeDesc recipeDesc = loadedDescs.get(recipeType);
        // Python and PySpark recipes use the plugin's Python library folder, while Spark Scala and
        // Java recipes use its Java library folder.
        if (recipeDesc.desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.PYTHON || recipeDesc.desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.PYSPARK) {
            File pythonLibDir = pluginsService.getPluginPythonlibFolder(recipeDesc.ownerPluginId);
            return pythonLibDir.getAbsolutePath();
        } else if (recipeDesc.desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.SPARK_SCALA || recipeDesc.desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.JAVA) {
            return pluginsService.getPluginJavalibFolder(recipeDesc.ownerPluginId).getAbsolutePath();
        }
        // Reached for R recipes, which get no library folder from this method.
        return null;
    }

}
