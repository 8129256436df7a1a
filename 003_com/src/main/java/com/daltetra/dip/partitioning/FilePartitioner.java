/*
 * Maps the files of a filesystem dataset to partitions and back, using the scheme's path pattern,
 * in which placeholders such as %Y, %_M, %0D, %H, %{name} and %(format){name} stand for dimension
 * values. From files to partitions, listPartitions enumerates the dataset's paths, and
 * getPartitionsFromFiles turns the pattern into one regex per dimension with a named group dim. It
 * then splits a single starting partition one dimension at a time. From partitions to paths, the
 * resolve methods put a partition's values into the pattern, and the folder, glob and URL helpers
 * turn the result into a prefix, a shell glob or a URL. The filter helpers narrow a partition list
 * or derive listing prefixes from an input filter's partitions clause.
 */
package com.daltetra.dip.partitioning;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.logging.LimitedLogContext;
import com.daltetra.dip.logging.LimitedLogFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Instances hold a scheme and its normalized pattern, and the static helpers build their own
 * instance when they need the pattern-based logic.
 */
public class FilePartitioner {
    /**
     * May be null; getPrefixesForFilter then returns null, and resolvePartitionIdentifierInPattern
     * treats every partition as unpartitioned.
     */
    private final PartitioningScheme scheme;
    /**
     * Normalized by PathUtils.makeLeadingNoTrailing in the constructor, or empty when no pattern
     * is given, so it is never null after construction.
     */
    private final String filePathPattern;

    public FilePartitioner(PartitioningScheme scheme) {
        this(scheme, scheme.getFilePathPattern());
    }

    /**
     * Accepts a pattern separately from the scheme, so matching can run against a pattern other
     * than the scheme's own; a null pattern becomes the empty string.
     */
    protected FilePartitioner(PartitioningScheme scheme, String pattern) {
        if (pattern != null) {
            filePathPattern = PathUtils.makeLeadingNoTrailing(pattern);
        } else {
            filePathPattern = "";
        }
        this.scheme = scheme;
    }

    /**
     * Returns the partition with the given ID, or null if not found
     */
    public static FilePartition getPartition(AuthCtx authCtx, Dataset dataset, String identifier) throws IOException,
            InterruptedException, DKUSecurityException, CodedException {
        // Enumerates and partitions the whole dataset on every call, then scans the list in order;
        // a null identifier matches nothing and yields null.
        List<FilePartition> list = listPartitions(authCtx, dataset);

        for (FilePartition fp : list) {
            if (fp.id().equals(identifier))
                return fp;
        }
        return null;
    }

    /**
     * Convert a list of partitions into list of prefixes usable for faster paths listing subfiltering. Returns null if
     * no partition is specified, or if the partition filtering is not done on the path pattern (eg a filter on the file
     * sizes)
     */
    public List<String> getPrefixesForFilter(InputFilter filter) {
        if (filter == null || filter.getPartitionsClause() == null)
            return null;
        // A scheme whose pattern is not folder-shaped gives no prefixes, because its partitions
        // cannot be selected by path prefix alone.
        if (scheme == null || !isSchemeRepresentableAsFolder(scheme))
            return null;

        // One prefix per selected partition, in clause order, and duplicates in the clause give
        // duplicate prefixes. Example: pattern /%{country}/.* with country=FR gives /FR/.
        List<String> prefixes = Lists.newArrayList();
        for (Partition p : filter.getPartitionsClause()) {
            String prefix = computePartitionRelPathAsFolder(p, scheme);
            prefixes.add(prefix);
        }
        return prefixes;
    }

    /**
     * List the partitions from a dataset
     */
    public static List<FilePartition> listPartitions(AuthCtx authCtx, Dataset dataset) throws IOException,
            InterruptedException, DKUSecurityException, CodedException {
        // Datasets of any non-filesystem type fail here, before any handler is built.
        if (!DatasetInspector.isFS(dataset))
            throw ErrorContext.iaef("Can't enumerate partitions on dataset %s, invalid type %s", dataset.getName(),
                    dataset.getType());

        // The handler is closed when the method returns, including on the early empty return and
        // on exceptions; the cast assumes the factory builds an AbstractFSDatasetHandler for every
        // filesystem dataset.
        try (AbstractFSDatasetHandler descr = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            List<FSPath> paths;
            try {
                // When enumeration throws FileNotFoundException, the dataset is reported as having
                // zero partitions, not as one empty unpartitioned partition.
                paths = descr.enumerateFilesystem();
            } catch (FileNotFoundException e) {
                logger.info("Trying to list partitions in an empty dataset", e);
                return Lists.newArrayList();
            }
            logger.info("Dataset " + dataset.getName() + " -> " + paths.size() + " paths");
            List<FilePartition> out;

            // An unpartitioned dataset gets exactly one partition whose single bucket holds every
            // enumerated path, and no pattern matching takes place.
            if (!dataset.getPartitioningSchema().isPartitioned()) {
                FilePartition fp = new FilePartition(dataset.getPartitioningSchema());
                FileBucket fb = new FileBucket();
                fb.paths.addAll(paths);
                fp.buckets.add(fb);
                out = new ArrayList<>();
                out.add(fp);
            } else {
                // A partitioned dataset is matched file by file, and files that fit no partition
                // are left out of the result.
                FilePartitioner partitioner = new FilePartitioner(dataset.getPartitioningSchema());
                out = partitioner.getPartitionsFromFiles(paths);
            }

            logger.info("Dataset " + dataset.getName() + " -> " + out.size() + " partition");
            return out;
        }
    }

    /**
     * Does the scheme generate folders on the filesystem, matching one level to one dimension ?<br>
     * The pattern must end with <code>/.*</code> and contain no other wildcard. NP -> false<br>
     */
    public static boolean isSchemeRepresentableAsFolder(PartitioningScheme scheme) {
        // Without a pattern, the scheme cannot describe folders.
        if (scheme.getFilePathPattern() == null)
            return false;
        String resolvedPattern = PathUtils.makeLeadingNoTrailing(scheme.getFilePathPattern());

        // Replace the dimension placeholders by plain tokens so that only real wildcards remain
        resolvedPattern = resolvedPattern.replaceAll("%\\(([^%]+?)\\)\\{[^\\}]*\\}", "EXACT");
        // Example: /%{country}/%Y/%0M/.* becomes /EXACT/TIME/TIME/.* after these replacements.
        resolvedPattern = resolvedPattern.replaceAll("%\\{[^\\}]*\\}", "EXACT");
        resolvedPattern = resolvedPattern.replaceAll("%[_0]?[MDHY]", "TIME");

        // The trailing /.* is cut off before splitting, so it is the only wildcard allowed.
        // Example: /EXACT/TIME/.* gives the chunks "", EXACT and TIME and returns true, while
        // /EXACT/data_*.csv returns false because it lacks the trailing /.*.
        if (resolvedPattern.endsWith("/.*")) {
            String[] chunks = resolvedPattern.substring(0, resolvedPattern.length() - 3).split("/");
            for (String chunk : chunks) {
                if (chunk.contains("*"))
                    return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Compute the relative path (from the base path of the dataset) corresponding to the specified partition.
     * 
     * If the scheme doesn't generate folders on the filesystem, an exception is thrown
     */
    public static String computePartitionRelPathAsFolder(Partition p, PartitioningScheme scheme) {
        // Resolution goes through an instance so that the constructor's normalization applies; NP
        // and ALL partitions, or an unpartitioned scheme, resolve to "/".
        FilePartitioner fp = new FilePartitioner(scheme);
        String resolvedPattern = fp.resolvePartitionIdentifierInPattern(p);

        if (resolvedPattern.endsWith("/.*")) {
            // StringUtils.replace rewrites every occurrence of /.*, not only the trailing one.
            // Example: /FR/.* becomes /FR/, and the trailing slash marks a folder.
            return StringUtils.replace(resolvedPattern, "/.*", "/");
        } else if (resolvedPattern.contains("*")) {
            // A wildcard left anywhere else means the partition's files cannot be reached through
            // a single folder.
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                    "Can't resolve the path of this partition to a valid folder:  " + resolvedPattern);
        } else {
            // With no wildcard at all, the resolved pattern itself is the path.
            return resolvedPattern;
        }
    }

    public static String computePartitionRelPathAsShellGlob(Partition p, PartitioningScheme scheme) {
        FilePartitioner fp = new FilePartitioner(scheme);
        String resolvedPattern = fp.resolvePartitionIdentifierInPattern(p);
        String globified = resolvedPattern.replace(".*", "*").replace("\\.", "."); // Simple case, works with java
                                                                                   // Pattern
        if (globified.contains("\\")) {
            // TODO : if necessary, support regexp to shell glob
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                    "Don't know how to transform partition pattern " + scheme.getFilePathPattern()
                            + " into a valid glob expression. "
                            + "Consider using a sync recipe to simplify your files organization");
        }

        return globified;
    }

    /**
     * Returns the relative path corresponding to a single partition<br>
     * For a file with this partitioning scheme, you can thus get the relative path of<br>
     * dataset/2014/05/21/<b>file.csv</b> as :<br>
     * <code>resolvePartitionIdentifierInPattern(partition) + "/file.csv"</code>
     */
    public String resolvePartitionIdentifierInPattern(Partition p) {
        // Partitions with no dimension values to put into the pattern map to the dataset root "/".
        if (isNotPartitioned(p, scheme)) {
            return "/";
        }

        if (filePathPattern == null) {
            throw ErrorContext.iae("File path pathPattern is not defined");
        }

        String pattern = PathUtils.makeLeadingNoTrailing(filePathPattern);
        return resolvePartitionIdentifierInPath(p, pattern, scheme, false);
    }

    private static boolean isNotPartitioned(Partition p, PartitioningScheme scheme) {
        // Short-circuit order matters: p is only dereferenced once the scheme is known to be
        // non-null and partitioned, so a null p with an unpartitioned scheme does not fail.
        return scheme == null || !(scheme.isPartitioned()) || p.isNP() || p.isAll();
    }

    /**
     * Does the same substitution as for file paths, but exact values are URL-encoded. Example:
     * /data/%{country}/ with the value "a b" gives /data/a+b/, because URLEncoder encodes a space
     * as +.
     */
    public static String resolvePartitionIdentifierInURL(Partition p, PartitioningScheme scheme, String url) {
        if (isNotPartitioned(p, scheme)) {
            return url;
        }

        return resolvePartitionIdentifierInPath(p, url, scheme, true);
    }

    private static String resolvePartitionIdentifierInPath(Partition p, String url, PartitioningScheme scheme,
            boolean isUrl) {
        // Dimensions are put in, in the scheme's declared order; each dimension needs a partition
        // value of the matching kind, or the cast throws ClassCastException.
        for (int i = 0; i < scheme.getDimensionNames().size(); i++) {
            String dname = scheme.getDimensionNames().get(i);
            Dimension d = scheme.getDimension(dname);
            if (d instanceof TimeDimension) {
                TimeDimensionValue tdv = (TimeDimensionValue) p.getDimensionValues().get(dname);
                // Substitution of time placeholders is delegated to the time value itself.
                url = tdv.resolvePattern(url);
            } else if (d instanceof ExactValueDimension) {
                ExactValueDimensionValue edv = (ExactValueDimensionValue) p.getDimensionValues().get(dname);
                String pid;
                if (isUrl) {
                    try {
                        // Every Java platform must support UTF-8, so the fallback to the raw id is
                        // not expected to run.
                        pid = URLEncoder.encode(edv.id(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        pid = edv.id();
                    }
                } else {
                    pid = edv.id();
                }
                // We need to consider the syntax variant (%(format){dimname})
                url = url.replaceAll("%(\\(([^%]+?)\\))?\\{" + Pattern.quote(dname) + "\\}", Matcher.quoteReplacement(pid));
            } else {
                // Dimension kinds other than time and exact value are not supported.
                throw new NotImplementedException();
            }
        }

        return url;
    }

    /**
     * Builds a readable name rather than a real path: time placeholders become words, and exact
     * placeholders become the dimension's own name. Example: /%Y/%M/%{country} gives
     * /year/month/country. Time words are put in only when the scheme has a time dimension.
     */
    public static String substitutePartitionIdentifierInPathForSuggestedName(String url, PartitioningScheme scheme) {
        for (int i = 0; i < scheme.getDimensionNames().size(); i++) {
            String dname = scheme.getDimensionNames().get(i);
            Dimension d = scheme.getDimension(dname);
            if (d instanceof TimeDimension) {
                url = url.replaceAll("%Y", "year");
                url = url.replaceAll("%M", "month");
                url = url.replaceAll("%D", "day");
                url = url.replaceAll("%H", "hour");
            } else if (d instanceof ExactValueDimension) {
                url = url.replaceAll("%(\\(([^%]+?)\\))?\\{" + Pattern.quote(dname) + "\\}", dname);
            } else {
                throw new NotImplementedException();
            }
        }

        return url;
    }

    /**
     * Get the relative path of a given partition, prefixed by "/"<br>
     * Returns an empty string if there is no partition or the scheme is not partitioned
     */

    public static String getRelPath(Partition p, PartitioningScheme scheme) {
        String relPath;
        // A null partition, a null scheme or an unpartitioned scheme gives the empty string;
        // otherwise the folder path gets a "/" prefix, and building it can throw when the pattern
        // is not folder-shaped.
        if (p == null || scheme == null || !scheme.isPartitioned())
            relPath = "";
        else {
            String partitionPath = computePartitionRelPathAsFolder(p, scheme);
            relPath = "/" + partitionPath;
        }
        return relPath;
    }

    public static String getSplitFileRelPath(Partition p, PartitioningScheme scheme, int splitId, String extension) {
        // Example: an unpartitioned scheme with splitId 3 and extension csv gives /out-3.csv; for
        // a partition, the same name follows its folder path.
        return getRelPath(p, scheme) + "/out-" + splitId + "." + extension;
    }

    /**
     * Holds four compiled regexes for one time dimension, one per period; each captures only its
     * own period's digits in the named group dim and matches the other periods as plain digits.
     */
    private static class TimePartitionHandler {
        Pattern year;
        Pattern month;
        Pattern day;
        Pattern hour;
    }

    /**
     * @throws CodedRuntimeException if filePathPattern does not contain pattern associated to
     *             timeDimensionPeriod
     */
    private void assertPeriodPresent(TimeDimension.Period timeDimensionPeriod, String filePathPattern) {
        // find() lets the placeholder appear anywhere in the pattern, and only the dimension's own
        // period is checked, not the coarser periods extracted with it.
        if (!Pattern.compile(timeDimensionPeriod.patternPattern()).matcher(filePathPattern).find()) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_PARTITIONING_CONFIG,
                    "To partition on this period, you need to have " + timeDimensionPeriod.pattern()
                            + " in your path pattern.");
        }
    }

    /**
     * @param select The period that we are trying to partition on. We assume that it is guaranteed that the pattern of
     *            this period exists in the path
     */
    private Pattern setMatcher(TimeDimension.Period select, String path, boolean strictMode) {
        // Each period placeholder in the path becomes a digit class whose width follows its flag:
        // %_ allows one or two digits, %0 requires two, a bare placeholder requires two only in
        // strict mode, and years always take four.
        for (TimeDimension.Period d : TimeDimension.Period.values()) {
            Pattern p = Pattern.compile(d.patternPattern()); // matches anything such as %_Y, %Y...
            Matcher m = p.matcher(path);
            // Only the first match's text is looked at, but String.replace then rewrites every
            // occurrence of that exact text.
            if (m.find() && m.group() != null) {
                String match = m.group();
                String unselectedPattern;
                if (d == TimeDimension.Period.YEAR) {
                    unselectedPattern = "[0-9]{4,4}";
                } else {
                    if (match.startsWith("%_")) {
                        unselectedPattern = "[0-9]{1,2}";
                    } else if (match.startsWith("%0")) {
                        unselectedPattern = "[0-9]{2,2}";
                    } else {
                        unselectedPattern = strictMode ? "[0-9]{2,2}" : "[0-9]{1,2}";
                    }
                }

                if (d == select) {
                    // Only the selected period becomes the named group dim that getInteger reads.
                    // Example: /%Y/%M/.* with MONTH selected, outside strict mode, becomes
                    // /[0-9]{4,4}/(?<dim>[0-9]{1,2})/.*.
                    path = path.replace(match, "(?<dim>" + unselectedPattern + ")");
                } else {
                    path = path.replace(match, unselectedPattern);
                }
            }
        }

        // Exact-value placeholders are turned into regex as well, so the whole path can be matched
        // against the result.
        return compilePattern(replaceExactValueDimensionsByPattern(path));
    }

    private String replaceExactValueDimensionsByPattern(String originalPath) {
        return originalPath.replaceAll("%\\(([^%]+?)\\)\\{[^\\}]*\\}", "$1").replaceAll("%\\{[^\\}]*\\}","[^/]*");
    }

    /**
     * All four regexes are built even when the pattern lacks some periods; the regex for an absent
     * period has no dim group, so reading from it throws for every file.
     */
    private TimePartitionHandler computeTimePartitionHandler(TimeDimension tpd, String pattern) {
        TimePartitionHandler ret = new TimePartitionHandler();
        assertPeriodPresent(tpd.mappedPeriod, pattern);
        // Strict mode is on only when two period placeholders touch each other with no separator
        // between them.
        boolean strictMode = !isSeparatorsBtwTimePeriods(pattern);
        ret.year = setMatcher(TimeDimension.Period.YEAR, pattern, strictMode);
        ret.month = setMatcher(TimeDimension.Period.MONTH, pattern, strictMode);
        ret.day = setMatcher(TimeDimension.Period.DAY, pattern, strictMode);
        ret.hour = setMatcher(TimeDimension.Period.HOUR, pattern, strictMode);
        return ret;
    }

    /*
     * This method implements a hack. In order to handle the case of time-partitionning on datasets whose files are
     * named like "shop10.csv" (in which likely "shop" is not the partitionning dimension), and still give a way to
     * users to have any format for the value of time partitions (eg "shop_2014_5_2.csv", "shop_2014_05_02.csv",
     * "shop2014-5-2.csv"), it is possible to have any separator between time periods. For example : "shop2014-5-2.csv".
     * This allows us to know whether the number of figures is meaningful or not (see
     * {@link #setMatcher(TimeDimension.Period, String, boolean)})
     */
    private boolean isSeparatorsBtwTimePeriods(String pattern) {
        // Records where the first occurrence of each period placeholder starts and how long it is,
        // keyed by start index.
        Map<Integer, Integer> indexToLength = new HashMap<>();
        for (TimeDimension.Period p : TimeDimension.Period.values()) {
            int index = pattern.indexOf(p.pattern());
            if (index > -1) {
                indexToLength.put(index, p.pattern().length());
            }
        }
        List<Integer> indexList = new ArrayList<>(indexToLength.keySet());
        Collections.sort(indexList);
        // Checks the placeholders in order of position for one ending exactly where the next
        // begins. Example: starts 4 and 6 with a first length of 2 are adjacent (4 + 2 = 6), so
        // the method returns false. Fewer than two placeholders always give true.
        for (int i = 0; i < indexList.size() - 1; i++) {
            int index = indexList.get(i);
            int nextIndex = indexList.get(i + 1);
            if (index > -1) {
                if (index + indexToLength.get(index) == nextIndex) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hook returning the pattern unchanged; getPartitionsFromFiles applies it once, before
     * building any regex.
     */
    protected String escapePattern(String p) {
        return p;
    }

    /**
     * Compute which partition corresponds to each given file/folder
     */
    public List<FilePartition> getPartitionsFromFiles(List<FSPath> inputPaths) {
        String pathPattern = escapePattern(filePathPattern);

        // Each key is the id of the partition a file came from, then "|", then the new value, so
        // files with equal values in a pass fall into the same entry.
        Map<String, FilePartition> partitions = new HashMap<String, FilePartition>();

        // Every path starts in one partition with no dimension values, and each dimension pass
        // splits the current partitions further.
        FilePartition fp = new FilePartition(scheme);
        fp.buckets.add(new FileBucket().withPaths(inputPaths));
        partitions.put("NP", fp);

        // No-match warnings go through a limited log context, which is closed when partitioning
        // ends.
        try (LimitedLogContext noMatchWarnings = LimitedLogFactory.get(logger, "filePartitioner.noMatch", Level.WARN)) {
            for (String dimName : scheme.getDimensionNames()) { // we do the filtering dimension by dimension
                Dimension dimension = scheme.getDimension(dimName);

                // Each pass reads only the previous pass's map, so a file dropped for one
                // dimension is missing from all later passes; with no dimensions, the single
                // starting partition is returned.
                Map<String, FilePartition> prevParts = partitions;
                partitions = new HashMap<String, FilePartition>();

                if (dimension instanceof TimeDimension) {
                    TimeDimension tpd = (TimeDimension) dimension;

                    TimePartitionHandler timePartitionHandler = computeTimePartitionHandler(tpd, pathPattern);

                    // for each path of each previous partition
                    for (FilePartition prevPart : prevParts.values()) {
                        String prevPartId = prevPart.id();
                        // Only bucket 0 is read, and the partitions built below keep their paths
                        // in bucket 0 for the next pass.
                        for (FSPath path : prevPart.buckets.get(0).paths) { //for each file in partition, we compute time dimension value
                            assert (PathUtils.isLNT(path.path()));
                            try {
                                TimeDimensionValue timeDim = new TimeDimensionValue(tpd);
                                // The cases fall through, so a finer period also extracts each
                                // coarser one: HOUR fills hour, day, month and year, while YEAR
                                // fills only the year. Example: mapped period DAY, pattern
                                // /%Y/%M/%D/.* and path /2014/05/21/a.csv give day 21, month 5 and
                                // year 2014.
                                switch(tpd.mappedPeriod){
                                case HOUR:
                                    timeDim.setHour(getInteger(path.path(), timePartitionHandler.hour));
                                case DAY:
                                    timeDim.setDay(getInteger(path.path(), timePartitionHandler.day));
                                case MONTH:
                                    timeDim.setMonth(getInteger(path.path(), timePartitionHandler.month));
                                case YEAR:
                                    timeDim.setYear(getInteger(path.path(), timePartitionHandler.year));
                                    break;
                                default:
                                    throw new Error("Never Reached");
                                }
                                
                                String newId = prevPartId + "|" + timeDim.id();
                                FilePartition p = partitions.get(newId);
                                if (p == null) {
                                    // A new partition starts as a copy of the one the file came
                                    // from, so it keeps the earlier dimensions' values, and then
                                    // gets this dimension's value.
                                    p = (FilePartition) prevPart.copy();

                                    p.buckets.add(new FileBucket());
                                    p.setDimensionValue(dimension.getName(), timeDim);
                                    partitions.put(newId, p);
                                }
                                p.buckets.get(0).paths.add(path);
                            } catch (Exception e) { //we didn't match the file to the partitioning dimension
                                if (!scheme.getIgnoreNonMatchingFile()) {
                                    noMatchWarnings.log("Can't match file '" + path.path() + "' to a partition: "
                                            + e.getMessage());
                                }
                            }
                        }
                    }
                } else { // exact dimension
                    String usedPattern = pathPattern;
                    // Uses the same separator rule as strict mode for time dimensions: bare %M, %D
                    // and %H take one or two digits only when the placeholders are separated.
                    String mdhPattern = isSeparatorsBtwTimePeriods(usedPattern) ? "[0-9]{1,2}" : "[0-9]{2,2}";
                    // We don't know in which subfolder this dimension is
                    // located, so we need to find the pathPattern
                    // this dimension belongs to

                    usedPattern = usedPattern.replaceAll("%\\(([^%]+?)\\)\\{" + Pattern.quote(dimension.getName()) + "\\}","(?<dim>$1)"); //syntax for custom date format
                    // Only this dimension's placeholder becomes the dim group, custom form first,
                    // then plain form; this must come before replaceExactValueDimensionsByPattern,
                    // which would otherwise turn it into an uncaptured regex.
                    usedPattern = usedPattern.replace("%{" + dimension.getName() + "}", "(?<dim>[^/]*)");
                    usedPattern = replaceExactValueDimensionsByPattern(usedPattern);
                    usedPattern = usedPattern.replaceAll("%[MDH]", mdhPattern); // still,
                                                                                // extract
                                                                                // dates
                                                                                // with
                                                                                // any
                                                                                // format
                    usedPattern = usedPattern.replaceAll("%0[MDH]", "[0-9]{2,2}"); // still, extract dates with any format
                    usedPattern = usedPattern.replaceAll("%_[MDH]", "[0-9]{1,2}");
                    usedPattern = usedPattern.replaceAll("%Y", "[0-9]{4,4}");

                    // Compiled once per dimension and reused for every file.
                    Pattern pattern = compilePattern(usedPattern);

                    // for each path
                    for (FilePartition prevPart : prevParts.values()) {
                        String prevPartId = prevPart.id();
                        for (FSPath path : prevPart.buckets.get(0).paths) { // for each file in partition, we compute exact dimension value
                            assert (PathUtils.isLNT(path.path()));

                            try {
                                Matcher matcher = pattern.matcher(path.path());
                                // The boolean result is not checked: when the path does not match,
                                // group throws IllegalStateException, which the catch below treats
                                // as a non-matching file.
                                matcher.matches();
                                // The value is taken as matched, so an empty segment gives an
                                // empty value, since [^/]* can match nothing.
                                String value = matcher.group("dim");
                                String newId = prevPartId + "|" + value;
                                FilePartition p = partitions.get(newId);
                                if (p == null) { // never seen this partition
                                                 // before, we add it to the
                                                 // list
                                    p = (FilePartition) prevPart.copy();

                                    p.buckets.add(new FileBucket());
                                    p.setDimensionValue(dimension.getName(), new ExactValueDimensionValue(value));
                                    partitions.put(newId, p);
                                }
                                p.buckets.get(0).paths.add(path); // in any case, we
                                                     // add the path to the list
                            } catch (Exception e) { // we didn't match the file to the partitioning dimension
                                // As for time dimensions, the file is left out whether or not the
                                // warning is logged.
                                if (!scheme.getIgnoreNonMatchingFile()) {
                                    noMatchWarnings.log("Can't match file " + path.path() + " to a partition: "
                                            + e.getMessage() + " " + pathPattern);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The order follows HashMap iteration, so it is sorted neither by id nor by value.
        return Lists.newArrayList(partitions.values());
    }

    /**
     * Hook through which the regexes built from the pattern in setMatcher and
     * getPartitionsFromFiles are compiled.
     */
    protected Pattern compilePattern(String regex) {
        return Pattern.compile(regex);
    }

    private int getInteger(String path, Pattern pattern) {
        Matcher m = pattern.matcher(path);
        // The whole path must match and the regex must hold at least one group; Integer.parseInt
        // accepts leading zeros, so "05" gives 5.
        if (!m.matches() || m.groupCount() == 0) {
            throw new IllegalArgumentException("File '" + path + "' does not match pattern '" + pattern.pattern() + "'");
        }
        return Integer.parseInt(m.group("dim"));
    }

    /**
     * Holds the partitions kept by filterPartitionList; needRefilter is true only when a
     * partitions clause was applied.
     */
    public static class ResolvedFilesFilterResult {
        public List<FSPath> getAllPaths() {
            List<FSPath> ret = new ArrayList<FSPath>();
            // Paths are joined in partition order.
            for (FilePartition fp : matchingFilePartitions) {
                ret.addAll(fp.getAllPaths());
            }
            return ret;
        }

        public long getTotalSize() {
            // Summed as a long, so the total is not held to the int range.
            long ret = 0;
            for (FilePartition fp : matchingFilePartitions) {
                ret += fp.getTotalSize();
            }
            return ret;
        }

        public List<FilePartition> matchingFilePartitions = new ArrayList<FilePartition>();
        public boolean needRefilter;
    }

    /**
     * @param input list of {@link Partition} objects to select from
     */
    @SuppressWarnings("unchecked")
    public ResolvedFilesFilterResult filterPartitionList(List<? extends Partition> input, InputFilter filter) {
        ResolvedFilesFilterResult result = new ResolvedFilesFilterResult();
        List<FilePartition> out = new ArrayList<FilePartition>();

        if (filter == null || filter.getPartitionsClause() == null) {
            // Without a clause, every input partition is returned; because the cast is unchecked,
            // an element that is not a FilePartition only fails when it is read.
            out.addAll((List<? extends FilePartition>) input);
        } else {
            // Input order is kept, and the break adds each input partition at most once even when
            // the clause lists its id twice; matching is by id string only.
            for (Partition available : input) {
                for (Partition toSelect : filter.getPartitionsClause()) {
                    if (available.id().equals(toSelect.id())) {
                        out.add((FilePartition) available);
                        break;
                    }
                }
            }

            result.needRefilter = true;
        }

        result.matchingFilePartitions = out;
        return result;
    }

    /**
     * Reads folder names of the form key=placeholder to suggest a column name per period. Example:
     * /year=%Y/month=%0M/day=%_D/.* gives YEAR to year, MONTH to month and DAY to day. Chunks of
     * any other shape are ignored, and a later chunk for the same period overwrites an earlier
     * one.
     */
    public static Map<TimeDimension.Period, String> guessTimePeriodColumnNames(String pattern) {
        Map<TimeDimension.Period, String> ret = Maps.newHashMap();
        String[] chunks = pattern.split("/");
        Pattern timePeriodPattern = Pattern.compile("^(.*)=%[_0]?(Y|M|D|H)$");
        for (String chunk : chunks) {
            Matcher timePeriodMatcher = timePeriodPattern.matcher(chunk);
            if (timePeriodMatcher.matches()) {
                TimeDimension.Period p = null; 
                switch (timePeriodMatcher.group(2)) {
                case "Y":
                    p = TimeDimension.Period.YEAR;
                    break;
                case "M":
                    p = TimeDimension.Period.MONTH;
                    break;
                case "D":
                    p = TimeDimension.Period.DAY;
                    break;
                case "H":
                    p = TimeDimension.Period.HOUR;
                    break;
                }
                if (p != null) {
                    ret.put(p, timePeriodMatcher.group(1));
                }
            }
        }
        return ret;
    }

    /**
     * Shared by the static and instance methods, and also the target of the limited no-match
     * warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.partitioning");
}
