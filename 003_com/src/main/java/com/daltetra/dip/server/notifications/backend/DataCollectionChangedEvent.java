/*
 * Signals a change to a data collection, with the action taken and the items it affected, and
 * exposes the collection as a taggable object so it can be handled as a TaggableObjectEvent.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

public class DataCollectionChangedEvent extends BackendEvent implements TaggableObjectEvent {
    public static final String NAME = "data-collection-change";

    public final DataCollection dataCollection;
    public final TaggableObjectChangedEvent.ActionType action;
    /**
     * Kept as an Iterable, so receivers can walk the items but get no size or index access.
     */
    public final Iterable<AbstractDataCollectionItem> impactedItems;

    public DataCollectionChangedEvent(DataCollection dataCollection, TaggableObjectChangedEvent.ActionType action, Iterable<AbstractDataCollectionItem> impactedItems) {
        this.dataCollection = dataCollection;
        this.action = action;
        this.impactedItems = impactedItems;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        return new TaggableObjectsService.TaggableObjectRef("", ITaggingService.TaggableType.DATA_COLLECTION, dataCollection.getId(), null);
    }
}
