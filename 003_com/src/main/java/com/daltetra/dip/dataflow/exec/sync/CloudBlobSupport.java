/*
 * Turns a dataset's format settings into a CopyMode that describes how its cloud blob files can be
 * bulk-loaded into Databricks or Synapse, and splits Azure blob URLs into their parts. Each
 * get…To… builder creates a CopyMode, sets its type and runs the private set… helpers. Each helper
 * copies a supported setting into the mode or throws CloudBlobToSQLImpossibleException when the
 * target cannot read it. The CSV builders check the separator and charset first, then set quoting
 * before escaping, because the Excel path copies mode.quote into mode.escape.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CloudBlobSupport {

	/**
	 * Because it extends IllegalArgumentException, any handler for that type also catches it; the
	 * package-private constructor limits creation to this package.
	 */
	public static class CloudBlobToSQLImpossibleException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		CloudBlobToSQLImpossibleException(String msg) {
			super(msg);
		}

	}

	protected enum CopyModeType {
		CSV, PARQUET, ORC, AVRO;
	}

	/**
	 * Accepts only NONE and SNAPPY; any other Avro codec aborts the load plan.
	 */
	private static void setAvroCompression(Dataset ds, CopyMode mode) {
		AvroFormatConfig config = ds.getFormatParamsAs(AvroFormatConfig.class);
		switch (config.avroCompressionMethod) {
		case NONE:
		case SNAPPY:
			mode.avroCompressionMethod = config.avroCompressionMethod;
			break;
		default:
			throw new CloudBlobToSQLImpossibleException("Compression not supported: " + config.avroCompressionMethod);
		}
	}

	/**
	 * Accepts only NONE, ZLIB and SNAPPY ORC codecs.
	 */
	private static void setOrcCompression(Dataset ds, CopyMode mode) {
		ORCFileFormatConfig config = ds.getFormatParamsAs(ORCFileFormatConfig.class);
		switch (config.compressionMethod) {
		case NONE:
		case ZLIB:
		case SNAPPY:
			mode.orcCompressionMethod = config.compressionMethod;
			break;
		default:
			throw new CloudBlobToSQLImpossibleException("Compression not supported: " + config.compressionMethod);
		}
	}

	/**
	 * Accepts only GZIP, SNAPPY, UNCOMPRESSED and ZSTD Parquet codecs.
	 */
	private static void setParquetCompression(Dataset ds, CopyMode mode) {
		ParquetFormatConfig config = ds.getFormatParamsAs(ParquetFormatConfig.class);
		switch (config.parquetCompressionMethod) {
		case GZIP:
		case SNAPPY:
		case UNCOMPRESSED:
		case ZSTD:
			mode.parquetCompressionMethod = config.parquetCompressionMethod;
			break;
		default:
			throw new CloudBlobToSQLImpossibleException(
					"Compression not supported: " + config.parquetCompressionMethod);
		}
	}

	private static void setCSVCompression(CSVFormatConfig config, CopyMode mode) {
		// A null or blank value means uncompressed and is stored unchanged. "gz" is matched
		// case-insensitively, so "GZ" passes and is stored as "GZ".
		if (StringUtils.isNotBlank(config.compress) && !"gz".equalsIgnoreCase(config.compress)) {
			throw new CloudBlobToSQLImpossibleException("File compression not supported: '" + config.compress + "'");
		}
		mode.csvCompressionMethod = config.compress;
	}

	private static void setCSVQuoting(CSVFormatConfig config, CopyMode mode) {
		// Only the EXCEL and UNIX styles take a quote character. Other styles leave mode.quote at
		// '\0', which means no quoting and skips the check below.
		switch (config.style) {
		case EXCEL:
			mode.quote = config.getQuoteChar();
			break;
		case UNIX:
			mode.quote = config.getQuoteChar();
			break;
		default:
			break;
		}
		// The quote must fit in one byte. For example, ' (39) passes and U+2019 (8217) is
		// rejected.
		if (mode.quote != '\0' && (config.getQuoteChar() == '\0' || config.getQuoteChar() > 255 /* 0xFF */)) {
			throw new CloudBlobToSQLImpossibleException(
					"Input quoting character not supported: '" + config.getQuoteChar() + "'");
		}
	}

	private static void setCSVEscaping(CSVFormatConfig config, CopyMode mode, boolean canEscape) {
		// Only the UNIX and ESCAPE_ONLY_NO_QUOTE styles carry an escape character. When canEscape
		// is false, mode.escape stays '\0', so the byte check below can never fail.
		switch (config.style) {
		case UNIX:
		case ESCAPE_ONLY_NO_QUOTE:
			if (canEscape) {
				mode.escape = config.getEscapeChar();
			} else {
				logger.warn("Escape character is ignored, Azure loader doesn't handle it");
			}

			break;
		default:
			break;
		}
		if (mode.escape != '\0' && (config.getEscapeChar() == '\0' || config.getEscapeChar() > 255 /* 0xFF */)) {
			throw new CloudBlobToSQLImpossibleException(
					"Input escaping character not supported: '" + config.getEscapeChar() + "'");
		}
	}

	static CopyMode getOrcToDatabricks(Dataset ds) {
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.ORC;
		setOrcCompression(ds, mode);
		return mode;
	}

	static CopyMode getOrcToSynapse (Dataset ds){
		// Every schema column must be primitive and not geo; the first offending type fails the
		// whole dataset before any mode is built.
		if (ds.getSchema().columns.stream().map(SchemaColumn::getType).anyMatch(t -> !t.isPrimitive() || t.isGeo()))
			throw new CloudBlobToSQLImpossibleException("Cannot load ORC data containing non-primitive types");
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.ORC;
		setOrcCompression(ds, mode);
		return mode;
	}

	static CopyMode getAvroToDatabricks(Dataset ds) {
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.AVRO;
		setAvroCompression(ds, mode);
		return mode;
	}

	static CopyMode getParquetToDatabricks(Dataset ds) {
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.PARQUET;
		setParquetCompression(ds, mode);
		return mode;
	}

	static CopyMode getParquetToSynapse (Dataset ds) {
		// Same column-type guard as for ORC to Synapse.
		if (ds.getSchema().columns.stream().map(SchemaColumn::getType).anyMatch(t -> !t.isPrimitive() || t.isGeo()))
			throw new CloudBlobToSQLImpossibleException("Cannot load Parquet data containing non-primitive types");
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.PARQUET;
		setParquetCompression(ds, mode);
		return mode;
	}

	static CopyMode getCsvToDatabricks(Dataset ds, boolean databricksToCloud) {
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.CSV;
		CSVFormatConfig config = ds.getFormatParamsAs(CSVFormatConfig.class);
		mode.delimiter = config.getSeparatorChar();
		// The separator must be a single ASCII character (1..127). For example, ';' (59) passes
		// and '§' (167) throws.
		if (mode.delimiter == '\0' || mode.delimiter > 127 /* 0x7F */) {
			throw new CloudBlobToSQLImpossibleException(
					"Input separator not supported: '" + config.getSeparatorStr() + "'");
		}

		// A blank charset defaults to utf8 and the value is lowercased first, so "UTF-8" passes
		// and "latin1" throws.
		if (!Sets.newHashSet("utf8", "utf-8").contains(StringUtils.defaultIfBlank(config.charset, "utf8").toLowerCase())) {
			throw new CloudBlobToSQLImpossibleException("Charset not supported: '" + config.charset + "'");
		}
		setCSVQuoting(config, mode);
		if (config.style == CSVFormatConfig.CSVStyle.EXCEL) {
			// This relies on setCSVQuoting having run first; for other styles mode.quote would
			// still be '\0' here.
			mode.escape = mode.quote; // Excel style escapes a quote by doubling it
		} else {
			setCSVEscaping(config, mode, true);
		}
		setCSVCompression(config, mode);
		// Multiline records are always allowed for the Databricks load.
		mode.multiline = true;
		// A header is written out only when data goes from Databricks to cloud storage and the
		// source actually has a header row.
		mode.writeHeader = databricksToCloud && config.parseHeaderRow;
		// Total leading rows to skip. For example, 2 rows before the header, 1 after and a parsed
		// header give 2 + 1 + 1 = 4.
		mode.ignoreHeader = config.skipRowsAfterHeader + config.skipRowsBeforeHeader;
		if (config.parseHeaderRow)
			mode.ignoreHeader++;
		return mode;
	}

	static CopyMode getCsvToSynapse(Dataset inputDS, Dataset outputDS) {
		CopyMode mode = new CopyMode();
		mode.type = CopyModeType.CSV;
		CSVFormatConfig config = inputDS.getFormatParamsAs(CSVFormatConfig.class);
		mode.delimiter = config.getSeparatorChar();
		if (mode.delimiter == '\0' || mode.delimiter > 127 /* 0x7F */) {
			throw new CloudBlobToSQLImpossibleException("Input separator not supported: '" + config.getSeparatorStr() + "'");
		}

		if (!Sets.newHashSet("utf8", "utf-8").contains(StringUtils.defaultIfBlank(config.charset, "utf8").toLowerCase())) {
			throw new CloudBlobToSQLImpossibleException("Charset not supported: '" + config.charset + "'");
		}
		setCSVQuoting(config, mode);
		// canEscape is false, so any escape character is logged and dropped rather than rejected.
		setCSVEscaping(config, mode, false);
		setCSVCompression(config, mode);
		mode.ignoreHeader = config.skipRowsAfterHeader + config.skipRowsBeforeHeader;
		if(config.parseHeaderRow){
			mode.ignoreHeader++;
		}
		// Precedence: the global parameter (default true) is read first, then the output dataset's
		// own property overrides it when present.
		mode.useQuoting = ApplicationConfigurator.getParams().getBoolParam("dku.azure_to_synapse.use.quoting", true);
		mode.useQuoting = outputDS.getDkuPropertiesAsParams().getBoolParam("azure_to_synapse.use.quoting", mode.useQuoting);
		return mode;
	}

	/**
	 * Plain holder read by the loaders. Fields a builder leaves unset keep Java defaults: null for
	 * codecs, '\0' for characters, false and 0 otherwise.
	 */
	protected static class CopyMode {
		CopyModeType type;
		ParquetFormatConfig.CompressionMethod parquetCompressionMethod;
		ORCFileFormatConfig.CompressionMethod orcCompressionMethod;
		AvroFormatConfig.AvroCompressionMethod avroCompressionMethod;
		char delimiter, quote, escape;
		String csvCompressionMethod;
		boolean multiline;
		int ignoreHeader;
		boolean useQuoting;
		boolean writeHeader;

		/**
		 * Builds a CSV mode directly from values. Escape, multiline and writeHeader stay at their
		 * defaults, so no escape character and no header writing.
		 */
		public static CopyMode csv(char delimiter, char quote, String compression, int ignoreHeader, boolean useQuoting){
			CopyMode ret = new CopyMode();
			ret.type = CopyModeType.CSV;
			ret.delimiter = delimiter;
			ret.quote = quote;
			ret.useQuoting = useQuoting;
			ret.ignoreHeader = ignoreHeader;
			ret.csvCompressionMethod = compression;
			return ret;
		}

		public static CopyMode parquet(ParquetFormatConfig.CompressionMethod compression){
			CopyMode ret = new CopyMode();
			ret.type = CopyModeType.PARQUET;
			ret.parquetCompressionMethod = compression;
			return ret;
		}

		public static CopyMode orc(ORCFileFormatConfig.CompressionMethod compression){
			CopyMode ret = new CopyMode();
			ret.type = CopyModeType.ORC;
			ret.orcCompressionMethod = compression;
			return ret;
		}
	}

	public static LocationToLoad getAzureBlobStorageLocation(String hdfsUrl) {
		Pattern pattern = Pattern.compile("^([a-z]+)://([^@]+)@([^\\.]+)\\.([^/]+)/(.*)$");
		Matcher matcher = pattern.matcher(hdfsUrl);
		if (matcher.find()) {
			LocationToLoad ret = new LocationToLoad();
			ret.scheme = matcher.group(1);
			ret.container = matcher.group(2);
			ret.storageAccount = matcher.group(3);
			ret.location = matcher.group(4);
			ret.pathInContainer = matcher.group(5);
			// A URL that ends right after the host slash matches the pattern with an empty path,
			// so it is rejected here.
			if (StringUtils.isBlank(ret.pathInContainer))
				throw new IllegalArgumentException("Invalid file path: " + hdfsUrl);
			return ret;
		} else {
			// Input with uppercase scheme letters, no '@' or no slash after the host does not
			// match and ends up here.
			throw new IllegalArgumentException("Incorrect file path : " + hdfsUrl);
		}

	}

	/**
	 * Value object for a parsed location; equality and hashing cover all five fields, so it can be
	 * used as a map key or set element.
	 */
	public static class LocationToLoad {

		public String scheme, container, storageAccount, location, pathInContainer;

		public static LocationToLoad from(String scheme, String container, String storageAccount, String location,
				String pathInContainer) {
			LocationToLoad ret = new LocationToLoad();
			ret.scheme = scheme;
			ret.container = container;
			ret.storageAccount = storageAccount;
			ret.location = location;
			ret.pathInContainer = pathInContainer;
			return ret;
		}

		@Override
		public int hashCode() {
			// Hashes the same five fields that equals compares, keeping the two consistent.
			return Objects.hash(scheme, container, storageAccount, location, pathInContainer);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The exact class is compared, so a subclass instance never equals a plain
			// LocationToLoad.
			if (getClass() != obj.getClass())
				return false;
			LocationToLoad other = (LocationToLoad) obj;
			// StringUtils.equals treats two null fields as equal, so partially filled instances
			// still compare without NullPointerException.
			return StringUtils.equals(scheme, other.scheme) && StringUtils.equals(container, other.container)
					&& StringUtils.equals(storageAccount, other.storageAccount)
					&& StringUtils.equals(location, other.location)
					&& StringUtils.equals(pathInContainer, other.pathInContainer);
		}

	}

	/**
	 * Used only by setCSVEscaping to warn when Synapse drops an escape character.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.cloudblob");
}
