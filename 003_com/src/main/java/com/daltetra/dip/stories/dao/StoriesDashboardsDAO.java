/*
 * Global storage contract for stories dashboards: on top of IGlobalDAO it adds listing all keys
 * and saving one dashboard, and both may throw IOException.
 */
package com.daltetra.dip.stories.dao;

import com.daltetra.dip.dao.IGlobalDAO;
import com.daltetra.dip.stories.model.StoriesDashboard;

import java.io.IOException;
import java.util.List;

public interface StoriesDashboardsDAO extends IGlobalDAO<StoriesDashboard> {
    List<String> listKeys() throws IOException;
    void save(StoriesDashboard dashboard) throws IOException;
}
