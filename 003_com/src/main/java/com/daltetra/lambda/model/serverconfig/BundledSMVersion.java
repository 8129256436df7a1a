/*
 * Records which saved model version a bundled model came from, with its names, bundled id and task
 * type.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;

public class BundledSMVersion {
	public String originalProjectKey;
	public String originalSavedModelId;
	public String originalSavedModelName;
	public String originalSavedModelVersion;
	public String originalSavedModelVersionName;
	public String id;
	public MLTask.MLTaskType modelType;

	public FullModelId getOriginalFullModelId() {
		// Only the project key, model id and version id form the identifier; the name fields are
		// left out.
		return new FullModelId(originalProjectKey, originalSavedModelId, originalSavedModelVersion);
	}
}
