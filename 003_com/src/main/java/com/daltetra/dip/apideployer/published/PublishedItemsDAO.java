/*
 * Global DAO contract for published items, adding save to the IGlobalDAO operations.
 */
package com.daltetra.dip.apideployer.published;

import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.dao.IGlobalDAO;

import java.io.IOException;

public interface PublishedItemsDAO extends IGlobalDAO<PublishedItem> {
    void save(PublishedItem publishedItem) throws IOException;
}
