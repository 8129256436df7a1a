/*
 * Keeps in memory, for each user identifier and project key, the flow tools that are open and
 * which one of them is current. The public methods build a tool handler from a type name, register
 * it under a generated id, switch to it or stop it, and read handlers back. Whenever the current
 * tool changes, closeUseless stops the tools that are no longer needed. Sessions are created
 * lazily on first lookup. All of this state lives in one shared map, guarded by the instance lock
 * that every public method takes.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.ActiveFlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowToolType;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.UserSessions;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.UserSessionsInProject;
import com.daltetra.dip.dataflow.graphtools.ColumnUsageView;
import com.daltetra.dip.dataflow.graphtools.ConnectionsView;
import com.daltetra.dip.dataflow.graphtools.ConsistencyTool;
import com.daltetra.dip.dataflow.graphtools.CopyTool;
import com.daltetra.dip.dataflow.graphtools.CountOfRecordsView;
import com.daltetra.dip.dataflow.graphtools.CreatedByCobuildView;
import com.daltetra.dip.dataflow.graphtools.CreationView;
import com.daltetra.dip.dataflow.graphtools.CustomFieldsView;
import com.daltetra.dip.dataflow.graphtools.DataQualityView;
import com.daltetra.dip.dataflow.graphtools.FileformatsView;
import com.daltetra.dip.dataflow.graphtools.FilesizeView;
import com.daltetra.dip.dataflow.graphtools.FlowZonesView;
import com.daltetra.dip.dataflow.graphtools.HiveModeView;
import com.daltetra.dip.dataflow.graphtools.ImpalaWriteView;
import com.daltetra.dip.dataflow.graphtools.InterestsView;
import com.daltetra.dip.dataflow.graphtools.LastBuildDurationView;
import com.daltetra.dip.dataflow.graphtools.LastBuildView;
import com.daltetra.dip.dataflow.graphtools.LastCobuildEditByDateView;
import com.daltetra.dip.dataflow.graphtools.LastModificationView;
import com.daltetra.dip.dataflow.graphtools.PartitioningView;
import com.daltetra.dip.dataflow.graphtools.PartitionsView;
import com.daltetra.dip.dataflow.graphtools.PipelinesView;
import com.daltetra.dip.dataflow.graphtools.PropagateSchemaTool;
import com.daltetra.dip.dataflow.graphtools.RecentActivityView;
import com.daltetra.dip.dataflow.graphtools.RecipesCodeEnvsView;
import com.daltetra.dip.dataflow.graphtools.RecipesEnginesView;
import com.daltetra.dip.dataflow.graphtools.RecipesTypesView;
import com.daltetra.dip.dataflow.graphtools.ScenariosView;
import com.daltetra.dip.dataflow.graphtools.SparkConfigView;
import com.daltetra.dip.dataflow.graphtools.TagsView;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper.PipelineType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.AchievementsService.AchievementId;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowToolsService {
	@Autowired
	AchievementsService achievementsService;
	@Autowired
	UsersService usersService;
	/**
	 * Keyed by AuthCtx.getIdentifier(). HashMap is not thread-safe; it is reached only through
	 * getForUser, which is called only from the synchronized getUserSessions.
	 */
	private Map<String, UserSessions> users = new HashMap<String, UserSessions>();

	
	/**
	 * Stops every tool except the current one. A PROPAGATE_SCHEMA tool is kept while no tool is
	 * current or while the current tool is also PROPAGATE_SCHEMA. For example, with active
	 * {PROPAGATE_SCHEMA-a, TAGS-b} and TAGS-b current, PROPAGATE_SCHEMA-a is closed; if nothing is
	 * current, TAGS-b is closed and PROPAGATE_SCHEMA-a stays open.
	 */
	private void closeUseless(UserSessionsInProject ups) {
		Set<String> toClose = new HashSet<String>();
		ActiveFlowTool currentlyActive = null;
		// If currentId names a tool missing from the map, currentlyActive stays null, so
		// PROPAGATE_SCHEMA tools are kept as in the no-current case.
		if (ups.currentId != null) {
			currentlyActive = ups.active.get(ups.currentId);
		} 
		for (ActiveFlowTool at : ups.active.values()) {
			if (!at.id.equals(ups.currentId)) {
				switch (at.type) {
				case PROPAGATE_SCHEMA:
					// Kept open unless a tool of another type is currently active
					if (currentlyActive != null && currentlyActive.type != at.type) {
						toClose.add(at.id);
					}
					break;
				default:
					toClose.add(at.id);
				}
			}
		}
		// Ids are collected first because stopAndRemove removes entries from ups.active; removing
		// them while iterating its values would throw ConcurrentModificationException.
		for (String tc : toClose) {
			logger.infoV("Closing not-useful tool : %s", tc);
			stopAndRemove(ups, tc);
		}
	}

	/**
	 * Throws IllegalArgumentException-style errors for unknown ids. The entry is removed before
	 * stop() runs, so it is gone from the session even if stop() throws.
	 */
	private void stopAndRemove(UserSessionsInProject ups, String toolId) {
		ActiveFlowTool at = ups.active.get(toolId);
		if (at == null) {
			throw ErrorContext.iaef("Tool not active: %s", toolId);
		} else {
			ups.active.remove(toolId);
			at.handler.stop();
		}
	}

	/**
	 * Checks the id before making it current, so currentId never points at an unregistered tool
	 * here; closeUseless then stops the tools left behind.
	 */
	public synchronized UserSessionsInProject switchTo(AuthCtx user, String projectKey, String toolId) {
		UserSessionsInProject ups = getUserSessions(user, projectKey);
		if (!ups.active.containsKey(toolId)) {
			throw ErrorContext.iaef("Tool not active: %s", toolId);
		}
		ups.currentId = toolId;
		closeUseless(ups);
		return ups;
	}

	/**
	 * Clears the current tool, after which closeUseless keeps only PROPAGATE_SCHEMA tools open.
	 */
	public synchronized UserSessionsInProject setDefaultActive(AuthCtx user, String projectKey) {
		UserSessionsInProject ups = getUserSessions(user, projectKey);
		ups.currentId = null;
		closeUseless(ups);
		return ups;
	}

	/**
	 * FlowToolType.valueOf throws IllegalArgumentException for an unknown name and
	 * NullPointerException for a null one. A null name therefore fails here, before the
	 * checkNotNull in getFlowToolHandler is reached.
	 */
	public synchronized UserSessionsInProject startTool(AuthCtx authCtx, String projectKey, String type, JsonObject toolInitialData) throws IOException {
		FlowToolType toolType = FlowToolType.valueOf(type);
		AbstractFlowTool newTool = getFlowToolHandler(toolType, authCtx, projectKey, toolInitialData);
		return makeToolActive(authCtx, projectKey, type, toolInitialData, newTool);
	}

	/**
	 * Accepts an already built handler, for example one returned by getTool. The recorded type
	 * comes from the type string, not from the handler's class.
	 */
	public synchronized UserSessionsInProject makeToolActive(AuthCtx authCtx, String projectKey, String type, JsonObject toolInitialData, AbstractFlowTool tool) throws IOException {
		UserSessionsInProject ups = getUserSessions(authCtx, projectKey);

		logger.infoV("Making tool into active one type=%s for user=%s project=%s",
				type, authCtx.getIdentifier(),
				projectKey);
		
		ActiveFlowTool newTool = new ActiveFlowTool();
		newTool.type = FlowToolType.valueOf(type);
        newTool.toolInitialData = toolInitialData;
        newTool.handler = tool;
        // Only handlers that implement FlowView trigger the achievement; other tools are
        // registered without it.
        if (newTool.handler instanceof FlowView) {
        	achievementsService.win(authCtx, AchievementId.COLORS_OF_THE_WIND);
        }
        // Id is the type name, a dash and the current epoch milliseconds, such as "TAGS-" followed
        // by the time. It is stored and made current before closeUseless runs, so the new tool is
        // never the one closed.
        newTool.id = type +  "-" + System.currentTimeMillis();
        ups.active.put(newTool.id, newTool);
        ups.currentId = newTool.id;
        closeUseless(ups);
        
        return ups;
	}

	/**
	 * Builds a handler without registering it in any session, so nothing here tracks or stops it
	 * unless it is passed to makeToolActive.
	 */
	public synchronized AbstractFlowTool getTool(AuthCtx authCtx, String projectKey, String type, JsonObject toolInitialData) throws IOException {
        FlowToolType toolType = FlowToolType.valueOf(type);
        return getFlowToolHandler(toolType, authCtx, projectKey, toolInitialData);
	}
	
	/**
	 * Maps each tool type to its handler. Only some constructors take toolInitialData: propagate
	 * schema, code envs, recent activity and copy. The two cobuild views also receive
	 * usersService.
	 */
	private AbstractFlowTool getFlowToolHandler(FlowToolType type, AuthCtx authCtx, String projectKey, JsonObject toolInitialData) throws IOException {
		Preconditions.checkNotNull(type, "Flow tool type not specified");

		switch (type) {
		case PROPAGATE_SCHEMA:
            return new PropagateSchemaTool(authCtx, projectKey, toolInitialData);
		case FLOW_ZONES:
			return new FlowZonesView(authCtx, projectKey);
        case TAGS:
            return new TagsView(authCtx, projectKey);
        case CUSTOM_FIELDS:
        	return new CustomFieldsView(authCtx, projectKey);
        case CONNECTIONS:
            return new ConnectionsView(authCtx, projectKey);
        case COUNT_OF_RECORDS:
            return new CountOfRecordsView(authCtx, projectKey);
        case FILESIZE:
            return new FilesizeView(authCtx,  projectKey);
        case FILEFORMATS:
        	return new FileformatsView(authCtx, projectKey);
        case RECIPES_ENGINES:
            return new RecipesEnginesView(authCtx, projectKey);
        case RECIPES_CODE_ENVS:
            return new RecipesCodeEnvsView(authCtx, projectKey, toolInitialData);
        case RECIPES_TYPES:
            return new RecipesTypesView(authCtx, projectKey);

        case IMPALA_WRITE_MODE:
        	return new ImpalaWriteView(authCtx, projectKey);
        case HIVE_MODE:
        	return new HiveModeView(authCtx, projectKey);
        case SPARK_CONFIG:
        	return new SparkConfigView(authCtx, projectKey);

        // The three pipeline types share one view class and differ only in the PipelineType
        // passed.
        case SPARK_PIPELINES:
            return new PipelinesView(authCtx, projectKey, PipelineType.SPARK);
        case SQL_PIPELINES:
        	return new PipelinesView(authCtx, projectKey, PipelineType.SQL);
        case CDE_PIPELINES:
        	return new PipelinesView(authCtx, projectKey, PipelineType.CDE);

        case PARTITIONING:
            return new PartitioningView(authCtx, projectKey);
        case PARTITIONS:
            return new PartitionsView(authCtx, projectKey);

        case SCENARIOS:
            return new ScenariosView(authCtx, projectKey);
        case CREATION:
            return new CreationView(authCtx, projectKey);
        case CREATED_BY_COBUILD:
            return new CreatedByCobuildView(authCtx, projectKey, usersService);
        case LAST_MODIFICATION:
            return new LastModificationView(authCtx,  projectKey);
        case LAST_COBUILD_MODIFICATION:
            return new LastCobuildEditByDateView(authCtx, projectKey, usersService);
        case LAST_BUILD:
            return new LastBuildView(authCtx, projectKey);
        case LAST_BUILD_DURATION:
            return new LastBuildDurationView(authCtx, projectKey);
        case RECENT_ACTIVITY:
            return new RecentActivityView(authCtx, projectKey, toolInitialData);
        case WATCH:
            return new InterestsView(authCtx, projectKey);
        case COPY:
            return new CopyTool(authCtx, projectKey, toolInitialData);            
        case CHECK_CONSISTENCY:
            return new ConsistencyTool(authCtx, projectKey);
        case DATA_QUALITY:
            return new DataQualityView(authCtx, projectKey);
        case COLUMN_USAGE:
            return new ColumnUsageView(authCtx, projectKey);
        }
		
		// Reached only for an enum constant with no case above, since the switch has no default
		// branch.
		throw new Error("No flow tool for " + type);
	}

	/**
	 * Validate.notNull throws IllegalArgumentException for a null id, and stopAndRemove throws for
	 * an id that is not active. Unlike switchTo, this does not run closeUseless. It only clears
	 * currentId when the stopped tool was current, leaving the other tools open.
	 */
	public synchronized UserSessionsInProject stopTool(AuthCtx user, String projectKey, String toolId) {
		Validate.notNull(toolId);
		logger.infoV("Stopping tool %s for user=%s project=%s",
				toolId, user.getIdentifier(),
				projectKey);

		UserSessionsInProject ups = getUserSessions(user, projectKey);
    	stopAndRemove(ups, toolId);
    	if (toolId.equals(ups.currentId)) {
    		ups.currentId = null;
    	}
		return ups;
	}

    /**
     * True while a tool is current; false after setDefaultActive, or after stopTool on the current
     * tool.
     */
    public synchronized Boolean isActiveHandler(AuthCtx user, String projectKey) {
    	UserSessionsInProject ups = getUserSessions(user, projectKey);
    	return ups.currentId != null;
    }
    
	/**
	 * Throws a user-facing message when nothing is current. The asserts take effect only when the
	 * JVM runs with assertions enabled.
	 */
	public synchronized AbstractFlowTool getActiveHandler(AuthCtx user, String projectKey) {
    	UserSessionsInProject ups = getUserSessions(user, projectKey);
    	if (ups.currentId == null) {
            throw new IllegalArgumentException("No active flow view, please refresh the page");
    	}
    	ActiveFlowTool at = ups.active.get(ups.currentId);
    	assert at != null;
    	assert at.handler != null;
    	return at.handler;
    }

	/**
	 * For an id not in the session, at is null. With assertions disabled, reading at.handler then
	 * throws NullPointerException.
	 */
	public synchronized AbstractFlowTool getHandler(AuthCtx user, String projectKey, String toolId) {
    	UserSessionsInProject ups = getUserSessions(user, projectKey);
    	ActiveFlowTool at = ups.active.get(toolId);
    	assert at != null;
    	assert at.handler != null;
    	return at.handler;
    }

	/**
	 * Creates an empty project session on first access, so reads never return null. The returned
	 * object is the live session state, not a copy.
	 */
	public synchronized UserSessionsInProject getUserSessions(AuthCtx user, String projectKey) {
        UserSessions us = getForUser(user);
        if (us.projects.get(projectKey) == null) {
            us.projects.put(projectKey, new UserSessionsInProject());
        }        
        return us.projects.get(projectKey);
	}
	
	/**
	 * Creates the per-user container on first access, keyed by the identifier string rather than
	 * by the AuthCtx object.
	 */
	private UserSessions getForUser(AuthCtx user) {
        if (users.get(user.getIdentifier()) == null) {
            users.put(user.getIdentifier(), new UserSessions());            	
        }
        return users.get(user.getIdentifier());
    }

    /**
     * Every tool open, switch and close in this service is logged under the "dku.flow.tools"
     * logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.tools");
}
