/*
 * Holds what is needed to build one generation of a service from its unpacked folder. The
 * constructor reads config.json from that folder into a LambdaServiceConfig. The getters then
 * resolve models, dataset resources and files by id, either against that config or against fixed
 * sub-folders (endpoint-<id>, models, managed_folders, ml-plugins-lib). Per-endpoint server-side
 * configs start empty and are filled through setServerEndpointConfig, so a get before the matching
 * set returns null. Lookups by id throw Error, not an exception, when the id or folder is missing.
 */
package com.daltetra.lambda;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ServiceGenContext {
	private String serviceId;
	private String generationId;
	
	private File serviceGenFolder;
	
	private LambdaServiceConfig config;
	/**
	 * Keyed by endpoint id and held in a plain HashMap sized to the number of endpoints in
	 * config.json; a later put for the same id replaces the earlier value.
	 */
	private Map<String, EndpointServerSideConfig> serverEndpointConfigs;

	public ServiceGenContext(String serviceId, String generationId, File serviceGenFolder) throws IOException {
		this.serviceId = serviceId;
		this.generationId = generationId;
		this.serviceGenFolder = serviceGenFolder;

		// A missing or unreadable config.json makes construction fail with the IOException, and
		// config must be set here before the map below is sized from it.
		this.config = JSON.parseFile(new File(serviceGenFolder, "config.json"), LambdaServiceConfig.class);
		this.serverEndpointConfigs = new HashMap<>(config.endpoints.size());
	}
	
	public void setServerEndpointConfig(String endpointId, EndpointServerSideConfig config) {
		this.serverEndpointConfigs.put(endpointId, config);
	}
	public EndpointServerSideConfig getServerEndpointConfig(String endpointId) {
		return this.serverEndpointConfigs.get(endpointId);
	}

	public String getGenerationId() {
		return generationId;
	}

	public String getServiceId() {
		return serviceId;
	}
	
	public LambdaServiceConfig getConfig() {
		return config;
	}

	public BundledSMVersion getModelConfig(String modelId) {
		for (BundledSMVersion model : config.stdModels) {
			if (model.id.equals(modelId)) return model;
		}
		// This is a linear scan of stdModels in which the first entry whose id equals modelId
		// wins. No match ends in an Error, which catch (Exception) blocks do not intercept.
		throw new Error("Failed to find model config " + modelId);
	}
	

	public DatasetResource getDatasetResource(String resourceId) {
		for (DatasetResource dr : config.datasetResources) {
			if (dr.resourceId.equals(resourceId)) return dr;
		}
		throw new Error("Failed to find dataset resource " + resourceId);
	}
	
	public File getBaseFolder() {
		return serviceGenFolder;
	}

	public File getEndpointFolder(String endpointId) {
		return new File(serviceGenFolder, "endpoint-" + endpointId);
	}

	public File getFileInEndpointFolder(String endpointId, String... chunks) {
		// The chunks are joined with "/" and resolved under the endpoint folder, e.g. ("ep1",
		// "lib", "a.jar") gives <serviceGenFolder>/endpoint-ep1/lib/a.jar.
		return new File(getEndpointFolder(endpointId), StringUtils.join(chunks, "/"));
	}

	/**
	 * Absolute paths of the entries of the endpoint's "lib" folder, sorted by name (the packager
	 * numbers them, e.g. 000-project before 999-global). Empty when there is no lib folder.
	 */
	public List<String> getLibPathsInEndpointFolder(String endpointId) {
		List<String> paths = new ArrayList<>();
		// listFiles returns null when lib is absent or is not a directory, which is why the result
		// is checked before sorting.
		File[] entries = getFileInEndpointFolder(endpointId, "lib").listFiles();
		if (entries != null) {
			// File's natural order compares pathnames, and since all entries share one parent, the
			// order comes down to the entry names.
			Arrays.sort(entries);
			for (File f : entries) {
				paths.add(f.getAbsolutePath());
			}
		}
		return paths;
	}

	public File getModelFolder(String modelId) {
		// The assert only runs when assertions are enabled; otherwise a null id builds the path
		// "models/null", which then fails the directory check.
		assert modelId != null ;
		File f = new File(serviceGenFolder, "models/" + modelId);
		if (!f.isDirectory()) throw new Error("Folder does not exist: " + f);
		return f;
	}

	public File getMLPluginsFolder() {
		return DKUFileUtils.getWithin(getBaseFolder(), "ml-plugins-lib");
	}

	public File getManagedFolderFolder(String folderRef) {
		File f = new File(new File(serviceGenFolder, "managed_folders"), folderRef);
		if (!f.isDirectory()) throw new Error("Folder does not exist: " + f);
		return f;
	}

}
