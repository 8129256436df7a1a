package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.common.base.Preconditions;

import java.util.List;

public class DatasetChangedEvent extends BackendEvent implements ProjectEvent, TaggableObjectEvent {

	public static final String NAME = "dataset-change";

	public final AnyLoc fullDatasetName;
	public final List<String> partitions;
	// after a dataset is deleted, a last event with isDeleted is posted
	// This lets clients know that the dataset has been entirely clear (all partitions), and that
	// cached information about the dataset should be cleared.
	public final boolean isDeleted;

	/**
	 * Throws NullPointerException on a null location or partition list; an empty list is accepted.
	 */
	public DatasetChangedEvent(AnyLoc fullDatasetName, List<String> partitions, boolean isDeleted) {
		this.fullDatasetName = Preconditions.checkNotNull(fullDatasetName);
		this.partitions = Preconditions.checkNotNull(partitions);
		this.isDeleted = isDeleted;
	}

	/**
	 * Takes the narrower DatasetLoc type and always posts a non-deleting change.
	 */
	public DatasetChangedEvent(DatasetLocUtils.DatasetLoc fullDatasetName, List<String> partitions) {
		this(fullDatasetName, partitions, false);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getProjectKey() {
		// Uses the key as given, while getTaggableObjectRef uses the resolved location.
		return fullDatasetName.getProjectKey();
	}

	@Override
	public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
		return new TaggableObjectsService.TaggableObjectRef(fullDatasetName.resolved().getProjectKey(), ITaggingService.TaggableType.DATASET, fullDatasetName.resolved().getId());
	}
}
