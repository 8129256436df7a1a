/*
 * Holds a single public resourceId string, with no logic or default value.
 */
package com.daltetra.lambda.model.serverconfig;

public class ManagedFolderResource {

    public String resourceId;

}
