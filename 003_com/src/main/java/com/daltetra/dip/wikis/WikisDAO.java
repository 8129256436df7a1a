/*
 * Contract for loading and saving a project's wiki, keyed by project key.
 */
package com.daltetra.dip.wikis;

import java.io.IOException;

public interface WikisDAO {

    Wiki get(String projectKey) throws IOException;
    
    Wiki getUnsafe(String projectKey) throws IOException;
    
    void save(Wiki wiki) throws IOException;
}
