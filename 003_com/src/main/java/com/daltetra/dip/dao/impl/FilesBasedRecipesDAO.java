/*
 * Stores recipes as projects/<projectKey>/recipes/<name>.json, optionally with a code payload file
 * beside it named <name>.<extension>, where the extension comes from the recipe type. Reads and
 * writes go through the transaction taken from TransactionContext. save, changeType, rename and
 * delete first invalidate the flow graph service's cache. They then keep the JSON file and the
 * payload file in step: changeType moves the payload to its new extension, rename moves both
 * files, and delete removes both. Payload paths depend on the stored type, so each mutation loads
 * the recipe before moving or deleting anything.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedRecipesDAO extends AbstractStandardDAO<SerializedRecipe> implements RecipesDAO {

    /**
     * Used only to invalidate its cache before every recipe mutation.
     */
    @Autowired
    private FlowGraphService graphService;

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.RECIPE.toHumanReadableString();
    }

    @Override
    protected List<SerializedRecipe> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<SerializedRecipe> ret = new ArrayList<SerializedRecipe>();
        RelFile recipesFolder = getRecipesFolder(projectKey);
        // A missing folder gives an empty list rather than an error.
        if (!t.exists(recipesFolder)) {
            return ret;
        }
        for (RelFile f : t.listFiles(recipesFolder, ExtensionFilter.json())) {
            try {
                String name = StringUtils.removeEnd(f.getLeafName(), ".json");
                // Uses getOrNull_noTag directly, so a file that has vanished is skipped. Read
                // failures are logged with their message chain only, no stack trace, and the loop
                // continues.
                SerializedRecipe sr = getOrNull_noTag(projectKey, name, unsafe);
                if (sr != null) {
                    ret.add(sr);
                }
            } catch (Exception e) {
                logger.error("Failed to read recipe file: " + f + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    @Override
    public List<String> listUsedNames(String projectKey) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile recipesFolder = getRecipesFolder(projectKey);
        if (!t.isDirectory(recipesFolder)) {
            return names;
        }
        for (RelFile rf : t.listFiles(recipesFolder, FileFilter.json())) {
            String fileName = rf.getLeafName();
            if (!StringUtils.endsWith(fileName, ".json")) {
                logger.error("Expected a file with .json extension, got '" + fileName + "'. Skipping.");
            }
            // The last five characters, the length of ".json", are cut, so "prep.json" gives
            // "prep".
            names.add(fileName.substring(0, fileName.length()-5));
        }
        return names;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile recipesFolder = getRecipesFolder(projectKey);
        // exists rather than isDirectory; only files passing the JSON filter are counted.
        if (!t.exists(recipesFolder)) {
            return 0;
        }
        return t.listFiles(recipesFolder, FileFilter.json()).size();
    }

    @Override
    protected SerializedRecipe getOrNull_noTag(String projectKey, String recipeName, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile recipeFile = getDAOFile(projectKey, recipeName);
        if (logger.isTraceEnabled()) {
            logger.trace("Reading recipe file " + recipeFile);
        }
        // A missing file yields null rather than an exception.
        if (!t.isFile(recipeFile)) {
            return null;
        }

        final SerializedRecipe sr;
        if (unsafe) {
            sr = t.readObjectUnsafe(recipeFile, SerializedRecipe.class);
        } else  {
            sr = t.readObject(recipeFile, SerializedRecipe.class);
        }
        // projectKey and name are set from the arguments, so a renamed file is read back under its
        // new name without rewriting its contents.
        sr.projectKey = projectKey;
        sr.name = recipeName;
        return sr;
    }

    @Override
    public void save(String projectKey, String recipeName, SerializedRecipe recipe, @Nullable String payload) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Invalidated before any check or write, so the cache is cleared even when the save then
        // fails.
        this.graphService.invalidateCache();

        RelFile recipeFile = getDAOFile(projectKey, recipeName);
        // With recipe null and a file present, the stored recipe is reloaded and saved again, so
        // effectively only the payload changes. With recipe null and no file, the call fails
        // before anything is written.
        if (t.isFile(recipeFile) && recipe == null) {
            recipe = getMandatoryUnsafe(projectKey, recipeName);
        } else if (recipe == null) {
            throw ErrorContext.iae("Recipe data not given, and no previous version exists");
        }

        // The JSON is saved before the payload, and the payload path uses this recipe's type,
        // given or reloaded, to choose the extension.
        super.save(recipe);

        // A null payload leaves any existing payload file untouched; an empty string writes an
        // empty file.
        if (payload != null) {
            RelFile payloadFile = getPayloadFile(projectKey, recipeName, recipe.type);
            t.writeStringUTF8(payloadFile, payload);
        }
    }

    @Override
    public void changeType(String projectKey, String recipeName, String newType) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        this.graphService.invalidateCache();

        RelFile recipeFile = getDAOFile(projectKey, recipeName);

        // The old payload path must be computed from the old type before recipe.type is
        // overwritten below, or the existing payload file could not be found and moved.
        SerializedRecipe recipe = getMandatoryUnsafe(projectKey, recipeName);
        RelFile payloadFile = getPayloadFile(projectKey, recipeName, recipe.type);

        recipe.type = newType;
        // Written directly with t.writeObject instead of super.save.
        t.writeObject(recipeFile, recipe);

        // Moved only if present, for example prep.sql becomes prep.py when sql_query changes to
        // python.
        if (t.exists(payloadFile)) {
            RelFile newPayloadFile = getPayloadFile(projectKey, recipeName, newType);
            t.moveFile(payloadFile, newPayloadFile);
        }
    }

    @Override
    public void rename(String projectKey, String oldName, String newName) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        this.graphService.invalidateCache();

        // Loaded first because its type is needed to find the payload file after the JSON has
        // moved.
        SerializedRecipe recipe = getMandatoryUnsafe(projectKey, oldName);

        RelFile oldFile = getDAOFile(projectKey, oldName);
        RelFile newFile = getDAOFile(projectKey, newName);

        // An existing target makes the call fail before either file is moved.
        if (t.exists(newFile)) {
            throw new IOException("Target recipe already exists: " + projectKey + "." + newName);
        }
        t.moveFile(oldFile, newFile);

        RelFile payloadFile = getPayloadFile(projectKey, oldName, recipe.type);
        if (t.exists(payloadFile)) {
            RelFile newPayloadFile = getPayloadFile(projectKey, newName, recipe.type);
            t.moveFile(payloadFile, newPayloadFile);
        }
    }

    @Override
    public void delete(String projectKey, String recipeName) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        this.graphService.invalidateCache();

        // Loaded before the JSON is deleted, since the payload path depends on the stored type.
        SerializedRecipe recipe = getMandatoryUnsafe(projectKey, recipeName);

        RelFile recipeFile = getDAOFile(projectKey, recipeName);
        t.deleteFile(recipeFile);

        RelFile payloadFile = getPayloadFile(projectKey, recipeName, recipe.type);
        if (t.exists(payloadFile)) {
            t.deleteFile(payloadFile);
        }
    }

    @Override
    public String getPayloadOrNull(String projectKey, String name) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        // Null is returned both when the recipe does not exist and when it has no payload file.
        SerializedRecipe recipe = getOrNull(projectKey, name);
        if (recipe == null) {
            return null;
        }

        RelFile payloadFile = getPayloadFile(projectKey, name, recipe.type);
        if (!t.isFile(payloadFile)) {
            return null;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Reading payload file " + payloadFile);
        }
        return t.readStringUTF8(payloadFile);
    }

    private RelFile getRecipesFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "recipes");
    }

    private RelFile getPayloadFile(String projectKey, String name, String recipeType) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Recipe name is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(recipeType), "Recipe type is not specified");
        // Listed types map to a shared extension; any other type is used verbatim, so recipe
        // "prep" of type "python" gives prep.py, while type "x" gives prep.x, both in the same
        // folder as prep.json.
        String extension = recipeType;
        switch (recipeType) {
            case "sql_query":
            case "sql_script":
            case "spark_sql_query":
                extension = "sql";
                break;
            case "python":
            case "pyspark":
            case "streaming_pyspark":
            case "cpython":
                extension = "py";
                break;
            case "sparkr":
            case "streaming_sparkr":
                extension = "r";
                break;
            case "spark_scala":
            case "streaming_spark_scala":
                extension = "scala";
                break;
        }
        return new RelFile("projects", projectKey, "recipes", name + "." + extension);
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String name) {
        // A blank name is rejected so no file named just ".json" is addressed.
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Recipe name is not specified");
        return new RelFile(getRecipesFolder(projectKey), name + ".json");
    }
}
