/*
 * Answers the WorkSetPreparator hooks for a single analysis session, using a stored task location
 * and session id. The base and preprocessing folders are resolved through MLPaths under that
 * session. The split folder comes from the task location alone. Full model ids combine task,
 * session, preprocessing and model ids. The constructors only store values; labels, and in the
 * longer form the user session name and description, go into inherited fields.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.io.File;
import java.util.List;

public class AnalysisWorkSetPreparator extends WorkSetPreparator {

	private MLTask.MLTaskType taskType;
	private MLTaskLoc taskLoc;
    private String sessionId;

    /**
     * This form does not set userSessionName or userSessionDescription.
     */
    public AnalysisWorkSetPreparator(MLTask.MLTaskType taskType, MLTaskLoc taskLoc, String sessionId, List<SimpleKeyValue> labels) {
    	this.taskType = taskType;
    	this.taskLoc = taskLoc;
        this.sessionId = sessionId;
        this.labels = labels;
    }

    public AnalysisWorkSetPreparator(MLTask.MLTaskType taskType, MLTaskLoc taskLoc, String sessionId, String userSessionName, String userSessionDescription, List<SimpleKeyValue> labels) {
    	this.taskType = taskType;
    	this.taskLoc = taskLoc;
        this.sessionId = sessionId;
        this.userSessionName = userSessionName;
        this.userSessionDescription = userSessionDescription;
        this.labels = labels;
    }

	@Override
	File baseFolder() {
		// Resolved again on each call, so taskLoc and sessionId must be set before any hook runs.
		return MLPaths.sessionFolder(taskLoc, sessionId);
	}

	@Override
	MLTask.MLTaskType taskType() {
		return taskType;
	}

	@Override
	File preprocessingFolder(WorkSet.PreprocessingSet ps) {
		// Needs a non-null ps; its preprocessingId picks the folder inside this session.
		return MLPaths.preprocessingFolder(taskLoc, sessionId, ps.preprocessingId);
	}

	@Override
	File splitFolder() {
		// Splits are not per session: preparators for different sessions of the same taskLoc get
		// the same splits folder.
		return taskLoc.getSplitsFolder();
	}

	@Override
	FullModelId fullId(WorkSet.PreprocessingSet ps, WorkSet.ModelingSet ms) {
		// Builds a new id on each call from four parts, so one ps/ms pair in this session always
		// maps to equal inputs.
		return new FullModelId(taskLoc, sessionId, ps.preprocessingId, ms.modelId);
	}

	
}
