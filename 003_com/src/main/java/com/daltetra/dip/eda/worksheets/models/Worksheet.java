/*
 * Holds a taggable statistics worksheet: its project, optional id, data specification, display
 * name and a tree of cards rooted at rootCard. The project key and id carry the file-transient
 * annotation, and the project key is also used to resolve the worksheet's input dataset name.
 */
package com.daltetra.dip.eda.worksheets.models;

import com.daltetra.dip.eda.compute.sampling.DataSpec;
import com.daltetra.dip.eda.worksheets.cards.WorksheetRootCard;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
@SuppressWarnings("serial")
public class Worksheet extends TaggableObjectsService.TaggableObject {
    @JSON.FileTransient public String projectKey;
    /**
     * Stays null until setId assigns one.
     */
    @JSON.FileTransient public @Nullable String id;
    public DataSpec dataSpec;
    public WorksheetRootCard rootCard = new WorksheetRootCard();
    public String name = "Worksheet";
    
    public void refreshCardTree() {
        // fixup returns a card tree that replaces rootCard, and the cast requires that tree's root
        // to be a WorksheetRootCard.
        this.rootCard = (WorksheetRootCard) rootCard.fixup();
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    public AnyLoc getDatasetLoc() {
        // The dataset name is resolved relative to the worksheet's own project, and dataSpec must
        // be set or this throws NullPointerException.
        return DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, dataSpec.inputDatasetSmartName);
    }

    @Override
    public String getId() {
        return this.id;
    }

    public DataSpec getDataSpec() {
        return dataSpec;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.STATISTICS_WORKSHEET;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
