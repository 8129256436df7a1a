/*
 * Visitor over the four saved model version kinds; each method defaults to doing nothing, so an
 * implementation overrides only the kinds it handles.
 */
package com.daltetra.dss_gh.api.models.sync;

public interface IDSSSavedModelVersionVisitor {
	default void visit(DSSPredictionSavedModelVersion dssPredictionSavedModelVersion) {
	}

	default void visit(DSSClusteringSavedModelVersion dssClusteringSavedModelVersion) {
	}

	default void visit(DSSFineTuningSavedModelVersion dssFineTuningSavedModelVersion) {
	}

	default void visit(DSSAgentSavedModelVersion dssAgentSavedModelVersion) {
	}
}
