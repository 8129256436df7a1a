/*
 * Reads, writes and deletes per-dataset explore settings and per-streaming-endpoint capture
 * settings as JSON files under a project's directory, using the read or write transaction held by
 * TransactionContext. When no file exists, a read returns a new settings object instead of null,
 * then fills in missing parts with defaults. The most involved default is a fresh script whose
 * sampling byte cap is derived from the project and global memory-sample soft limits. Saving
 * dataset settings also publishes a charts-changed event, but only when the smart name resolves
 * into the same project.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.notifications.backend.DatasetChartsChangedEvent;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetExploreSettingsDAO {

	@Autowired
	private ProjectsDAO projectsDAO;
	
	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;
	
	@Autowired
	protected PubSubService pubSub;
	
	/**
	 * Uses the checked readObject; getUnsafe goes through the same path with readObjectUnsafe.
	 */
	public DatasetExploreSettings get(String projectKey, String datasetName) throws IOException {
		return get(projectKey, datasetName, false);
	}
	
	public DatasetExploreSettings getUnsafe(String projectKey, String datasetName) throws IOException {
		return get(projectKey, datasetName, true);
	}
	
	/**
	 * Only the script is defaulted here, unlike the dataset path, so interactiveSearch,
	 * customMeasures, reusableDimensions and hierarchies stay null when absent from the file.
	 */
	public DatasetExploreSettings getCapture(String projectKey, String streamingEndpointId) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		RelFile pristineFile = getFileForStreamingEndpoint(projectKey, streamingEndpointId);
		DatasetExploreSettings ret;
		if (!t.isFile(pristineFile)) {
			ret = new DatasetExploreSettings();
		} else {
			ret = t.readObject(pristineFile, DatasetExploreSettings.class);
		}
        
        if (ret.script == null) {
        	ret.script = initScript(projectKey);
        }
        
        return ret;
	}
	


	/**
	 * Both the settings and its script must be non-null, the same shape that reads always return.
	 */
	public void save(String projectKey, String datasetSmartName, DatasetExploreSettings exploreSettings) throws IOException {
		ErrorContext.checkNotNull(exploreSettings);
		ErrorContext.checkNotNull(exploreSettings.script);
		RWTransactionRef t = TransactionContext.retrieveWrite();
		t.writeObject(getFileForDataset(projectKey, datasetSmartName), exploreSettings);

		// A smart name resolving to another project still has its file written under projectKey,
		// but no charts event is published for it.
		AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, datasetSmartName);
		if (datasetLoc.getProjectKey().equals(projectKey)) {
			DatasetChartsChangedEvent chartsChangedEvent =
					new DatasetChartsChangedEvent(datasetLoc, exploreSettings.charts);
			pubSub.publish(chartsChangedEvent);
		}
	}
	
	/**
	 * Deleting settings that were never saved does nothing, so repeated deletes are harmless.
	 */
	public void delete(String projectKey, String datasetSmartName) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		RelFile f = getFileForDataset(projectKey, datasetSmartName);
		if (t.exists(f)) {
			t.deleteFile(f);
		}
	}

	public void saveCapture(String projectKey, String streamingEndpointId, DatasetExploreSettings exploreSettings) throws IOException {
		ErrorContext.checkNotNull(exploreSettings);
		ErrorContext.checkNotNull(exploreSettings.script);
		RWTransactionRef t = TransactionContext.retrieveWrite();
		t.writeObject(getFileForStreamingEndpoint(projectKey, streamingEndpointId), exploreSettings);
	}
	
	public void deleteCapture(String projectKey, String streamingEndpointId) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		RelFile f = getFileForStreamingEndpoint(projectKey, streamingEndpointId);
		if (t.exists(f)) {
			t.deleteFile(f);
		}
	}
	
	/**
	 * The defaults filled in below exist only in the returned object and are never written back;
	 * the file changes only on save.
	 */
	private DatasetExploreSettings get(String projectKey, String datasetName, boolean unsafe) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		RelFile pristineFile = getFileForDataset(projectKey, datasetName);

		DatasetExploreSettings ret;

		if (!t.isFile(pristineFile)) {
			ret = new DatasetExploreSettings();
		} else {
			ret = unsafe ? t.readObjectUnsafe(pristineFile, DatasetExploreSettings.class)
					     : t.readObject(pristineFile, DatasetExploreSettings.class);
		}

        if (ret.script == null) {
        	ret.script = initScript(projectKey);
        }

        if (ret.interactiveSearch == null) {
        	ret.interactiveSearch = new DatasetExploreSettings.DatasetInteractiveSearch();
        }

        if (ret.customMeasures == null) {
        	ret.customMeasures = new ArrayList<>();
        }

        if (ret.reusableDimensions == null) {
        	ret.reusableDimensions = new ArrayList<>();
        }

        if (ret.hierarchies == null) {
        	ret.hierarchies = new ArrayList<>();
        }

        return ret;
	}

	/**
	 * The value -1 means no soft limit. When both are set, the smaller wins: project 100 and
	 * global 50 gives 50. When only one is set, it is used: project -1 and global 50 gives 50.
	 * When both are -1, the cap stays -1.
	 */
	private SerializedShakerScript initScript(String projectKey) throws IOException {
		SerializedShakerScript script = new SerializedShakerScript();
		
		GeneralSettingsDAO.SoftHardLimit projectLimit = projectsDAO.getMandatoryUnsafe(projectKey).settings.limitsSettings.memSampleBytes;
		GeneralSettingsDAO.SoftHardLimit globalLimit = generalSettingsDAO.getUnsafe().limits.memSampleBytes;
		
		long resultingSoftLimit = -1;
		if (globalLimit.soft == -1 || projectLimit.soft == -1) {
			if (projectLimit.soft != -1) {
				resultingSoftLimit = projectLimit.soft;
			} else if (globalLimit.soft != -1) {
				resultingSoftLimit = globalLimit.soft;
			}
		} else {
			resultingSoftLimit = Math.min(projectLimit.soft, globalLimit.soft);
		}
		
		// These asserts are checked only when the JVM runs with assertions enabled; otherwise a
		// null here fails on the next line.
		assert script.explorationSampling != null;
		assert script.explorationSampling.selection != null;
		
		script.explorationSampling.selection.maxStoredBytes = resultingSoftLimit;
		return script;
	}

	/**
	 * A blank project key or name throws IllegalArgumentException before any path is built; the
	 * file is projects/<projectKey>/explore/<datasetName>.json.
	 */
	private RelFile getFileForDataset(String projectKey, String datasetName) {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(datasetName), "Dataset name is not specified");
		return new RelFile("projects", projectKey, "explore", datasetName+".json");
	}
	
	/**
	 * Same checks as the dataset path, with files kept in a separate explore-streaming-endpoints
	 * folder keyed by endpoint id.
	 */
	private RelFile getFileForStreamingEndpoint(String projectKey, String streamingEndpointId) {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(streamingEndpointId), "Dataset name is not specified");
		return new RelFile("projects", projectKey, "explore-streaming-endpoints", streamingEndpointId+".json");
	}
}
