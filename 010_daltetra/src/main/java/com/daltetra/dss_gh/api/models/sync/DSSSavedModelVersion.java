/*
 * Abstract base for saved model versions, read from JSON as one of the four subclasses named in
 * the PolyJSON tags. Code that handles each kind differently calls accept with an
 * IDSSSavedModelVersionVisitor.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.HashMap;
import java.util.Map;

/**
 * defaultType is set to the prediction tag, the same tag the first mapping uses for
 * DSSPredictionSavedModelVersion.
 */
@PolyJSON(value = {
	@Mapping(value = DSSPredictionSavedModelVersion.class, type = "prediction"),
	@Mapping(value = DSSClusteringSavedModelVersion.class, type = "clustering"),
	@Mapping(value = DSSFineTuningSavedModelVersion.class, type = "fine-tuning"),
	@Mapping(value = DSSAgentSavedModelVersion.class, type = "agent"),
}, defaultType = "prediction")
public abstract class DSSSavedModelVersion {

	/**
	 * Saved model version full id
	 */
	public String fullModelVersionId;

	/**
	 * Saved model version creation date
	 */
	public String savedModelVersionCreationDate;

	/**
	 * Saved model version name
	 */
	public String name;

	// Starts as an empty map, so it is not null unless deserialization sets it to null.
	public Map<String, Object> details = new HashMap<>();

	public abstract void accept(IDSSSavedModelVersionVisitor v);

	@Override
	public String toString() {
		// Prints only the base fields and labels the output with the base class name; subclass
		// fields appear only if a subclass overrides this.
		return "DSSSavedModelVersion{" +
				"fullModelVersionId='" + fullModelVersionId + '\'' +
				", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
				", name='" + name + '\'' +
				", details=" + details +
				'}';
	}
}
