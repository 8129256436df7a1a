/*
 * Standard persistence for web apps, with save able to throw IOException.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.dao.IStandardDAO;

import java.io.IOException;

public interface WebAppsDAO extends IStandardDAO<WebApp> {

    @Override
    void save(WebApp webApp) throws IOException;
}
