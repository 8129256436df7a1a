/*
 * Declares recipe storage beyond the standard DAO operations: used names per project, saving with
 * an optional description, renaming by id, raw payload lookup, and changing a recipe's type.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.SerializedRecipe;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface RecipesDAO extends IStandardDAO<SerializedRecipe> {
    List<String> listUsedNames(String projectKey) throws IOException;

    void save(String projectKey, String id, SerializedRecipe recipe, @Nullable String description) throws IOException;

    void rename(String projectKey, String oldId, String newId) throws IOException;

    String getPayloadOrNull(String projectKey, String id) throws IOException;

    void changeType(String projectKey, String id, String newType) throws IOException;
}
