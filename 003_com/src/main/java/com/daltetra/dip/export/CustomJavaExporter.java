/*
 * Creates the export output for a Java-implemented custom exporter. It picks a file-based or a
 * self-managed output from the loaded descriptor's exportBehavior, and passes each the auth
 * context, project key, config and shared exporters service.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.export.output.CustomJavaExportFileOutput;
import com.daltetra.dip.export.output.CustomJavaExportOutput;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.security.AuthCtx;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CustomJavaExporter extends CustomLoadedExporter<LoadedJavaExporter> {

	private CustomJavaExportersService customJavaExporterService;

	public CustomJavaExporter(LoadedJavaExporter loaded, CustomJavaExportersService customJavaExporterService) {
		super(loaded);
		this.customJavaExporterService = customJavaExporterService;
	}

	@Override
	public ExportOutput create(AuthCtx authCtx, ExportStatus status, ExportParams params, OutputStream os) throws IOException {
		// For file output the target path comes from status.targetFile, which must be set before
		// create is called; any other behavior gets the self-managed output.
		if (loaded.desc.exportBehavior == CustomExporterDesc.ExportBehavior.OUTPUT_TO_FILE)
			return new CustomJavaExportFileOutput(new File(status.targetFile), authCtx, params.contextProjectKey, params.config, loaded,
					customJavaExporterService);
		else
			return new CustomJavaExportOutput(authCtx, params.contextProjectKey, params.config, loaded, customJavaExporterService);
	}

}
