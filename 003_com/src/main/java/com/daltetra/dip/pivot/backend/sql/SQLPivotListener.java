/*
 * Callback receiving pivot stage and per-facet progress; both methods declare
 * InterruptedException.
 */
package com.daltetra.dip.pivot.backend.sql;

public interface SQLPivotListener {
	enum PivotStatus {
		RUNNING_AXES,
		RUNNING_PIVOT,
		DONE
	}
	
	enum FacetStatus {
		RUNNING,
		DONE
	}
	
	void pivotProgress(PivotStatus status) throws InterruptedException;
	
	void facetProgress(int index, FacetStatus status) throws InterruptedException;
}
