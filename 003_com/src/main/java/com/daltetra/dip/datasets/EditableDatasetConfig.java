/*
 * Dataset parameters whose subclasses must declare whether changes are tracked.
 */
package com.daltetra.dip.datasets;

public abstract class EditableDatasetConfig implements DatasetHandler.DatasetParams {
	private static final long serialVersionUID = 1L;
	public abstract boolean keepTrackOfChanges();
}
