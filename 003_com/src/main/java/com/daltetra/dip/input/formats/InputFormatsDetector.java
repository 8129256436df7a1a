/*
 * Detects the input format of a file-based dataset by examining only the first path of a split.
 * The file name's extension picks a route: spreadsheet, SAS, Alteryx and XML files go to dedicated
 * detectors, SQL dumps to a raw byte sample, and shapefile and GeoJSON get fixed candidates. Every
 * other file is decoded into a line sample after a charset is chosen, then passed to text
 * detectors and, through a short binary header, to binary detectors, all adding candidates to one
 * list. detectOneFormat runs only the detector of a requested format and falls back to default
 * params. recomputeMetadata follows the same extension routing to refresh metadata for an already
 * chosen format.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.avro.AvroFormatDetector;
import com.daltetra.dip.formats.excel.ExcelFormatDetector;
import com.daltetra.dip.formats.excel.ExcelFormatExtractor;
import com.daltetra.dip.formats.geo.GeoJSONFormatExtractor;
import com.daltetra.dip.formats.geo.ShapefileFormatExtractor;
import com.daltetra.dip.formats.yxdb.AlteryxDBFormatDetector;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVInputFormatDetector;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatDetector;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatDetector;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatDetector;
import com.daltetra.dip.input.formats.parquet.ParquetFormatDetector;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.io.StupidBoundedBufferedReader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.ByteOrderMark;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

public class InputFormatsDetector {

    /**
     * One detection candidate: the format type id, its params, free-form metadata and a score. The
     * metadata map starts empty rather than null with every constructor, and the int scores given
     * to the constructors are widened into the double field.
     */
    public static class FormatWithMetadata {
        public FormatWithMetadata() {
            super();
        }

        public FormatWithMetadata(String type) {
            this.type = type;
        }

        public FormatWithMetadata(String type, int detectionScore) {
            this.type = type;
            this.detectionScore = detectionScore;
        }

        public FormatWithMetadata(String type, FormatParams params, int detectionScore) {
            this.type = type;
            this.params = params;
            this.detectionScore = detectionScore;
        }

        public String type;
        public FormatParams params;
        public Map<String, String> metadata = new HashMap<String, String>();
        public double detectionScore;
    }

    /**
     * Only the first path of the split is inspected, so the split must hold at least one path;
     * candidates are returned in the order the detectors added them.
     */
    public static List<FormatWithMetadata> detectFormat(Dataset dataset, FSDatasetUtils.PathsBasedSplit s) throws Exception {
        List<FormatWithMetadata> ret = new ArrayList<FormatWithMetadata>();
        FSPath firstPath = s.getPaths().get(0);
        detectOnFile(dataset, s, firstPath, firstPath.path(), ret);
        return ret;
    }

    /**
     * Runs only the detector matching the given format type on the first path and never returns a
     * list, just the first candidate or default params.
     */
    public static FormatWithMetadata detectOneFormat(Dataset dataset, FSDatasetUtils.PathsBasedSplit s, String format) throws Exception {
        FSPath firstPath = s.getPaths().get(0);
        return detectOneOnFile(dataset, s, firstPath, format, firstPath.path());
    }

    /**
     * Same first-path rule as detectFormat; the format id is passed through so each detector can
     * rebuild its own metadata.
     */
    public static Map<String, String> recomputeMetadata(AuthCtx authCtx, String autodetectedFormatId, Dataset dataset, FSDatasetUtils.PathsBasedSplit s) throws Exception {
        FSPath firstPath = s.getPaths().get(0);
        return recomputeMetadataOnFile(authCtx, autodetectedFormatId, dataset, s, firstPath, firstPath.path());
    }

    /** Cap on the length of a line read in a sample */
    public static final int MAX_REASONABLE_LINE_LENGTH = 300000;

    /** Number of bytes to fetch to determine charset when reading a dataset */
    private static final int DEFAULT_BYTES_TO_FETCH_TO_DETECT_CHARSET = 128000;

    /** Number of bytes to fetch to determine charset from a list of carefully chosen charsets */
    private static final int DEFAULT_BYTES_TO_FETCH_TO_VALIDATE_CHARSET = 1000000;

    /**
     * Decoding is strict: malformed or unmappable bytes make the reader throw a
     * CharacterCodingException instead of substituting characters, and callers rely on that to
     * reject a charset. At most 50 lines are read, fewer at end of stream or after a line flagged
     * as huge.
     */
    public static LineOrientedInputSample getLinesSampleWithCharset(InputStream in, String charset) throws IOException {
        // Take 50 first lines
        LineOrientedInputSample sample = new LineOrientedInputSample();
        sample.usedCharset = charset;
        CharsetDecoder cd = Charset.forName(charset).newDecoder();
        cd.onMalformedInput(CodingErrorAction.REPORT);
        cd.onUnmappableCharacter(CodingErrorAction.REPORT);
        // A byte order mark is stripped for UTF-8 and UTF-16 so it does not end up as an invisible
        // first character of the first line, for example inside the first CSV header name.
        if (StringUtils.isUtf8(charset)) {
            in = new BOMInputStream(in);
        } else if (StringUtils.isUtf16(charset)) {
            in = new BOMInputStream(in, false,  ByteOrderMark.UTF_16BE,  ByteOrderMark.UTF_16LE);
        }
        Reader reader = new InputStreamReader(in, cd);

        // The bounded reader caps lines at MAX_REASONABLE_LINE_LENGTH characters; closing it at
        // the end of the try also closes the stream passed in.
        try (StupidBoundedBufferedReader br = new StupidBoundedBufferedReader(MAX_REASONABLE_LINE_LENGTH, new BufferedReader(reader))) {
            for (int i = 0; i < 50; i++) {
                String line = br.readLine();
                // The huge-line flag is accumulated before the end-of-stream check so it is kept
                // even when that read returns no line.
                sample.hadHugeLines |= br.hadHugeLine();

                if (line == null) break;
                // Keep line separators
                sample.allLines.append(line).append('\n');
                // But remove them for parsing
                line = org.apache.commons.lang.StringUtils.replace(org.apache.commons.lang.StringUtils.replace(line, "\n", ""), "\r", "");
                // lines holds the stripped lines used by the detectors, while allLines keeps each
                // one followed by a single newline.
                sample.lines.add(line);

                // When encountering a very big string, just break now
                if (br.hadHugeLine()) break;
            }

            if (sample.hadHugeLines) {
                logger.info("Huge lines detected");
            }
            return sample;
        }
    }

    /**
     * Builds the ordered list of charsets to try and returns the sample from the first one that
     * decodes without error. Example: if the detector reports "windows-1252", the order is
     * windows-1252, utf-8, iso-8859-15; if it reports "utf-8", that entry is removed and re-added
     * at the front, giving utf-8, iso-8859-15 without a duplicate.
     */
    public static LineOrientedInputSample getLineBasedSample(FSDatasetUtils.PathsBasedSplit s, FSPath firstPath) throws Exception {
        logger.info("Getting dataset sample");

        // Charsets we will carefully check
        // utf-8 is prioritized, without risk
        // iso-8859-15 is very likely to be able to decode anything (no unmapped character)
        // Any other charset has a chance to trigger a UnmappableCharacterException
        List<String> toTest = Lists.newArrayList("utf-8", "iso-8859-15");
        String detectedCharset = detectCharset(s, firstPath);
        if (detectedCharset != null) {
            logger.info("Detected charset " + detectedCharset);
            toTest.remove(detectedCharset);
            toTest.add(0, detectedCharset);
        } else {
            logger.info("No valid charset detected");
        }

        for (String charset : toTest) {
            logger.info("Trying to get sample with charset " + charset);
            try {
                LineOrientedInputSample sample = tryReadWithCharset(s, firstPath, charset);
                // windows-1252 maps a zero byte to NUL, while ASCII text stored as UTF-16 has a
                // zero byte next to every character, so two or more NUL characters in the sample
                // trigger a second read as utf-16.
                if ("windows-1252".equals(charset) && hasNullCharacters(sample)) {
                    logger.info("Sample can be read with windows-1252 but looks like utf-16. Trying utf-16.");
                    try {
                        // Re-reads from the start of the file; if utf-16 decoding also fails, the
                        // windows-1252 sample is kept.
                        LineOrientedInputSample utf16Sample = tryReadWithCharset(s, firstPath, "utf-16");
                        // utf-16 worked. We suppose utf-16
                        logger.info("Detected charset utf-16, which seems better than windows-1252");
                        return utf16Sample;
                    } catch (CharacterCodingException e) {
                        logger.info("Cannot read sample using utf-16. Keeping windows-1252", e);
                        // utf-16 fail, keep the original sample
                        return sample;
                    }
                } else {
                    return sample;
                }
            } catch (CharacterCodingException e) {
                logger.info("Charset is bad, going to next", e);
            }
        }

        // Reached when every candidate charset failed strict decoding.
        throw new IOException("Failed to read input using detectable charsets, please manually configure");
    }

	/**
	 * Counts NUL characters across all sample lines and stops at the second one. Example: lines
	 * "a\0b" and "\0" return true on the second line, while a single NUL anywhere returns false.
	 */
	private static boolean hasNullCharacters(LineOrientedInputSample sample) {
		// we accept 1 null character but no more
		long nullCharactersCount = 0;
		for(String line: sample.lines) {
			int l = line.length();
			for(int i = 0; i < l; i++) {
				if (line.charAt(i) == 0) {
					nullCharactersCount++;
					if (nullCharactersCount >= 2) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Try to read data using the provided charset. When data is badly encoded using this charset,
     * a CharacterCodingException is thrown.
     */
    private static LineOrientedInputSample tryReadWithCharset(FSDatasetUtils.PathsBasedSplit s, FSPath firstPath,
            String charset) throws Exception {
        // Each candidate charset reopens the stream and reads up to this many decompressed bytes,
        // 1,000,000 unless configured otherwise.
        int bytes = ApplicationConfigurator.getParams().getIntParam("dku.datasets.detection.bytesToFetchForCharsetValidation", DEFAULT_BYTES_TO_FETCH_TO_VALIDATE_CHARSET);
        try(InputStream in = s.getStreamForPath(firstPath).decompressedHeadStream(bytes)) {
            return getLinesSampleWithCharset(in, charset);
        }
    }

    /**
     * Feeds the decompressed head of the file, 128,000 bytes by default, to the universal charset
     * detector. Returns the detected name in lower case, or null when nothing was detected, when
     * the result is one of three excluded charsets, or when any exception occurs, so the caller
     * can always fall back to its fixed list.
     */
    private static String detectCharset(FSDatasetUtils.PathsBasedSplit s,
            FSPath firstPath) throws InterruptedException, CodedException, DKUSecurityException {
        int bytes = ApplicationConfigurator.getParams().getIntParam("dku.datasets.detection.bytesToFetchForCharset", DEFAULT_BYTES_TO_FETCH_TO_DETECT_CHARSET);
        try (InputStream stream = s.getStreamForPath(firstPath).decompressedHeadStream(bytes)) {
            UniversalDetector detector = new UniversalDetector();

            byte[] buffer = new byte[4096];
            try {
                int cnt = 0;
                // The loop ends on end of stream or a zero-length read, and also once the detector
                // reports it has seen enough data.
                while ((cnt = stream.read(buffer)) > 0 && !detector.isDone()) {
                    detector.handleData(buffer, 0, cnt);
                }
            } catch (IOException e) {
                // can happen when stream is cut without warning
                logger.warn("Error while reading stream while detecting charset. Using data already read to figure out the best charset.", e);
            }
            // dataEnd must come before getDetectedCharset so the detector settles its guess from
            // the bytes it has seen, including after a read error.
            detector.dataEnd();
            String detectedCharset = detector.getDetectedCharset();
            if (detectedCharset == null || Constants.CHARSET_HZ_GB_2312.equals(detectedCharset)
                    || Constants.CHARSET_X_ISO_10646_UCS_4_3412.equals(detectedCharset)
                    || Constants.CHARSET_X_ISO_10646_UCS_4_2143.equals(detectedCharset)) {
                return null;
            } else {
                // Lower-cased with the root locale so it matches the "utf-8" and "iso-8859-15"
                // entries in the caller's list regardless of the default locale.
                return detectedCharset.toLowerCase(Locale.ROOT);
            }
        } catch (Exception e) {
            logger.warn("Unable to read data to detecting charset.", e);
            return null;
        }
    }

    /**
     * Categories picked from the file name only; each one selects a route in detectOnFile and
     * recomputeMetadataOnFile.
     */
    private enum FileFormat {
        EXCEL, SQL_DUMP, SAS, ALTERYX_DB, XML, GEO, SHAPE, OTHER
    }

    private static <T> void addIfNotNull(List<T> coll, T o) {
        if (o != null) {
            coll.add(o);
        }
    }

    /**
     * Appends candidates for one file to result. Only the OTHER branch adds a default candidate,
     * so the other branches may leave result empty.
     */
    private static void detectOnFile(Dataset dataset, FSDatasetUtils.PathsBasedSplit s, FSPath firstPath, String remotePath, List<FormatWithMetadata> result) throws Exception {
        switch (guessFormatFromFilename(remotePath)) {
        case EXCEL:
            // An excel file may have several sheets, use the detector instead of an input sample
            result.addAll(new ExcelFormatDetector().detect(dataset, s, firstPath, remotePath));
            break;
        case SQL_DUMP:
            // Uses a raw 10,000-byte sample rather than decoded lines; a null result is not added.
            addIfNotNull(result, MiscFormatsDetector.detectMySQLDump(getByteSample(s, firstPath), remotePath));
            break;
        case SAS:
        	result.addAll(new SASFormatDetector().detect(dataset, s, firstPath, remotePath));
        	break;
        case ALTERYX_DB:
        	result.addAll(new AlteryxDBFormatDetector().detect(dataset, s, firstPath, remotePath));
        	break;
        case SHAPE:
            // Shapefile and GeoJSON candidates are added with a fixed score of 400 and default
            // config, without reading the file.
            result.add(new FormatWithMetadata(ShapefileFormatExtractor.META.getType(), new ShapefileFormatExtractor.Config(), 400));
            break;
        case GEO:
            result.add(new FormatWithMetadata(GeoJSONFormatExtractor.META.getType(), new GeoJSONFormatExtractor.Config(), 400));
            break;
        case XML:
            result.addAll(new XmlFormatDetector().detect(dataset, s, firstPath, remotePath));
            break;
        case OTHER:
            // Text-based formats work on a line sample, binary formats on the file header
            LineOrientedInputSample sample = getLineBasedSample(s, firstPath);

            // The same line sample, decoded once, is shared by all text-based detectors.
            addIfNotNull(result, MiscFormatsDetector.detectJSON(sample, remotePath));
            result.addAll(new CSVInputFormatDetector().detect(sample, remotePath));
            result.addAll(new FixedWidthFormatDetector().detect(sample, remotePath));
            result.addAll(new RegexpBasedFormats().detect(sample));
            result.addAll(new ParquetFormatDetector().detect(dataset, s));

            // The header is read once and shared; ORC, Parquet and the HDFS-only formats are tried
            // only when the dataset supports them, while Avro is always tried.
            BinaryHeader binaryHeader = getBinaryHeader(s, firstPath);
            if (DatasetInspector.supportsORC(dataset)) {
            	result.addAll(new ORCFileFormatDetector().detect(binaryHeader));
            }
            if (DatasetInspector.supportsParquet(dataset)) {
            	result.addAll(new com.daltetra.dip.input.formats.parquet.ParquetFormatDetector().detect(binaryHeader));
            }
            if (DatasetInspector.canHDFS(dataset)) {
                result.addAll(new RCFileFormatDetector().detect(binaryHeader));
                result.addAll(new SequenceFileFormatDetector().detect(binaryHeader));
            }
            result.addAll(new AvroFormatDetector().detect(binaryHeader));

            // When nothing matched, a line-by-line format is proposed using the charset that
            // successfully decoded the sample.
            if (result.size() == 0) {
                // Default to a line format, if nothing has been detected
                FormatWithMetadata oneLineFormat = new FormatWithMetadata(LineFormatExtractor.META.getType());
                oneLineFormat.params = new LineFormatExtractor.Config();
                ((LineFormatExtractor.Config)oneLineFormat.params).charset = sample.usedCharset;
                setDefaultFormatParamsOnDetect(oneLineFormat.params);
                result.add(oneLineFormat);
            }
            break;
        }
    }


    /**
     * Keeps what a single read returns, at most 100 bytes, from a decompressed head stream capped
     * at 10,000 bytes by default. On an empty stream the header's bytes field is left unassigned.
     */
    private static BinaryHeader getBinaryHeader(FSDatasetUtils.PathsBasedSplit s, FSPath path) throws Exception {
        // Only the first bytes of the file are kept as header
        int attemptSize = 100;
        int headerDataSize = ApplicationConfigurator.getParams().getIntParam("dku.datasets.detection.bytesToFetchForBinaryHeader", 10000);
        EnrichedInputStream is = s.getStreamForPath(path);
        try (InputStream in = is.decompressedHeadStream(headerDataSize)) {
            BinaryHeader header = new BinaryHeader();
            byte[] buffer = new byte[attemptSize];
            int readBytes = in.read(buffer);
            if (readBytes != -1) {
                header.bytes = Arrays.copyOfRange(buffer, 0, readBytes);
            }
            return header;
        }
    }

    /** Tries to detect format according to the suggested internal format, and yields detection metadata **/
    private static FormatWithMetadata detectOneOnFile(Dataset dataset, FSDatasetUtils.PathsBasedSplit s, FSPath firstPath, String formatType, String remotePath) throws Exception {
        // The meta is compared by identity against each extractor's META instance to choose the
        // matching detector.
        FormatMeta<?,?> meta = FormatFactory.getMeta(formatType);

        if (meta == CSVFormatExtractor.META) {
            LineOrientedInputSample sample = getLineBasedSample(s, firstPath);
            List<FormatWithMetadata> possible = new CSVInputFormatDetector().detect(sample, remotePath);
            if (possible.size() > 0) {
                // The first candidate is returned; later candidates from the detector are dropped.
                return possible.get(0);
            }
        } else if (meta == ExcelFormatExtractor.META) {
            List<FormatWithMetadata> possible = new ExcelFormatDetector().detect(dataset, s, firstPath, remotePath);
            if (possible.size() > 0) {
                // use the first sheet as sample
                return possible.get(0);
            }
        } else if (meta == ParquetFormatMeta.META) {
            List<FormatWithMetadata> possible = new ParquetFormatDetector().detect(dataset, s);
            if (possible.size() > 0) {
                return possible.get(0);
            }
        } else if (meta == SASFormatExtractor.META) {
            List<FormatWithMetadata> possible = new SASFormatDetector().detect(dataset, s, firstPath, remotePath);
            if (possible.size() > 0) {
                return possible.get(0);
            }
        } else if (meta == FixedWidthFormatExtractor.META) {
            LineOrientedInputSample sample = getLineBasedSample(s, firstPath);
            List<FormatWithMetadata> possible = new FixedWidthFormatDetector().detect(sample, remotePath);
            if (possible.size() > 0) {
                return possible.get(0);
            }
        } else if (meta == MySQLDumpFormatExtractor.META) {
            byte[] bsample = getByteSample(s, firstPath);
            // Returns the dump detector's result directly, so this branch skips the default-params
            // fallback below.
            return MiscFormatsDetector.detectMySQLDump(bsample, remotePath);
        } else if (meta == JSONFormatExtractor.META) {
            LineOrientedInputSample sample = getLineBasedSample(s, firstPath);
            FormatWithMetadata fmt = MiscFormatsDetector.detectJSON(sample, remotePath);
            if (fmt != null) {
                return fmt;
            }
        }

        // No detection made, just return default params
        logger.info("detect-one-format: returning default params for " + meta.getType());
        // Reached when the format has no dedicated detector or its detector found nothing. The
        // params class is instantiated reflectively, so it needs an accessible no-argument
        // constructor.
        FormatWithMetadata mwd = new FormatWithMetadata(meta.getType());
        mwd.params = (FormatParams) meta.paramsClass().newInstance();
        setDefaultFormatParamsOnDetect(mwd.params);
        return mwd;
    }

    /**
     * Fills row and line length caps only when they are still null, so values already set are
     * kept. Defaults are 100,000,000 characters for CSV rows and 500,000,000 for lines, unless
     * configured.
     */
    private static void setDefaultFormatParamsOnDetect(FormatParams params) {
        if (params instanceof CSVFormatConfig && ((CSVFormatConfig)params).getMaxRowChars() == null) {
            ((CSVFormatConfig)params).setMaxRowChars(DKUApp.getParams().getIntParam("dku.input.formats.csv.maxRowChars", 100_000_000));
        }
        if(params instanceof LineFormatExtractor.Config && ((LineFormatExtractor.Config)params).getMaxLineChars() == null) {
            ((LineFormatExtractor.Config)params).setMaxLineChars(DKUApp.getParams().getIntParam("dku.input.formats.line.maxLineChars", 500_000_000));
        }
    }

    /**
     * Reads the whole decompressed head, at most 10,000 bytes, into memory. The finally block
     * closes quietly, which also covers the case where opening the stream failed and is still
     * null.
     */
    private static byte[] getByteSample(FSDatasetUtils.PathsBasedSplit s, FSPath firstPath) throws Exception {
        InputStream is = null;
        try {
            is = s.getStreamForPath(firstPath).decompressedHeadStream(10_000L);
            return IOUtils.toByteArray(is);
        } finally {
            logger.info("Closing sample stream");
            IOUtils.closeQuietly(is);
            logger.info("Closed sample stream");
        }
    }

    /**
     * Excel, SAS, Alteryx and XML files delegate to their own detectors; every other category, SQL
     * dumps and geo files included, goes through a line sample.
     */
    private static Map<String, String> recomputeMetadataOnFile(AuthCtx authCtx, String autoDetectedFormatId, Dataset dataset, FSDatasetUtils.PathsBasedSplit s, FSPath firstPath, String remotePath) throws Exception {
        switch (guessFormatFromFilename(remotePath)) {
        case EXCEL:
            // An excel file may have several sheets, use the detector instead of an input sample
            return new ExcelFormatDetector().recomputeMetadata(authCtx, autoDetectedFormatId, dataset, s, firstPath, remotePath);
        case SAS:
        	return new SASFormatDetector().recomputeMetadata(authCtx, autoDetectedFormatId, dataset, s, firstPath, remotePath);
        case ALTERYX_DB:
        	return new AlteryxDBFormatDetector().recomputeMetadata(authCtx, autoDetectedFormatId, dataset, s, firstPath, remotePath);
        case XML:
            return new XmlFormatDetector().recomputeMetadata(authCtx, autoDetectedFormatId, dataset, s, firstPath, remotePath);
        default:
            LineOrientedInputSample sample = getLineBasedSample(s, firstPath);

            Map<String, String> metadata = new CSVInputFormatDetector()
                    .recomputeMetadata(autoDetectedFormatId, sample, remotePath);
            // A null result from the CSV detector falls through to the fixed-width detector.
            if (metadata != null) {
               return metadata;
            } else {
               return new FixedWidthFormatDetector()
                       .recomputeMetadata(autoDetectedFormatId, sample, remotePath);
            }
        }
    }

    /**
     * Matches the lower-cased name against suffix lists in order, and the first match wins.
     * Examples: "Data.XLSX" gives EXCEL, "roads.shp.zip" gives SHAPE, "feed.xml.gz" gives XML and
     * "data.csv.gz" gives OTHER. The "shp.zip" suffix has no leading dot, so "mapshp.zip" also
     * gives SHAPE.
     */
    private static FileFormat guessFormatFromFilename(String filename) {
        String lfn = filename.toLowerCase(Locale.ROOT);
        if (StringUtils.endsWithAny(lfn, new String[]{ ".xlsx", ".xls", ".xltx", ".xlsm", ".xlt", ".xltm", ".xlsb"})) {
            return FileFormat.EXCEL;
        } else if (StringUtils.endsWithAny(lfn, new String[]{ ".sql", ".dump", ".dmp"})) {
            return FileFormat.SQL_DUMP;
        } else if (StringUtils.endsWithAny(lfn, new String[]{".sas7bdat"})) {
        	return FileFormat.SAS;
        } else if (StringUtils.endsWithAny(lfn, new String[]{".yxdb"})) {
        	return FileFormat.ALTERYX_DB;
        } else if (StringUtils.endsWithAny(lfn, new String[]{ ".shp", "shp.zip" })) {
            return FileFormat.SHAPE;
        } else if (StringUtils.endsWithAny(lfn, new String[]{ ".geojson" })) {
            return FileFormat.GEO;
        } else if (StringUtils.endsWithAny(lfn, new String[]{ ".xml", ".xml.zip", ".xml.gz" })) {
            return FileFormat.XML;
        } else {
            return FileFormat.OTHER;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.input.detect");

}
