/*
 * Global DAO contract for published items that adds save on top of IGlobalDAO.
 */
package com.daltetra.dip.deployer.common.published;

import com.daltetra.dip.dao.IGlobalDAO;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;

import java.io.IOException;

public interface PublishedItemsDAO extends IGlobalDAO<PublishedItem> {
    void save(PublishedItem publishedItem) throws IOException;
}
