/*
 * Mutable descriptor of a custom exporter: exportBehavior chooses between writing a file and
 * managing output itself, and for file output, compression and mime decide the advertised type.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomExporterDesc {
	public static enum ExportBehavior {
		OUTPUT_TO_FILE,
		MANAGES_OUTPUT
	}
	
	public static enum ExportCompression {
		FILE_OR_STREAM_TO_GZIP,
		DIR_TO_ZIP
	}
	
    @JSON.FileTransient
	public String id;
	public DkuComponentMetadata meta;
	/**
	 * Defaults to file output, so getMimeType works unless a descriptor sets MANAGES_OUTPUT.
	 */
	public ExportBehavior exportBehavior = ExportBehavior.OUTPUT_TO_FILE;
    // used for exportBehavior == "OUTPUT_TO_FILE" without compression
	public MimeTypeUtils.MimeType mime = new MimeTypeUtils.MimeType("application/x-binary", ".bin");
	// only used for exportBehavior == "OUTPUT_TO_FILE"
	public ExportCompression compression = null;
	public List<ParamDesc> params = new ArrayList<ParamDesc>();

	/**
	 * Has no default, so this list stays null unless it is set.
	 */
	public List<ExportOption> exportOptions;
	public String paramsTemplate;
	public String paramsModule;
	public String paramsPythonSetup;
}
