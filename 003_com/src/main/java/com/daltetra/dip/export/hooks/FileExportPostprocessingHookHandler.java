/*
 * Runs an optional, configurable post-processing step on an export file once it has been written.
 * Each public entry point looks up the hook class named in the application parameters and creates
 * a new instance by reflection. It then passes that instance the caller's auth context, the file
 * and a descriptor of the export. If no class is configured or creating it fails, the entry point
 * does nothing.
 */
package com.daltetra.dip.export.hooks;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FileExportPostprocessingHookHandler {
	private static final DKULogger logger = DKULogger.getLogger("dku.exports.hooks");

	/**
	 * The hook is looked up again on every call, so a changed parameter applies to the next
	 * export; exceptions thrown by the hook itself reach the caller.
	 */
	public static void onPostDataExportToFile(AuthCtx authCtx, File file, ExportInput input) throws Exception {
		FileExportPostprocessingHook hook = newHook();
		if (hook != null) {
			logger.info("Running post-processing hook on data export file: " + file);
			hook.onPostDataExportToFile(authCtx, file, input);
		}
	}

	public static void onPostGraphicExport(AuthCtx authCtx, File file, EnrichedExport exportDefinition) throws Exception {
		FileExportPostprocessingHook hook = newHook();
		if (hook != null) {
			logger.info("Running post-processing hook on graphic export file: " + file);
			hook.onPostGraphicExport(authCtx, file, exportDefinition);
		}
	}

	public static void onPostModelDocumentationExport(AuthCtx authCtx, File file, FullModelId modelId) throws Exception {
		FileExportPostprocessingHook hook = newHook();
		if (hook != null) {
			logger.info("Running post-processing hook on model documentation export file: " + file);
			hook.onPostModelDocumentationExport(authCtx, file, modelId);
		}
	}

	public static void onPostFlowDocumentationExport(AuthCtx authCtx, File file, String projectKey) throws Exception {
		FileExportPostprocessingHook hook = newHook();
		if (hook != null) {
			logger.info("Running post-processing hook on flow documentation export file: " + file);
			hook.onPostFlowDocumentationExport(authCtx, file, projectKey);
		}
	}

	private static FileExportPostprocessingHook newHook() {
		String clazzName = DKUApp.getParams().getParam("dku.exports.fileExportPostprocessingHookClass");
		// A null, empty or whitespace-only value turns post-processing off.
		if (StringUtils.isBlank(clazzName)) {
			return null;
		} else {
			try {
				@SuppressWarnings("unchecked")
				Class<FileExportPostprocessingHook> clazz = (Class<FileExportPostprocessingHook>) Class.forName(clazzName);
				// Needs an accessible no-argument constructor; an exception from loading, building
				// or casting the class is caught below, logged, and treated as no hook.
				return clazz.newInstance();
			} catch (Exception e) {
				logger.warn("Failed to instantiate export hook postprocessor", e);
				return null;
			}
		}
	}
}
