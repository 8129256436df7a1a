/*
 * Event contract for notifications about a single taggable object, identified by the reference its
 * getter returns.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.TaggableObjectsService;

public interface TaggableObjectEvent extends DSSEvent {
    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef();
}
