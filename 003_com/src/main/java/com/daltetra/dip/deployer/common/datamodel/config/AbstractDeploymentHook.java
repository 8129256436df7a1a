/*
 * Base of deployment hooks, read from JSON by type tag; "inline" maps to DeploymentHook. A hook
 * starts enabled.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
        @Mapping(type = "inline", value = DeploymentHook.class)
})
public abstract class AbstractDeploymentHook {

    public boolean enabled = true;

}
