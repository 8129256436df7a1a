/*
 * Decides how an export runs and what file type it produces, and converts table coloring between
 * its export-input form and its shaker-script form. computeExportMethod maps the destination, the
 * custom exporter and the temporary-file setting of ExportParams to an ExportMethod. getMimeType
 * then uses that method to choose between the built-in format table in computeMimeType and the
 * custom exporter's own MIME type. The static helpers that take an ExportInput answer only for
 * ExportDataset and ExportShaker inputs and return null for every other kind. Only the MIME lookup
 * needs the two injected custom-format services, so it alone is an instance method.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.export.CustomExporterDesc.ExportBehavior;
import com.daltetra.dip.export.ExportParams.ExportDestinationType;
import com.daltetra.dip.export.ExportParams.TemporaryFileBehavior;
import com.daltetra.dip.export.ExportStatus.ExportMethod;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.input.ExportShaker;
import com.daltetra.dip.files.MimeTypeUtils.MimeType;
import com.daltetra.dip.formats.custom.CustomJavaFormatDesc;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatDesc;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.formats.custom.LoadedJavaFormat;
import com.daltetra.dip.formats.custom.LoadedPythonFormat;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportUtils {
	@Autowired
	private CustomPythonFormatsService customPythonFormatsService;

	@Autowired
	private CustomJavaFormatsService customJavaFormatsService;

	/**
	 * True only for FULL, HEAD_SEQUENTIAL and RANDOM_FIXED_RATIO sampling. Any other method stops
	 * the formatter from streaming and makes it write to a temporary file. The set is rebuilt on
	 * every call.
	 */
	public static boolean canExportToStream(StreamableDatasetSelection selection) {
		Set<SamplingParam.SamplingMethod> streamCompatibleMethods = Sets.newHashSet(SamplingParam.SamplingMethod.FULL,
				SamplingParam.SamplingMethod.HEAD_SEQUENTIAL,
				SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO
		);
		return streamCompatibleMethods.contains(selection.samplingMethod);
	}

	/**
	 * Checks run in a fixed order: destination type first, then a custom exporter, then the
	 * temporary-file setting, and last the input kind, format and sampling. For example, a
	 * DOWNLOAD of an ExportDataset in csv with FULL sampling and no temporary-file choice returns
	 * FORMATTER_STREAM, while the same request in excel returns FORMATTER_TO_FILE.
	 */
	public static ExportMethod computeExportMethod(ExportInput input, ExportParams params) {
		if (params.destinationType == ExportDestinationType.CUSTOM_MANAGED) {
			return ExportMethod.CUSTOM_MANAGED;
		}
		if (params.destinationType == ExportDestinationType.DATASET) {
			return ExportMethod.DATASET;
		}

		assert (params.destinationType == ExportDestinationType.DOWNLOAD);

		// A set exporterType wins over params.format, and such downloads always go through the
		// exporter's file output.
		if (params.exporterType != null) {
			CustomLoadedExporter<?> exporter = CustomExportersRegistry.getExporter(params.exporterType);
			assert (exporter.getBehavior() == ExportBehavior.OUTPUT_TO_FILE);
			return ExportMethod.CUSTOM_TO_FILE;
		}

		assert (params.format != null);
		assert (params.format.type != null);

		// When configuration disables direct download, this overwrites the caller's params, so
		// later code also sees YES and FORMATTER_TO_FILE is forced.
		if (ApplicationConfigurator.getParams().getBoolParam("dku.exports.disableDirectDownload", false)) {
			params.temporaryFileBehavior = ExportParams.TemporaryFileBehavior.YES;
		}

		if (params.temporaryFileBehavior == TemporaryFileBehavior.YES) {
			return ExportMethod.FORMATTER_TO_FILE;
		} else if (params.temporaryFileBehavior == TemporaryFileBehavior.NO) {
			return ExportMethod.FORMATTER_STREAM;
		} else {
			// Determine ourselves
			if (!(input instanceof ExportDataset || input instanceof ExportShaker)) {
				return ExportMethod.FORMATTER_TO_FILE;
			} else if (params.format.type.equals("excel") || !canExportToStream(params.selection)) {
				return ExportMethod.FORMATTER_TO_FILE;
			} else {
				return ExportMethod.FORMATTER_STREAM;
			}
		}
	}

	public static TableColoring computeColoring(ExportInput input) {
		if (input instanceof ExportDataset) {
			return ((ExportDataset) input).getColoring();
		}
		if (input instanceof ExportShaker) {
			return ((ExportShaker) input).getColoring();
		}
		return null;
	}

	public static DSSAuthCtx getAuthCtx(ExportInput input) {
		if (input instanceof ExportDataset) {
			return ((ExportDataset) input).authCtx;
		}
		if (input instanceof ExportShaker) {
			return ((ExportShaker) input).user;
		}
		return null;
	}

	public static SerializedDataset getSerializedDataset(ExportInput input) {
		if (input instanceof ExportDataset) {
			return ((ExportDataset) input).dataset;
		}
		if (input instanceof ExportShaker) {
			return ((ExportShaker) input).getSerializedDataset();
		}
		return null;
	}

	/**
	 * Copies field by field into the export-side type and gives null for a null argument. Fields
	 * are assigned by reference, so both objects share any collection-valued field.
	 */
	public static TableColoring convertColoring(SerializedShakerScript.TableColoring coloring) {
		if (coloring == null) {
			return null;
		}
		TableColoring result = new TableColoring();
		result.individualColumns = coloring.individualColumns;
		result.individualColumnsRules = coloring.individualColumnsRules;
		result.singleColumn = coloring.singleColumn;
		result.singleValue = coloring.singleValue;
		result.valueColoringMode = coloring.valueColoringMode;
		result.scheme = coloring.scheme;
		result.coloringGroups = coloring.coloringGroups;
		return result;
	}

	/**
	 * Reverse of the conversion above, with the same shared-reference copy.
	 */
	public static SerializedShakerScript.TableColoring convertColoring(TableColoring coloring) {
		if (coloring == null) {
			return null;
		}
		SerializedShakerScript.TableColoring result = new SerializedShakerScript.TableColoring();
		result.individualColumns = coloring.individualColumns;
		result.individualColumnsRules = coloring.individualColumnsRules;
		result.singleColumn = coloring.singleColumn;
		result.singleValue = coloring.singleValue;
		result.valueColoringMode = coloring.valueColoringMode;
		result.scheme = coloring.scheme;
		result.coloringGroups = coloring.coloringGroups;
		return result;
	}

	/**
	 * FORMATTER_TO_FILE and FORMATTER_STREAM use the built-in format table. Every other method
	 * asks the exporter registered under params.exporterType.
	 */
	public MimeType getMimeType(ExportStatus status) {
		MimeType mt;
		if (status.exportMethod == ExportMethod.FORMATTER_TO_FILE
				|| status.exportMethod == ExportMethod.FORMATTER_STREAM) {
			mt = computeMimeType(status.params);
		} else {
			mt = CustomExportersRegistry.getExporter(status.params.exporterType).getMimeType(status.params);
		}
		return mt;
	}

	public MimeType computeMimeType(ExportParams params) {
		MimeType mt = new MimeType();
		// Lowercasing with Locale.ENGLISH keeps the match independent of the server locale, so
		// "CSV" or "Excel" still hit their cases.
		switch (params.format.type.toLowerCase(Locale.ENGLISH)) {
		case "csv":
			// The format params are serialized and parsed again as CSVFormatConfig only to read
			// compress. "gz" gives .csv.gz with a gzip type, and any other value, including null,
			// gives plain .csv.
			CSVFormatConfig cf = JSON.parse(JSON.json(params.format.params), CSVFormatConfig.class);
			if ("gz".equals(cf.compress)) {
				mt.extension = ".csv.gz";
				mt.mimeType = "application/x-gzip";
			} else {
				mt.extension = ".csv";
				mt.mimeType = "text/csv";
			}
			break;
		case "excel":
			mt.extension = ".xlsx";
			mt.mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		case "avro":
			mt.extension = ".avro";
			mt.mimeType = "avro/binary";
			break;
		case "shapefile":
			mt.extension = ".zip";
			mt.mimeType = "application/zip";
			break;
		case "geojson":
			mt.extension = ".geojson";
			mt.mimeType = "application/geo+json";
			break;
		// Unknown types are looked up by case-insensitive type among custom Python formats, then
		// custom Java formats, skipping any format without a declared mime. Each match replaces
		// mt, so the last match wins and a Java format beats a Python one of the same type. With
		// no match the result is application/octet-stream with an empty extension.
		default:
			boolean isCustom = false;
			for (LoadedPythonFormat format : customPythonFormatsService.list()) {
				if (format.getType().equalsIgnoreCase(params.format.type)
						&& ((CustomPythonFormatDesc) format.desc).mime != null) {
					mt = ((CustomPythonFormatDesc) format.desc).mime;
					isCustom = true;
				}
			}
			for (LoadedJavaFormat format : customJavaFormatsService.list()) {
				if (format.getType().equalsIgnoreCase(params.format.type)
						&& ((CustomJavaFormatDesc) format.desc).mime != null) {
					mt = ((CustomJavaFormatDesc) format.desc).mime;
					isCustom = true;
				}
			}
			if (!isCustom) {
				mt.mimeType = "application/octet-stream";
				mt.extension = "";
			}
		}
		logger.info("USED MT: " + JSON.log(mt));
		return mt;
	}

	private static final Logger logger = Logger.getLogger(ExportUtils.class);
}
