/*
 * Keeps a stored list of continuous activities, one entry per continuous recipe keyed by project
 * key and recipe id, in step with the recipes that exist. It also drives one in-memory monitor per
 * activity to run or stop it. Start and stop first record the desired state and initiator in a
 * write transaction, then publish a state-changed event and act on the monitor after the
 * transaction closes. On backend start, a background thread resyncs the stored list against every
 * project and restarts activities marked STARTED under the identity that last started them. Read
 * methods merge each stored entry with its monitor's live loop state.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.autorestart.AutoRestartingLoopThread.AutoRestartingLoopParams;
import com.daltetra.dip.autorestart.AutoRestartingProcessState;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.ContinuousActivitiesPersistentState;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.DesiredState;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.dataflow.streaming.slave.ContinuousActivityMonitor;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.ContinuousActivityStateChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class ContinuousActivitiesManager implements ApplicationListener<DSSStartedEvent> {
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private ContinuousActivitiesPersistentStateDAO dao;
	
	@Autowired
	private RecipesDAO recipesDAO;
	
	@Autowired
	private ProjectsService projectsService;
	
	@Autowired
	private PubSubService pubSub;
	
	@Autowired
	private UsersService usersService;
	
	@Autowired
	private PublicAPIKeysService publicApiKeyService;
	
	/**
	 * Stored fields of one activity plus the live loop state taken from its monitor; the read
	 * methods build it by a JSON round-trip of the stored entry.
	 */
	public static class ContinuousActivityCurrentState extends ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState {
		public AutoRestartingProcessState mainLoopState;

		/**
		 * Clears the future id and the future's job id on the loop state; does nothing when no
		 * loop state was attached.
		 */
		public void stripFutureIds() {
			if (mainLoopState != null) {
				mainLoopState.futureId = null;
				if (mainLoopState.futureInfo != null) {
					mainLoopState.futureInfo.jobId = null;				
				}
			}
		}
	}
	
	/**
	 * Result holder for the read methods, starting with an empty list.
	 */
	public static class ContinuousActivitiesCurrentState {
		public List<ContinuousActivityCurrentState> activities = new ArrayList<ContinuousActivityCurrentState>();
	}
	
	@Override
	public void onApplicationEvent(DSSStartedEvent dssStartedEvent) {
		// Do not allow to fail
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Every failure in the thread is caught and logged here, so the startup event
				// itself never sees an exception.
				try {
					logger.debug("Init continuous activities manager");
					// Sync 
					Change c = computeUpdatePersistentStateFromPossibleActivities();
					// Removed entries are already dropped from newState, so saving is needed only
					// when the list grew or shrank.
					if (c.addedSomething || c.removedButStillInState.size() > 0) {
						try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
							dao.save(c.newState);
							rwt.commit("Resynced continuous activities persistent state");
						}						
					}
					// Wait a bit before restarting activities
					Thread.sleep(15000);
					// Iterates the resynced list, so activities whose recipes no longer exist are
					// not restarted.
					for (ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState activity : c.newState.activities) {
						// Only STARTED entries whose loop params give a negative abortAfterCrashes
						// are restarted; other STARTED entries are left to their stored state.
						if (activity.desiredState == DesiredState.STARTED && activity.loopParams.abortAfterCrashes < 0) {
							logger.info("Re-starting activity " + activity.projectKey + "." + activity.recipeId + " after backend start");
							// Without a stored initiator there is no identity to start under, so
							// the entry is skipped.
							if (StringUtils.isBlank(activity.startedBy)) {
								logger.warn("Last initiator of the continuous activity not stored, skipping");
								continue;
							}
							try {
								AuthCtx authCtx;
								try (Transaction t = transactionService.beginRead()) {
									// Identity is resolved first as an internal user login;
									// otherwise a value such as "api:k1" is looked up as the API
									// key id "k1"; anything else throws, and the catch below skips
									// only this activity.
									User user = usersService.getInternalUserOrNullUnsafe(activity.startedBy);
									if (user != null) {
										authCtx = DSSAuthCtx.forUserLogin(user);
									} else {
										if (activity.startedBy.startsWith("api:")) {
											PublicAPIKey apiKey = publicApiKeyService.getKeyById(activity.startedBy.substring("api:".length()));
											if (apiKey != null) {
												authCtx = DSSAuthCtx.forAPIKey(apiKey);
											} else {
												throw new DKUSecurityException("Cannot restart activity, started by unknown api key");
											}
										} else {
											throw new DKUSecurityException("Cannot restart activity, started by unknown auth context");
										}
									}
								}
								// Passing no loop params makes start_NT reuse the params already
								// stored on the entry.
								start_NT(authCtx, activity.projectKey, activity.recipeId);
							} catch (Exception e) {
								logger.error("Failed to restart activity, skipping", e);
							}
						}
					}
					logger.debug("Done init continuous activities manager");
				} catch (Exception e) {
					logger.error("Failed to init continuous activities manager", e);
				}
			}
		}).start();
	}
	
	/**
	 * Must run with no attached transaction because it opens its own read and then write
	 * transactions; the existence check and the insert are separate transactions. A new entry
	 * works on a deep copy of the stored state, takes its type from the recipe and starts as
	 * STOPPED.
	 */
	private void addToPersistentStateIfNeeded(String projectKey, String recipeId) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		ContinuousActivityPersistentState ps = null;
		try (Transaction t = transactionService.beginRead()) {
			ps = getPersistentState(projectKey, recipeId);
		}
		if (ps == null) {
			logger.info("Adding " + projectKey + " " + recipeId + " to persistent state");
			// Not found
			try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
				ContinuousActivitiesPersistentState state = JSON.deepCopy(dao.getUnsafe());
				SerializedRecipe sr = recipesDAO.getMandatoryUnsafe(projectKey, recipeId);
				ps = new ContinuousActivityPersistentState();
				ps.projectKey = projectKey;
				ps.recipeId = recipeId;
				ps.recipeType = sr.type;
				ps.desiredState = DesiredState.STOPPED;
				state.activities.add(ps);
				dao.save(state);
				rwt.commit("Added " + projectKey + " " + recipeId + " to persistent state");
			}			
		}
	}
	
	/**
	 * Outcome of a resync: whether entries were added, which entries were dropped because no
	 * matching continuous recipe was found, and the resulting list.
	 */
	static class Change {
		boolean addedSomething;
		List<ContinuousActivityPersistentState> removedButStillInState = new ArrayList<>();
		ContinuousActivitiesPersistentState newState;
	}
	
	/**
	 * Reads the stored list and project keys in one read transaction, then scans each project in
	 * its own. Each continuous recipe is recorded as projectKey + "__DKU__" + name, e.g.
	 * "P1__DKU__r1", and gets a STOPPED entry if it had none. Stored entries whose key was never
	 * recorded are then removed, including entries whose recipe is no longer continuous.
	 */
	private Change computeUpdatePersistentStateFromPossibleActivities() throws IOException {
		Change ret = new Change();
		ContinuousActivitiesPersistentState state;
		List<String> projectKeyList;
		// Read current state
		try (Transaction t = transactionService.beginRead()) {
			state = JSON.deepCopy(dao.getUnsafe());
			projectKeyList = projectsService.listKeys();
		}
		
		Set<String> allExisting = new HashSet<>();
		
		logger.info("Start scanning for continuous activities");
		// For each possible, add to state
		for (String projectKey : projectKeyList) {
			logger.info("> scan continuous activities in " + projectKey);
			try (Transaction t = transactionService.beginRead()) {		
				for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
					RecipeMeta rm = RecipeRegistry.getMeta(sr.type);
					if (rm.isContinuous()) {
						allExisting.add(projectKey + "__DKU__" + sr.name);
						boolean found = false;
						// Linear search over all stored entries for each continuous recipe.
						for (ContinuousActivityPersistentState ps : state.activities) {
							if (ps.projectKey.equals(projectKey) && ps.recipeId.equals(sr.name)) {
								found = true;
								break;
							}
						}
						if (!found) {
							ContinuousActivityPersistentState ps = new ContinuousActivityPersistentState();
							ps.projectKey = projectKey;
							ps.recipeId = sr.name;
							ps.recipeType = sr.type;
							ps.desiredState = DesiredState.STOPPED;
							state.activities.add(ps);
							ret.addedSomething = true;
						}
					}				
				}
			} catch (Exception e) {
				// If a project cannot be scanned, all its stored entries are marked as existing so
				// a transient failure does not drop them.
				logger.warn("Failed to sync continuous activities in " + projectKey, e);
				for (ContinuousActivityPersistentState ps : state.activities) {
					if (ps.projectKey.equals(projectKey)) {
						allExisting.add(projectKey + "__DKU__" + ps.recipeId);
					}
				}
			}
		}
		
		// Detect removed but still in state
		ListIterator<ContinuousActivityPersistentState> it = state.activities.listIterator();
		while (it.hasNext()) {
			ContinuousActivityPersistentState ps = it.next();
			String key = ps.projectKey + "__DKU__" + ps.recipeId;
			if (!allExisting.contains(key)) {
				ret.removedButStillInState.add(ps);
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the same list.
				it.remove();
			}
		}
		ret.newState = state;
		return ret;
	}
	
	/**
	 * Reads through the caller's transaction and returns a deep copy of the match, so edits by the
	 * caller only take effect through updatePersistentState; returns null when absent.
	 */
	private ContinuousActivityPersistentState getPersistentState(String projectKey, String recipeId) throws Exception {
		ContinuousActivitiesPersistentState state = dao.getUnsafe();
		for (ContinuousActivityPersistentState ps : state.activities) {
			if (ps.projectKey.equals(projectKey) && ps.recipeId.equals(recipeId)) {
				// Return clone
				return JSON.deepCopy(ps);
			}
		}
		return null;
	}
	
	/**
	 * Replaces the first matching entry in the list obtained from the DAO and reports whether one
	 * was found; it does not save, so start_NT and stop_NT call dao.save afterwards when it
	 * returns true.
	 */
	private boolean updatePersistentState(String projectKey, String recipeId, ContinuousActivityPersistentState newState) throws Exception {
		ContinuousActivitiesPersistentState state = dao.getUnsafe();
		ListIterator<ContinuousActivityPersistentState> it = state.activities.listIterator();
		while (it.hasNext()) {
			ContinuousActivityPersistentState ps = it.next();
			if (ps.projectKey.equals(projectKey) && ps.recipeId.equals(recipeId)) {
				it.set(newState);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first matching entry and does not save or stop its monitor.
	 */
	private void deletePersistentState(String projectKey, String recipeId) throws Exception {
		ContinuousActivitiesPersistentState state = dao.getUnsafe();
		ListIterator<ContinuousActivityPersistentState> it = state.activities.listIterator();
		while (it.hasNext()) {
			ContinuousActivityPersistentState ps = it.next();
			if (ps.projectKey.equals(projectKey) && ps.recipeId.equals(recipeId)) {
				it.remove();
				break;
			}
		}
	}
	
	/**
	 * Removes every entry of the project from the list without saving and without stopping
	 * monitors.
	 */
	private void deletePersistentStates(String projectKey) throws Exception {
		ContinuousActivitiesPersistentState state = dao.getUnsafe();
		ListIterator<ContinuousActivityPersistentState> it = state.activities.listIterator();
		while (it.hasNext()) {
			ContinuousActivityPersistentState ps = it.next();
			if (ps.projectKey.equals(projectKey)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Reads the list in a short read transaction, then builds one current-state object per entry,
	 * creating a monitor for any entry that has none yet.
	 */
	public ContinuousActivitiesCurrentState getGlobalState() throws Exception {
		ContinuousActivitiesCurrentState ret = new ContinuousActivitiesCurrentState();
		
		ContinuousActivitiesPersistentState state = null;
		try (Transaction t = transactionService.beginRead()) {
			state = dao.getUnsafe();
		}
		
		for (ContinuousActivityPersistentState ps : state.activities) {
			ContinuousActivityCurrentState cs = JSON.parse(JSON.json(ps), ContinuousActivityCurrentState.class);
			ContinuousActivityMonitor monitor = getOrCreateMonitor(ps.projectKey, ps.recipeId);
			cs.mainLoopState = monitor.getState();
			ret.activities.add(cs);
		}
		return ret;
	}
	
	/**
	 * Uses the attached transaction when there is one, otherwise opens its own read; only entries
	 * of the given project are returned.
	 */
	public ContinuousActivitiesCurrentState listProjectStates_autoTxn(String projectKey) throws Exception {
		ContinuousActivitiesCurrentState ret = new ContinuousActivitiesCurrentState();
		
		ContinuousActivitiesPersistentState state = null;
		if (TransactionContext.hasAttachedTransaction()) {
			// We must read the persistent state from the current transaction
			state = dao.getUnsafe();			
		} else {
			// We can just open a new read transaction
			try (Transaction t = transactionService.beginRead()) {
				state = dao.getUnsafe();
			}			
		}
		
		for (ContinuousActivityPersistentState ps : state.activities) {
			if (ps.projectKey.equals(projectKey)) {
				ContinuousActivityCurrentState cs = JSON.parse(JSON.json(ps), ContinuousActivityCurrentState.class);
				ContinuousActivityMonitor monitor = getOrCreateMonitor(ps.projectKey, ps.recipeId);
				cs.mainLoopState = monitor.getState();
				ret.activities.add(cs);
			}
		}
		return ret;		
	}

	/**
	 * Reads through the caller's transaction and returns the stored entry objects themselves, not
	 * copies.
	 */
	public List<ContinuousActivityPersistentState> listProjectPersistentStates_T(String projectKey) throws Exception {
		List<ContinuousActivityPersistentState> ret = Lists.newArrayList();
		for (ContinuousActivityPersistentState cas : dao.getUnsafe().activities) {
			if (cas.projectKey.equals(projectKey)) {
				ret.add(cas);
			}
		}
		return ret;
	}
	
	/**
	 * Same merge as getGlobalState for a single activity; null when no entry matches.
	 */
	public ContinuousActivityCurrentState getStateOrNull(String projectKey, String recipeId) throws Exception {
		ContinuousActivitiesPersistentState state = null;
		try (Transaction t = transactionService.beginRead()) {
			state = dao.getUnsafe();
		}
		
		for (ContinuousActivityPersistentState ps : state.activities) {
			if (ps.projectKey.equals(projectKey) && ps.recipeId.equals(recipeId)) {
				ContinuousActivityCurrentState cs = JSON.parse(JSON.json(ps), ContinuousActivityCurrentState.class);
				ContinuousActivityMonitor monitor = getOrCreateMonitor(ps.projectKey, ps.recipeId);
				cs.mainLoopState = monitor.getState();
				return cs;
			}
		}
		return null;
	}
	
	/**
	 * Turns a missing activity into a NotFoundException.
	 */
	public ContinuousActivityCurrentState getState(String projectKey, String recipeId) throws Exception {
		ContinuousActivityCurrentState state = getStateOrNull(projectKey, recipeId);
		if (state != null) {
			return state;
		} else {
			throw new NotFoundException("Activity not found: " + projectKey + " " + recipeId);			
		}
	}
	
	/**
	 * Synchronized because callers run on request threads and on the startup thread while sharing
	 * a plain HashMap. Monitors are created lazily with the same "__DKU__" key format and nothing
	 * in this class removes them.
	 */
	private synchronized ContinuousActivityMonitor getOrCreateMonitor(String projectKey, String recipeId) {
		String key = projectKey + "__DKU__" + recipeId;
		ContinuousActivityMonitor cam = monitors.get(key);
		if (cam == null) {
			ContinuousActivity ce = new ContinuousActivity();
			ce.projectKey = projectKey;
			ce.recipeId = recipeId;
			cam = new ContinuousActivityMonitor(ce);
			monitors.put(key, cam);
		}
		return cam;
	}

	/**
	 * Read and written only through getOrCreateMonitor, which holds the lock.
	 */
	Map<String, ContinuousActivityMonitor> monitors = new HashMap<>();
	
	/**
	 * Manages the start of the monitoring of an activity
	 */
	public FutureResponse<AutoRestartingProcessState> start_NT(AuthCtx authCtx, String projectKey, String recipeId) throws Exception {
		// Null loop params keep whatever params are already stored.
		return start_NT(authCtx, projectKey, recipeId, null);
	}

	/**
	 * Ensures the entry exists in its own transactions, so no transaction may be attached, then
	 * checks the streaming feature flag. It records STARTED, start time in milliseconds and
	 * initiator, and commits. Only after the commit does it publish and restart the monitor with
	 * the stored loop params, returning the monitor's future.
	 */
	public FutureResponse<AutoRestartingProcessState> start_NT(AuthCtx authCtx, String projectKey, String recipeId, AutoRestartingLoopParams lp) throws Exception {
		addToPersistentStateIfNeeded(projectKey, recipeId);
		StreamingEndpointService.checkFeatureFlag();
		ContinuousActivityPersistentState state = null;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			
			state = getPersistentState(projectKey, recipeId);
			assert(state != null);
			
			state.desiredState = DesiredState.STARTED;
			state.startedOn = System.currentTimeMillis();
			// This identifier is what the startup thread uses to rebuild an auth context.
			state.startedBy = authCtx.getIdentifier();
			if (lp != null) {
				state.loopParams = lp;
			}
			
			// Saves only when the entry was still in the list; the commit below runs either way.
			if (updatePersistentState(projectKey, recipeId, state)) {
				dao.save(dao.getUnsafe());				
			}
			t.commit("Started continuous activity " + projectKey + " / " + recipeId);
		}
		pubSub.publish(new ContinuousActivityStateChangedEvent(authCtx, state));
		ContinuousActivityMonitor monitor = getOrCreateMonitor(projectKey, recipeId);
		return monitor.stopAndStart(authCtx, state.loopParams);
	}
	
	/**
	 * Manages the stop of the monitoring of an activity
	 */
	public void stop_NT(AuthCtx authCtx, String projectKey, String recipeId) throws Exception {
		
		// Resets the entry to STOPPED and clears start time and initiator, then publishes and
		// stops the monitor after the transaction. When no entry exists nothing is committed or
		// published, but the monitor is still stopped.
		ContinuousActivityPersistentState state = null;
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {

			state = getPersistentState(projectKey, recipeId);
			if (state == null) {
				logger.info("Continuous activity " + recipeId + " was never started, nothing to do");
			} else {				
				state.desiredState = DesiredState.STOPPED;
				state.startedOn = null;
				state.startedBy = null;
				
				if (updatePersistentState(projectKey, recipeId, state)) {
					dao.save(dao.getUnsafe());
				}
				t.commit("Stopped continuous activity " + projectKey + " / " + recipeId);
				
			}
		}
		if (state != null) {
			pubSub.publish(new ContinuousActivityStateChangedEvent(authCtx, state));			
		}
		// Handle out of transaction
		ContinuousActivityMonitor monitor = getOrCreateMonitor(projectKey, recipeId);
		monitor.stop();
	}
	
	/**
	 * Works in the caller's transaction; removes the entry without saving and stops its monitor.
	 * Does nothing when no entry exists.
	 */
	public void deleteIfNeeded_T(String projectKey, String recipeId) throws Exception {
		ContinuousActivityPersistentState state = null;
		state = getPersistentState(projectKey, recipeId);
		if (state != null) {
			deletePersistentState(projectKey, recipeId);
			
			ContinuousActivityMonitor monitor = getOrCreateMonitor(projectKey, recipeId);
			monitor.stop();
		}
	}
	
	/**
	 * Collects the project's monitors in a read transaction, then stops them after it closes.
	 * Desired states are not changed, so entries still marked STARTED are restarted on the next
	 * backend start when they meet the restart condition.
	 */
	public void stopAll_NT(String projectKey) throws Exception {
		List<ContinuousActivityMonitor> monitors = new ArrayList<>();
		try (Transaction t = transactionService.retrieveOrBeginRead()) {
			for (ContinuousActivityCurrentState state : listProjectStates_autoTxn(projectKey).activities) {
				monitors.add(getOrCreateMonitor(projectKey, state.recipeId));
			}
		}
		for (ContinuousActivityMonitor monitor : monitors) {
			monitor.stop();
		}
	}
	
	/**
	 * Only edits the list in the caller's transaction; it neither saves nor stops monitors.
	 */
	public void deleteForProject(String projectKey) throws Exception {
		deletePersistentStates(projectKey);
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.streaming.manager");
}
