/*
 * Abstract descriptor for a plugin format component, deserialized from its JSON descriptor:
 * capability flags for dataset use, reading, writing and schema extraction, a MIME type, optional
 * export options, and parameter definitions with their UI template, module and Python setup.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.export.ExportOption;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

abstract public class CustomFormatDesc {

	@JSON.FileTransient
	public String                            id;
	public DkuComponentMetadata meta;
	public boolean canBeDatasetFormat;
	public boolean canRead;
	public boolean canWrite;
	public boolean canExtractSchema;
	public MimeTypeUtils.MimeType mime;
	@Nullable
	public List<ExportOption> exportOptions;
	/**
	 * Starts as an empty list, but validation still checks it for null.
	 */
	public List<ParamDesc> params = new ArrayList<ParamDesc>();
	public String paramsTemplate;
	public String paramsModule;
	public String paramsPythonSetup;

}
