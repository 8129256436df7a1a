/*
 * Holds the objects array of a directory listing; it stays null if the response omits that key.
 */
package com.daltetra.dip.externalinfras.databricks.http.get;

import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkspaceDirectoryObject;

import java.util.List;

public class DatabricksListWorkspaceDirectoryResponse {

    public List<DatabricksWorkspaceDirectoryObject> objects;

}
