/*
 * Recipe params carrying a selectable connection, held as a String.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;

public interface ParamsWithSelectableConnection {
     String getConnection();

     void setConnection(String connection);

     /**
      * Returns a single UsedConnection for the given taggable object, unlike the list returned for
      * code env usage.
      */
     DatasetConnectionUtils.UsedConnection collectConnectionUsage(TaggableObjectsService.TaggableObject taggableObject);
}
