/*
 * Registers the orcfile format: its type key, label, the parameters shown to users and how to
 * build an extractor from them. The compressionMethod and readTemporalMode parameters carry the
 * config field names, and their defaults match the fields' initial values, so SNAPPY and
 * AS_TEMPORAL apply both in the form and in code. Only reading is supported, and asking for an
 * output formatter throws.
 */
package com.daltetra.dip.input.formats.hive.orcfile;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

public class ORCFileFormatMeta extends FormatMeta<ORCFileFormatExtractor, ORCFileFormatConfig> {
	public static final String TYPE = "orcfile";
	
	public static final FormatMeta<ORCFileFormatExtractor, ORCFileFormatConfig> META = new ORCFileFormatMeta();
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getLabel() {
		return "Hive ORC File";
	}

	@Override
	public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
		return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
	}

	@Override
	public ParamDesc[] getParams() {
		return new ParamDesc[] {
			ParamDesc.advancedSelect("compressionMethod", "Compression method", "", ParamDesc.enumValues(ORCFileFormatConfig.CompressionMethod.class), ParamDesc.capitalize(ParamDesc.enumValues(ORCFileFormatConfig.CompressionMethod.class)))
				.withDefaultValue(ORCFileFormatConfig.CompressionMethod.SNAPPY.name()),

			ParamDesc.booleanP("representsNullFields", "Extract null fields in structs")
				.withDefaultValue(false).withTooltip("Extract null fields in structs"),
				
			ParamDesc.advancedSelect("readTemporalMode", "Date handling", "",
					ParamDesc.enumValues(ORCFileFormatConfig.ReadTemporalMode.class), 
					new String[] {"As string", "As logical type"})
				.withDefaultValue(ORCFileFormatConfig.ReadTemporalMode.AS_TEMPORAL.name()).withTooltip("Specify how date types are read."),
		};
	}

	@Override
	public Class<? extends FormatParams> paramsClass() {
		return ORCFileFormatConfig.class;
	}

	@Override
	public FormatExtractor build(AuthCtx authCtx, String projectKey,
			FormatParams params) {
		// The cast expects params to be an ORCFileFormatConfig, the class named by paramsClass.
		return new ORCFileFormatExtractor((ORCFileFormatConfig) params);
	}

	@Override
	public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey,
			FormatParams params) {
		// No formatter exists for this format, so any call ends in an Error rather than a checked
		// failure.
		throw new Error("ORCFile is an output, not a format");
	}
}
