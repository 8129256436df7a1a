/*
 * Keeps track of the scenario runs that are executing now and maps each run to its thread. Every
 * method is synchronized on the service, so the map is only read or changed under that lock. A
 * thread is registered when its run starts and removed when it completes. Queries look up a run by
 * key, tell whether a scenario has an active run and which one is newest, and show which active
 * runs use which clusters.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunKey;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ScenarioRunsService {

	/**
	 * Holds only runs that have started and not yet completed.
	 */
	private Map<ScenarioRunKey, ScenarioThread> activeScenarioRuns = Maps.newHashMap();
	
	public synchronized void onScenarioRunStart(ScenarioThread scenarioThread) {
		ScenarioRun scenarioRun = scenarioThread.getScenarioRun();
		// The run itself is the key, so a later lookup or removal must use a key equal to this
		// run.
		activeScenarioRuns.put(scenarioRun, scenarioThread);
	}
	
	public synchronized void onScenarioRunCompleteGetQueuedTriggers(ScenarioRunKey scenarioRunKey) {
		// Once removed, the run is no longer reported as running or as using any cluster.
		activeScenarioRuns.remove(scenarioRunKey);
	}
	
	public synchronized ScenarioRun getScenarioRun(ScenarioRunKey scenarioRunKey) {
		ScenarioThread scenarioThread = getScenarioThread(scenarioRunKey);
		return scenarioThread == null ? null : scenarioThread.getScenarioRun();
	}
	
	public synchronized ScenarioThread getScenarioThread(ScenarioRunKey scenarioRunKey) {
		return activeScenarioRuns.get(scenarioRunKey);
	}
	
	public synchronized ScenarioThread getMostRecentScenarioRun(Scenario scenario) {
		List<ScenarioThread> running = Lists.newArrayList();
		for (Entry<ScenarioRunKey, ScenarioThread> e : activeScenarioRuns.entrySet()) {
			Scenario runningScenario = e.getKey().getScenario();
			// A scenario is matched by project key and id, not by object identity.
			if (runningScenario.getProjectKey().equals(scenario.getProjectKey()) && runningScenario.getId().equals(scenario.getId())) {
				running.add(e.getValue());
			}
		}
		if (running.size() == 0) return null;
		
		Collections.sort(running, new Comparator<ScenarioThread>() {
			@Override
			public int compare(ScenarioThread a, ScenarioThread b) {
				// Negating the comparison sorts by run id in descending order, so the highest id
				// comes first.
				return -a.getScenarioRun().getRunId().compareTo(b.getScenarioRun().getRunId());
			}
		});
		return running.get(0);
	}
	
	public synchronized boolean isRunning(Scenario scenario) {
		for (Entry<ScenarioRunKey, ScenarioThread> e : activeScenarioRuns.entrySet()) {
			Scenario runningScenario = e.getKey().getScenario();
			if (runningScenario.getProjectKey().equals(scenario.getProjectKey()) && runningScenario.getId().equals(scenario.getId())) {
				return true;
			}
		}
		return false;
	}

	public synchronized Map<String, List<ScenarioRun>> getAllClustersUsages() {
		Map<String, List<ScenarioRun>> usages = Maps.newHashMap();
		for(ScenarioThread scenarioThread: activeScenarioRuns.values()) {
			ScenarioRun scenarioRun = scenarioThread.getScenarioRun();
			
			for(SimpleKeyValue usage: scenarioRun.getClustersUsed()) {
				String clusterId = usage.value;
				// Runs are grouped by the value of each usage entry, taken as the cluster id.
				if(!usages.containsKey(clusterId)) {
					usages.put(clusterId, new ArrayList<ScenarioRun>());
				}
				usages.get(clusterId).add(scenarioRun);
			}
		}
		return usages;
	}
	
	public synchronized List<ScenarioRun> getAllClusterUsages(String clusterId) {
		List<ScenarioRun> usages = Lists.newArrayList();
		for(ScenarioThread scenarioThread: activeScenarioRuns.values()) {
			ScenarioRun scenarioRun = scenarioThread.getScenarioRun();
			
			for(SimpleKeyValue usage: scenarioRun.getClustersUsed()) {
				// StringUtils.equals is null-safe, so a null clusterId matches usages whose value
				// is null. A run is added once for each matching usage entry.
				if(!StringUtils.equals(clusterId, usage.value)) continue;
				usages.add(scenarioRun);
			}
		}
		return usages;
	}
}
