/*
 * Base class for the passes that decide which job activities must run. prune opens a connection to
 * the internal flow-state database, hands it to the subclass's pruneInternal, and closes it
 * afterwards even on failure. It holds caches for activity decisions, generator answers and the
 * job's project, and none of them is ever cleared within an instance. Helpers check target
 * readiness and write log lines indented by depth.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.GeneratorEvaluator;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ComputeRequiredRefreshOfSubgraphs {
	@Autowired protected DatasetsDAO dao;
	@Autowired protected ProjectsDAO projectsDAO;
	@Autowired protected FlowStateInternalDB flowStateInternalDB;
	
	protected final ComputableHashComputer dtComputer;
	protected final RecipeHashComputer ttComputer;
	protected final ObjectHashComparator hashComparator;
	protected final JobActivity topLevelActivity;
	protected final JobDef jobDef;
	
	private SerializedProject project;


	protected Map<JobActivity, Boolean> requiredActivityCache = Maps.newHashMap();
	
	private Map<String, Boolean> generatorExecutionNeededCache = Maps.newHashMap();

	/** Sets the project directly, for tests only */	
	public void setProject_ForTestsOnly(SerializedProject project) {
		this.project = project;
	}
	
	protected boolean cachedIsGeneratorExecutionNeeded(GeneratorEvaluator g, FlowComputable computable, Partition partition) throws Exception {
		// For full id X, partition id P gives "X#P" and no partition gives "X#NP". A false answer
		// is cached as well as a true one.
		String key = computable.getFullId() + "#" + (partition == null ? "NP" : partition.id());
		if (!generatorExecutionNeededCache.containsKey(key)) {
			generatorExecutionNeededCache.put(key, g.isExecutionNeeded(computable, partition));
		}
		return generatorExecutionNeededCache.get(key);	
	}
	
	protected boolean allTargetsExist(DSSDBConnection conn, JobActivity item, int indentLevel) throws Exception {
		infoV(item, indentLevel, "checking target partitions existence");
		// Only the readiness of each target partition is checked
		if (item.getSubgraph() instanceof RecipeRunnableSubgraph || item.getSubgraph() instanceof AbstractPipelineRunnableSubgraph) {
			for (FlowComputable targetDS : item.getSubgraph().getTargets()) {
				Partition targetP = item.getSubgraph().getTargetPartitions().get(targetDS.getFullId());

				DatasetReadiness targetPartitionHash = dtComputer.getCurrentContentHash(conn, targetDS, targetP);
				// The method returns at the first target that is not ready, so later targets are
				// not checked.
				if (!targetPartitionHash.isReady()) {
					infoV(item, indentLevel, "target %s does not exist : activity is needed", prettyDSP(targetDS, targetP));
					return false;
				}
			}
			infoV(item, indentLevel, "all target partitions exist");
			return true;
		} else {
			throw new NotImplementedException();
		}
	}
	
	public ComputeRequiredRefreshOfSubgraphs(ComputableHashComputer dtComputer,
											RecipeHashComputer ttComputer,
											JobDef jobDef,
			JobActivity topLevelActivity) {
		this.dtComputer = dtComputer;
		this.ttComputer =ttComputer;
		this.jobDef = jobDef;
		this.topLevelActivity = topLevelActivity;
		// The comparator is built from the same two hash computers that the subclasses use.
		this.hashComparator = new ObjectHashComparator(dtComputer, ttComputer);
	}
	
	public final void prune() throws Exception {
        // try-with-resources closes the connection whether pruneInternal returns or throws.
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            pruneInternal(conn);
        }

	}

    public abstract void pruneInternal(DSSDBConnection conn) throws Exception;
	protected String prettyDSP(FlowComputable fds, Partition p) {
		// p must not be null. Without a partitioned scheme only the id is printed, otherwise
		// id/partition.
		if (p.getScheme() == null || !p.getScheme().isPartitioned())
			return fds.getFullId();
		else {
			return fds.getFullId() + "/" + p.id();
		}
	}
	
	/**
	 * Always throws. When a cause is given, the exception is rebuilt with the same message and the
	 * cause attached.
	 */
	protected void throwSourceNotReady(FlowComputable fds, Partition p, Throwable notReadyError) {
		IllegalArgumentException e = ErrorContext.iaef("Source dataset '%s' is not ready, can't build", prettyDSP(fds, p));
		if (notReadyError != null) {
			e = new IllegalArgumentException(e.getMessage(), notReadyError);
		}
		throw e;
	}

	
	/**
	 * Storing the answer lets a second parent of the same activity reuse it without a new check.
	 */
	protected boolean cacheAndReturnIsActivityRequired(JobActivity jobActivity, boolean isRequired) {
		requiredActivityCache .put(jobActivity, isRequired);
		return isRequired;
	}

	protected void infoV(JobActivity item, int indentLevel, @PrintFormat String format, Object... args) {
		logger.infoV(DKUtils.indent(indentLevel) + "* " + item.id() + ": " + format, args);
	}

	protected void warnV(JobActivity item, int indentLevel, @PrintFormat String format, Object... args) {
		logger.warnV(DKUtils.indent(indentLevel) + "* " + item.id() + ": " + format, args);
	}
	
	protected void errorV(JobActivity item, int indentLevel, @PrintFormat String format, Object... args) {
		logger.errorV(DKUtils.indent(indentLevel) + "* " + item.id() + ": " + format, args);
	}

	/** Loads the project of this job once, then reuses it */
	protected SerializedProject getProjectUnsafe() throws IOException {
		// Loaded on the first call only; setProject_ForTestsOnly fills the field beforehand so
		// that no load happens.
		if (project == null) {
			project = projectsDAO.getMandatoryUnsafe(jobDef.projectKey);
		}
		return project;
	}


	private static final DKULogger logger = DKULogger.getLogger("dku.flow.compute.prune");
}
