/*
 * Declares three line-based log formats: Apache combined, Apache combined inside a syslog line,
 * and syslog. Each is published as a FormatMeta that builds an extractor from a static config, and
 * detect checks a line sample against those same configs. The two Apache formats are ordered step
 * lists that RegexpFieldsBuilderFactory turns into a matcher. Syslog is one raw pattern plus a
 * comma-separated field list. detect reports every format whose config matches enough sample
 * lines, with a fixed score for each.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection.SchemaHandlingType;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.InputFormatsDetector.FormatWithMetadata;
import com.daltetra.dip.input.formats.RegexpFieldsBuilderFactory.Step;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.RegexpFieldsMatcher;

import java.util.ArrayList;
import java.util.List;

public class RegexpBasedFormats {
	/**
	 * Empty parameters type that every paramsClass here returns, because none of these formats
	 * takes settings of its own.
	 */
	public static class NullConfig implements FormatParams {
		// no config
	}
	
	/**
	 * Assigns the static syslogConfig again, with the same pattern and fields as its initializer;
	 * the field is shared by all instances and by SYSLOG_META.
	 */
	public RegexpBasedFormats() {
		syslogConfig = new RawRegexpFormatExtractor.Config("([A-z]{3} [ 0-9][0-9] [0-9]{2}:[0-9]{2}:[0-9]{2}) ([^ ]*) ([^ ]*): (.*)$",
				"date,host,process,message");
	}
	
	/**
	 * Steps are added in the order the fields appear on the line. The same object is used by
	 * APACHE_COMBINED_META.build and by detect, so any edit changes both parsing and detection.
	 */
	private static SmartRegexpFormatExtractor.Config apacheCombinedConfig = new SmartRegexpFormatExtractor.Config();
	static {
		apacheCombinedConfig.autoAddSpace = true;
		apacheCombinedConfig.steps.add(Step.predefCaptureStep("ip", "ip"));
		// matchStep consumes the literal dash without producing a field, unlike the capture steps
		// around it.
		apacheCombinedConfig.steps.add(Step.matchStep("-"));
		apacheCombinedConfig.steps.add(Step.captureStep("user", "[-_A-z0-9]*"));
		// The custom pattern includes the square brackets, with one group for the text between
		// them.
		apacheCombinedConfig.steps.add(Step.customCaptureStep("apache_time", "\\[([^\\]]*)\\]"));
		apacheCombinedConfig.steps.add(Step.predefCaptureStep("request", "quotted_no_escape"));
		apacheCombinedConfig.steps.add(Step.predefCaptureStep("http_code", "integer"));
		// The alternation accepts either a run of digits or a lone dash for the response length.
		apacheCombinedConfig.steps.add(Step.captureStep("http_len", "[0-9]*|-"));
		apacheCombinedConfig.steps.add(Step.predefCaptureStep("referer", "quotted_no_escape"));
		apacheCombinedConfig.steps.add(Step.predefCaptureStep("user_Agent", "quotted_no_escape"));
	}
	
	public static final FormatMeta<SmartRegexpFormatExtractor, SmartRegexpFormatExtractor.Config> APACHE_COMBINED_META = new FormatMeta<SmartRegexpFormatExtractor, SmartRegexpFormatExtractor.Config>() {
		public String getType() {
			return "apache_combined";
		}
		
		public Class<? extends FormatParams> paramsClass() {
			return NullConfig.class;
		}
		
		// Ignores params and makes a fresh matcher from the static steps on every call.
		public SmartRegexpFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
			return new SmartRegexpFormatExtractor(RegexpFieldsBuilderFactory.build(apacheCombinedConfig.autoAddSpace, apacheCombinedConfig.steps));
		}
		
		public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
			throw new NotImplementedException();
		}
		public String getLabel() {
			return "Apache combined log";
		}
		
		@Override
		public SchemaHandlingType getSchemaHandlingType() {
			return SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
		}
		@Override
		public ParamDesc[] getParams() {
			return new ParamDesc[]{
					FormatFactory.getStandardCompressionMethods()
			};
		}
	};
	
	/**
	 * Same steps as the Apache combined config, preceded by a syslog-style header. Month, day and
	 * time are matched but not captured, and then server and instance names are captured.
	 */
	private static SmartRegexpFormatExtractor.Config apacheInSyslogConfig = new SmartRegexpFormatExtractor.Config();
	static {
		apacheInSyslogConfig.autoAddSpace = true;
		apacheInSyslogConfig.steps.add(Step.matchStep("[a-zA-Z]{3}"));
		apacheInSyslogConfig.steps.add(Step.matchStep("[0-9]+"));
		apacheInSyslogConfig.steps.add(Step.matchStep("[0-9]+:[0-9]+:[0-9]+"));
		apacheInSyslogConfig.steps.add(Step.captureStep("servername", "[-a-zA-z0-9]+"));
		apacheInSyslogConfig.steps.add(Step.captureStep("instancename", "[-a-zA-z0-9]+"));
		apacheInSyslogConfig.steps.add(Step.predefCaptureStep("ip", "ip")); 
		apacheInSyslogConfig.steps.add(Step.matchStep("-"));
		apacheInSyslogConfig.steps.add(Step.captureStep("user", "[-_A-z0-9]*"));
		apacheInSyslogConfig.steps.add(Step.customCaptureStep("apache_time", "\\[([^\\]]*)\\]"));
		apacheInSyslogConfig.steps.add(Step.predefCaptureStep("request", "quotted_no_escape"));
		apacheInSyslogConfig.steps.add(Step.predefCaptureStep("http_code", "integer"));
		apacheInSyslogConfig.steps.add(Step.captureStep("http_len", "[0-9]*|-"));
		apacheInSyslogConfig.steps.add(Step.predefCaptureStep("referer", "quotted_no_escape"));
		apacheInSyslogConfig.steps.add(Step.predefCaptureStep("user_Agent", "quotted_no_escape"));
	}
	
	public static final FormatMeta<SmartRegexpFormatExtractor, SmartRegexpFormatExtractor.Config> APACHE_IN_SYSLOG_COMBINED_META = new FormatMeta<SmartRegexpFormatExtractor, SmartRegexpFormatExtractor.Config>() {
		public String getType() {
			return "apache_combined_in_syslog";
		}
		
		public Class<? extends FormatParams> paramsClass() {
			return NullConfig.class;
		}
		
		public SmartRegexpFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
			return new SmartRegexpFormatExtractor(RegexpFieldsBuilderFactory.build(apacheInSyslogConfig.autoAddSpace, apacheInSyslogConfig.steps));
		}
		
		public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
			throw new NotImplementedException();
		}
		public String getLabel() {
			return "Apache combined log within syslog";
		}
		
		@Override
		public SchemaHandlingType getSchemaHandlingType() {
			return SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
		}
		@Override
		public ParamDesc[] getParams() {
			return new ParamDesc[]{
					FormatFactory.getStandardCompressionMethods()
			};
		}
	};

	/**
	 * The four groups map in order to date, host, process and message. The day part "[ 0-9][0-9]"
	 * also accepts space-padded single-digit days.
	 */
	private static RawRegexpFormatExtractor.Config syslogConfig = new RawRegexpFormatExtractor.Config("([A-z]{3} [ 0-9][0-9] [0-9]{2}:[0-9]{2}:[0-9]{2}) ([^ ]*) ([^ ]*): (.*)$",
			"date,host,process,message");
	public static final FormatMeta<RawRegexpFormatExtractor, SmartRegexpFormatExtractor.Config> SYSLOG_META = new FormatMeta<RawRegexpFormatExtractor, SmartRegexpFormatExtractor.Config>() {
		public String getType() {
			return "syslog";
		}
		
		public Class<? extends FormatParams> paramsClass() {
			return NullConfig.class;
		}
		
		// Any CodedException raised by the extractor constructor for syslogConfig propagates to
		// the caller.
		public RawRegexpFormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) throws CodedException {
			return new RawRegexpFormatExtractor(syslogConfig);
		}
		
		public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
			throw new NotImplementedException();
		}
		
		public String getLabel() {
			return "Syslog";
		}
		
		@Override
		public SchemaHandlingType getSchemaHandlingType() {
			return SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS;
		}
		
		@Override
		public ParamDesc[] getParams() {
			return new ParamDesc[]{
					FormatFactory.getStandardCompressionMethods()
			};
		}
	};
	
	
	
	/**
	 * Trims each line before matching, and counts a line as matched when exec returns non-null.
	 * The sample passes with at least one match and at least half the lines, using integer
	 * division. For example, 5 lines give 5/2 = 2, so 2 matches pass. An empty sample has 0
	 * matches and fails.
	 */
	private boolean isOK(SmartRegexpFormatExtractor.Config config, LineOrientedInputSample sample) {
		RegexpFieldsMatcher matcher = RegexpFieldsBuilderFactory.build(config.autoAddSpace, config.steps);
		int ok = 0;
		for (String sampleLine : sample.lines) {
			sampleLine = sampleLine.trim();
			if (matcher.exec(sampleLine) != null) {
				ok++;
			}
		}
		return ok > 0 && ok >= (sample.lines.size()/2);
	}
	
	/**
	 * Uses the same threshold as the step-based overload, but tests each line with find. A
	 * CodedException while building the extractor makes the whole check return false instead of
	 * propagating.
	 */
	private boolean isOK(RawRegexpFormatExtractor.Config config, LineOrientedInputSample sample) {
		try {
			RawRegexpFormatExtractor rrfe = new RawRegexpFormatExtractor(config);
			int ok = 0;
			for (String sampleLine : sample.lines) {
				sampleLine = sampleLine.trim();
				if (rrfe.find(sampleLine)) {
					ok++;
				}
			}
			return ok > 0 && ok >= (sample.lines.size()/2);
		} catch (CodedException e) {
			return false;
		}
	}
	
	/**
	 * Formats are tested one after another and are not exclusive, so several candidates can be
	 * returned. The Apache formats score 800 and syslog scores 600. The list is empty when none
	 * passes.
	 */
	public List<FormatWithMetadata> detect(LineOrientedInputSample sample) {
		List<FormatWithMetadata> candidates = new ArrayList<>();
		
		if (isOK(apacheCombinedConfig, sample)) {
			candidates.add(new FormatWithMetadata(APACHE_COMBINED_META.getType(), 800));
		}
		
		if (isOK(apacheInSyslogConfig, sample)) {
			candidates.add(new FormatWithMetadata(APACHE_IN_SYSLOG_COMBINED_META.getType(), 800));
		}
		
		if (isOK(syslogConfig, sample)) {
			candidates.add(new FormatWithMetadata(SYSLOG_META.getType(), 600));
		}
		
		return candidates;
	}
}
