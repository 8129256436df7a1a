/*
 * Spring service for story themes kept as raw JSON objects, following the same pattern as the
 * datasource service. Reads go straight to the DAO, while create, update and delete first set or
 * validate the id or key.
 */
package com.daltetra.dip.stories.service;

import com.daltetra.dip.stories.dao.StoriesThemesDAO;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoriesThemesService {

    @Autowired private StoriesThemesDAO storiesThemesDAO;

    public List<String> listThemeKeys() throws IOException {
        return storiesThemesDAO.listKeys();
    }

    public List<JsonObject> listThemes() throws IOException {
        return storiesThemesDAO.list();
    }

    public List<JsonObject> listThemesUnsafe() throws IOException {
        return storiesThemesDAO.listUnsafe();
    }

    public JsonObject getTheme(String themeKey) throws IOException {
        return storiesThemesDAO.getOrNull(themeKey);
    }

    public JsonObject getThemeUnsafe(String themeKey) throws IOException {
        return storiesThemesDAO.getOrNullUnsafe(themeKey);
    }

    public JsonObject getMandatoryTheme(String themeKey) throws IOException {
        return storiesThemesDAO.getMandatory(themeKey);
    }

    public boolean hasTheme(String themeKey) throws IOException {
        return storiesThemesDAO.exists(themeKey);
    }

    public JsonObject createTheme(JsonObject theme) throws IOException {
        Preconditions.checkNotNull(theme, "theme cannot be null");
        // Creating replaces any caller-supplied id with a new random UUID and mutates the passed
        // object, which is returned after saving.
        theme.addProperty("id", UUID.randomUUID().toString());
        storiesThemesDAO.save(theme);
        return theme;
    }

    public JsonObject updateTheme(JsonObject theme) throws IOException {
        Preconditions.checkNotNull(theme, "theme cannot be null");
        // Update needs an existing "id" that is neither JSON null nor blank. This first check
        // guards the get("id") call in the next one, and a failing check throws
        // IllegalArgumentException before anything is saved.
        Preconditions.checkArgument(theme.has("id") && !theme.get("id").isJsonNull(), "theme.id cannot be null");
        Preconditions.checkArgument(!StringUtils.isBlank(theme.get("id").getAsString()), "theme.id cannot be null or empty");
        storiesThemesDAO.save(theme);
        return theme;
    }

    public void deleteTheme(String themeKey) throws IOException {
        // A blank key fails here instead of reaching the DAO.
        Preconditions.checkArgument(!StringUtils.isBlank(themeKey), "themeKey cannot be null or empty");
        storiesThemesDAO.delete(themeKey);
    }
}
