/*
 * Serves recipes and their payloads from two in-memory maps filled through register, for code that
 * needs a RecipesDAO without storage. Every lookup keys on the recipe name alone and ignores the
 * project key, while list filters the stored recipes by their own projectKey field. getMandatory
 * turns a missing name into NotFoundException instead of returning null.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class ManualRecipesDAO extends AbstractStandardDAO<SerializedRecipe> implements RecipesDAO {
    /**
     * Shares its keys with recipes because register writes both, so a name that resolves to a
     * recipe also resolves to its payload, which may itself be null.
     */
    Map<String, String> payloads = Maps.newHashMap();
    Map<String, SerializedRecipe> recipes = Maps.newHashMap();

    /**
     * A second register under the same name replaces both the recipe and the payload together.
     */
    public void register(String name, SerializedRecipe s, String payload) {
        this.payloads.put(name, payload);
        this.recipes.put(name, s);
    }


    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.RECIPE.toHumanReadableString();
    }

    @Override
    public SerializedRecipe getOrNull(String projectKey, String name) throws IOException {
        // The project key plays no part, so a recipe registered as "r1" comes back for any project
        // key.
        return recipes.get(name);
    }


    @Override
    public SerializedRecipe getOrNull_noTag(String projectKey, String name, boolean unsafe) throws IOException {
        return recipes.get(name);
    }
    @Override
    public SerializedRecipe getMandatory(String projectKey, String name) throws IOException {
        SerializedRecipe recipe = recipes.get(name);
        if (recipe == null) {
            // The message names the qualified form even though the lookup used the bare name; for
            // project "P" and name "r1" it ends with "does not exist: P.r1".
            throw new NotFoundException(getHumanReadableType() + " does not exist: " + projectKey + "." + name);
        }
        return recipe;
    }

    @Override
    public String getPayloadOrNull(String projectKey, String name) throws IOException {
        return payloads.get(name);
    }

    @Override
    public void save(String projectKey, String name, SerializedRecipe definition, @Nullable String payload) throws IOException {

    }

    @Override
    public void rename(String projectKey, String oldName, String newName) throws IOException {

    }

    @Override
    public void changeType(String projectKey, String recipeName, String newType) throws IOException {

    }

    @Override
    public void delete(String projectKey, String name) throws IOException {

    }

    @Override
    public List<SerializedRecipe> list(String projectKey) throws IOException {
        // Unlike the lookups, this filters on the recipe's own projectKey field, so a recipe found
        // by getOrNull for some project is listed for that project only if the field matches.
        return recipes.values().stream().filter(x -> projectKey.equals(x.projectKey)).collect(Collectors.toList());
    }

    @Override
    public List<SerializedRecipe> listUnsafe(String projectKey) throws IOException {
        return list(projectKey);
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        return recipes.size();
    }

    @Override
    public boolean exists(String projectKey, String id) throws IOException {
        return recipes.containsKey(id);
    }

    @Override
    public List<String> listUsedNames(String projectKey) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    protected List<SerializedRecipe> list_noTag(String projectKey, boolean unsafe) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        throw new NotImplementedException();
    }


}
