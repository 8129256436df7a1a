/*
 * Drives the compute-once flow shared by split generators. A subclass supplies a policy id, an
 * expected instance id and the work of writing files. updateSplitIfNeeded_NT writes the files and
 * a JSON descriptor only when no descriptor for that instance id exists yet. A process-wide
 * multimap records which instance ids are being computed for each task while the work runs, and a
 * finally block drops the mark. Because the descriptor is saved only after the subclass returns,
 * its presence signals a finished split.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class SplitGenerator {

    protected MLTaskLoc taskLoc;
    protected AnalysisCoreParams coreParams;
    protected AuthCtx authCtx;

    protected String scriptStepsStr;
    protected String scriptStepsPrettyStr;

    @Autowired private AnalysisDataService analysisDataService;

    public SplitGenerator(MLTaskLoc taskLoc, AnalysisCoreParams coreParams, AuthCtx authCtx) {
        this.taskLoc = taskLoc;
        this.coreParams = coreParams;

        // Both compact and pretty JSON of the script steps are kept; subclasses can hash the
        // pretty form into their policy id.
        this.scriptStepsStr = JSON.json(coreParams.script.steps);
        this.scriptStepsPrettyStr = JSON.pretty(coreParams.script.steps);

        this.authCtx = authCtx;
    }
    
    public Schema getSplitSchema() throws Exception {
    	// Relies on the injected service, so it only works once the instance has been autowired,
    	// as the factory does.
    	return analysisDataService.getInferredSchemaForML_NT(coreParams, authCtx);
    }

    /**
     * Shared by every generator and guarded by the class lock through the synchronized accessors.
     */
    private static final Multimap<MLTaskLoc, String> splitsBeingComputed = HashMultimap.create();

    /**
     * @return The ids of the splits that are being computed for this task
     */
    public static synchronized Collection<String> getSplitsBeingComputed(MLTaskLoc taskLoc) {
        // Returns a snapshot copy of this task's ids. It is empty, never null, when the task has
        // none.
        return new HashSet<>(splitsBeingComputed.get(taskLoc));
    }

    private static synchronized void setSplitBeingComputed(MLTaskLoc taskLoc, String splitId) {
        // Marking the same id twice at once for a task trips this assertion when assertions are
        // on; without them HashMultimap simply keeps one entry.
        assert !splitsBeingComputed.get(taskLoc).contains(splitId);
        splitsBeingComputed.put(taskLoc, splitId);
    }
    
    private static synchronized void setSplitNotBeingComputed(MLTaskLoc taskLoc, String splitId) {
        assert splitsBeingComputed.get(taskLoc).contains(splitId);
        splitsBeingComputed.remove(taskLoc, splitId);
    }

    public abstract String getPolicyId() throws IOException;

    public abstract String getExpectedInstanceId_NT() throws IOException;

    protected void expandFilterParams() { }

    public boolean splitsAreUpToDate_NT() throws IOException {

        String policyId = getPolicyId();
        String expectedInstanceId = getExpectedInstanceId_NT();

        logger.infoV("Checking if splits are up to date. Policy: %s, instance id: %s", policyId, expectedInstanceId);

        return findSplit(policyId, expectedInstanceId) != null;
    }

    public void updateSplitIfNeeded_NT() throws Exception {

        // Runs before the ids are computed, so the ids reflect the expanded filter settings.
        expandFilterParams();

        String expectedPolicyId = getPolicyId();
        String expectedInstanceId = getExpectedInstanceId_NT();

        SplitDesc matchingSplit = findSplit(expectedPolicyId, expectedInstanceId);

        // Only the descriptor file for the instance id is checked; the policy id plays no part in
        // the match.
        if (matchingSplit != null) {
            return; // Already have expected split
        }
        
        SplitDesc newDesc = initSplitDesc(expectedPolicyId, expectedInstanceId, getSplitSchema());
        setSplitBeingComputed(taskLoc, expectedInstanceId);
        
        try {
            SplitDesc updatedSplitDesc = updateSplitAndSplitDesc(newDesc, expectedInstanceId);
            // The descriptor is written after the split files, so a failure leaves no descriptor
            // and the next call recomputes.
            JSON.prettyToFile(updatedSplitDesc, getSplitDescFile(expectedInstanceId));
        }
        finally {
            setSplitNotBeingComputed(taskLoc, expectedInstanceId);
        }
    }

    public abstract SplitDesc initSplitDesc(String policyId, String instanceId, Schema splitSchema);

    public abstract SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception;

    public File getSplitDescFile(String expectedInstanceId) {
        return new File(taskLoc.getSplitsFolder(), expectedInstanceId + ".json");
    }

    public SplitDesc getUpToDateSplitDesc() throws IOException {
        // The full check runs only when assertions are enabled; otherwise this may return null.
        assert splitsAreUpToDate_NT();
        return findSplit(getPolicyId(), getExpectedInstanceId_NT());
    }

    private SplitDesc findSplit(String expectedPolicyId, String expectedInstanceId) {
        File splitDescFile = getSplitDescFile(expectedInstanceId);
        // A missing descriptor file and a file that cannot be parsed both count as no split.
        if (!splitDescFile.isFile()) {
            return null;
        }

        try {
            return JSON.parseFile(splitDescFile, SplitDesc.class);
        } catch (IOException e) {
            logger.warn(String.format("Failed to read split desc file (policyId=%s, instanceId=%s)", expectedPolicyId, expectedInstanceId), e);
            return null;
        }
    }

    
    
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.splits");

}
