/*
 * Derives display values for generated documents from an MLFlowModelVersionInfo: strings for
 * Python version, training date, origin and origin ids, and two-column label tables. Each factory
 * returns a lambda that reads the info only when extract is called. The two table factories build
 * their own header row and hand it to createLabelTableExtractor. Absent values become fixed
 * placeholders such as "unknown" rather than exceptions.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public interface MLFlowModelVersionInfoExtractor<T> {
	T extract(MLFlowModelVersionInfo modelVersionInfo) throws IOException;

	/**
	 * Renders dates in UTC whatever the server's time zone. Extractors built here take a fresh
	 * instance from createUTCDateFormat() for each call.
	 */
	SimpleDateFormat sdf = createUTCDateFormat();

	/**
	 * Produces patterns like "1970-01-01 00:00:00" for epoch millisecond 0, independent of the JVM
	 * default zone.
	 */
	static SimpleDateFormat createUTCDateFormat() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat;
	}

	static MLFlowModelVersionInfoExtractor<String> createPythonVersionExtractor() {
		return mmvi -> mmvi.pythonVersion == null ? "unknown" : mmvi.pythonVersion;
	}

	static MLFlowModelVersionInfoExtractor<String> createTrainingDateExtractor() {
		// timeCreated is read as epoch milliseconds; a new format per call avoids sharing
		// SimpleDateFormat's mutable state between threads.
		return mmvi -> createUTCDateFormat().format(new Date(mmvi.timeCreated));
	}

	static MLFlowModelVersionInfoExtractor<List<List<String>>> createFlavorTableExtractor() {
		return mmvi -> {
			List<String> headers = new ArrayList<>();
			headers.add("Label name");
			headers.add("Label value");
			return createLabelTableExtractor(headers, mmvi.flavorsLabels);
		};
	}

	static MLFlowModelVersionInfoExtractor<List<List<String>>> createPyfuncLabelTableExtractor() {
		return mmvi -> {
			List<String> headers = new ArrayList<>();
			headers.add("Pyfunc flavor label name");
			headers.add("Pyfunc flavor label value");
			return createLabelTableExtractor(headers, mmvi.pyfuncLabels);
		};
	}

	/**
	 * Row 0 is the given headers list itself; a null labels list gives a header-only table, null
	 * entries are skipped, and a null key or value becomes "". For example [(a, null), null]
	 * yields [headers, [a, ""]].
	 */
	static List<List<String>> createLabelTableExtractor(List<String> headers, List<SimpleKeyValue> labels) {
		List<List<String>> result = new ArrayList<>();
		result.add(headers);
		if (labels != null) {
			labels.forEach(label -> {
				if (label != null) {
					result.add(Arrays.asList(
							new String[] { label.key == null ? "" : label.key,
									label.value == null ? "" : label.value }));
				}
			});
		}
		return result;
	}

	static MLFlowModelVersionInfoExtractor<String> createOriginExtractor() {
		// Only the presence of origin is checked, not its contents.
		return mmvi -> mmvi.origin == null ? "mlflow" : "experiment";
	}

	static MLFlowModelVersionInfoExtractor<String> createExperimentIdExtractor() {
		// "unknown" appears only when origin is absent; a null experimentId inside a present
		// origin is returned as null, and the same holds for runId and artifactURI below.
		return mmvi -> mmvi.origin == null ? "unknown" : mmvi.origin.experimentId;
	}

	static MLFlowModelVersionInfoExtractor<String> createRunIdExtractor() {
		return mmvi -> mmvi.origin == null ? "unknown" : mmvi.origin.runId;
	}

	static MLFlowModelVersionInfoExtractor<String> createArtifactURIExtractor() {
		return mmvi -> mmvi.origin == null ? "unknown" : mmvi.origin.artifactURI;
	}
}
