/*
 * Pairs a taggable object type and location with a canBeIndependent flag.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.util.AnyLoc;

public record SavedModelDependent(ITaggingService.TaggableType type, AnyLoc loc, boolean canBeIndependent) {
}
