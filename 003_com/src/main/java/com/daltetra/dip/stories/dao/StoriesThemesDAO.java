/*
 * Global storage contract for stories themes held as raw JSON objects, adding key listing and
 * saving with IOException.
 */
package com.daltetra.dip.stories.dao;

import com.daltetra.dip.dao.IGlobalDAO;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public interface StoriesThemesDAO extends IGlobalDAO<JsonObject> {
    List<String> listKeys() throws IOException;
    void save(JsonObject theme) throws IOException;
}
