/*
 * Base for loaded plugin element descriptors. The id and owning plugin id are fixed when the
 * object is built. The folder name and display rank can change afterwards. Subclasses must supply
 * the type and params.
 */
package com.daltetra.dip.custom;

import java.io.Serializable;

public abstract class AbstractElementLoadedDesc implements IElementLoadedDesc, Serializable {
    private static final long serialVersionUID = 1L;
    public final String id;
    public String folderName;
    public final String ownerPluginId;
    public int displayOrderRank;
    /**
     * Both final ids stay null for the life of an object built this way.
     */
    public AbstractElementLoadedDesc() {
        this.id = null;
        this.ownerPluginId = null;
    }
    public AbstractElementLoadedDesc(String id, String ownerPluginId) {
        this.id = id;
        this.ownerPluginId = ownerPluginId;
    }

    @Override
    public String getOwnerPluginId() {
        return ownerPluginId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public String getFolderName() {
        return this.folderName;
    }
}
