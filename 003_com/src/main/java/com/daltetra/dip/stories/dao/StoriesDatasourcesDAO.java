/*
 * Global storage contract for stories datasources held as raw JSON objects, adding key listing and
 * saving, both able to throw IOException.
 */
package com.daltetra.dip.stories.dao;

import com.daltetra.dip.dao.IGlobalDAO;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public interface StoriesDatasourcesDAO extends IGlobalDAO<JsonObject> {
    List<String> listKeys() throws IOException;
    void save(JsonObject datasource) throws IOException;
}
