/*
 * Abstract base for published items, stored as JSON whose type tag picks the concrete class:
 * API_SERVICE for PublishedAPIService and PROJECT for PublishedProject.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.datamodel.config.PublishedAPIService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.PublishedProject;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;

@PolyJSON({
    @Mapping(value = PublishedAPIService.class, type = "API_SERVICE"),
    @Mapping(value = PublishedProject.class, type = "PROJECT")
})
public abstract class PublishedItem {

    @JSON.FileTransient
    public String id;
    public String name;

    // Starts as an empty list rather than null, so a new item grants no group any rights.
    public List<PermissionItem> permissions = new ArrayList<>();
    public String owner;
    public VersionTag versionTag;
    public VersionTag creationTag;

    public static class PermissionItem {
        public String group;
        /**
         * Per-group rights for this item; each flag is false unless set.
         */
        public boolean read, write, deploy, admin;
    }

}
