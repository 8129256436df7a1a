/*
 * Shared shape of a published API service or project: name, owner, version and creation tags, and
 * per-group permissions. The annotation ties the type string API_SERVICE or PROJECT to the
 * matching subclass.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;

@PolyJSON({@Mapping(value = PublishedAPIService.class, type = "API_SERVICE"), @Mapping(value = PublishedProject.class, type = "PROJECT")})
public abstract class PublishedItem {
    // One grant: a group and its read, write, deploy and admin flags.
    public static class PermissionItem {
        public String group; 
        public boolean read;
        public boolean write;
        public boolean deploy;
        public boolean admin;
    }

    @JSON.FileTransient
    public String id; // unused on disk
    public String name;
    // Starts as an empty list, so a new item grants nothing.
    public List<PermissionItem> permissions = new ArrayList<>();
    public String owner;
    public VersionTag versionTag;
    public VersionTag creationTag;
}
