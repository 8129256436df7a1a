/*
 * Spring service that stores story datasources as raw JSON objects through the DAO. Listing,
 * lookup and existence checks pass straight through. Create and update add id handling and
 * argument checks before the same DAO save, and delete checks its key first.
 */
package com.daltetra.dip.stories.service;

import com.daltetra.dip.stories.dao.StoriesDatasourcesDAO;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoriesDatasourcesService {

    @Autowired private StoriesDatasourcesDAO storiesDatasourcesDAO;

    public List<String> listDatasourceKeys() throws IOException {
        return storiesDatasourcesDAO.listKeys();
    }

    public List<JsonObject> listDatasources() throws IOException {
        return storiesDatasourcesDAO.list();
    }

    public List<JsonObject> listDatasourcesUnsafe() throws IOException {
        return storiesDatasourcesDAO.listUnsafe();
    }

    public JsonObject getDatasource(String datasourceKey) throws IOException {
        return storiesDatasourcesDAO.getOrNull(datasourceKey);
    }

    public JsonObject getDatasourceUnsafe(String datasourceKey) throws IOException {
        return storiesDatasourcesDAO.getOrNullUnsafe(datasourceKey);
    }

    public JsonObject getMandatoryDatasource(String datasourceKey) throws IOException {
        return storiesDatasourcesDAO.getMandatory(datasourceKey);
    }

    public boolean hasDatasource(String datasourceKey) throws IOException {
        return storiesDatasourcesDAO.exists(datasourceKey);
    }

    public JsonObject createDatasource(JsonObject datasource) throws IOException {
        Preconditions.checkNotNull(datasource, "datasource cannot be null");
        // Any id already in the JSON is overwritten, so each create assigns a fresh random UUID
        // even when the caller supplied one. The caller's object is changed in place and then
        // returned.
        datasource.addProperty("id", UUID.randomUUID().toString());
        storiesDatasourcesDAO.save(datasource);
        return datasource;
    }

    public JsonObject updateDatasource(JsonObject datasource) throws IOException {
        Preconditions.checkNotNull(datasource, "datasource cannot be null");
        // The checks run in order, so get("id") is only read once the property is known to exist
        // and not be JSON null. A blank string such as " " then fails the next check. Any failure
        // throws IllegalArgumentException and nothing is saved.
        Preconditions.checkArgument(datasource.has("id") && !datasource.get("id").isJsonNull(), "datasource.id cannot be null");
        Preconditions.checkArgument(!StringUtils.isBlank(datasource.get("id").getAsString()), "datasource.id cannot be null or empty");
        storiesDatasourcesDAO.save(datasource);
        return datasource;
    }

    public void deleteDatasource(String datasourceKey) throws IOException {
        // Null, empty or whitespace-only keys are rejected here and never reach the DAO delete.
        Preconditions.checkArgument(!StringUtils.isBlank(datasourceKey), "datasourceKey cannot be null or empty");
        storiesDatasourcesDAO.delete(datasourceKey);
    }
}
