/*
 * Infers how a Hive table's partition directories are laid out and turns that into a partitioning
 * scheme. guessPatternAndTypes checks that each partition lies under the table location and finds
 * date formats that parse every value of each partition column. It builds candidate path patterns
 * from each ordering of the columns and tries them first with time placeholders for date-like
 * columns, then with plain exact-value placeholders. The first candidate that
 * buildPartitioningScheme accepts is kept, and a candidate is accepted only when every partition's
 * path matches it with the same constant text between the values.
 */
package com.daltetra.dip.hive.massimport;

import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.shaker.services.smartdate.DateFormatGuesser;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.PartitionSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HivePartitionGuesser {
	/**
	 * Builds a message fragment such as "year,month = 2014,03" from the column names and one
	 * partition's key values.
	 */
	private String makePartitionDesc(TableSchema ts, List<String> keys) {
		List<String> cols = Lists.newArrayList();
		for (ColumnSchema cs : ts.partitionColumns) {
			cols.add(cs.name);
		}
		return Joiner.on(",").join(cols) + " = " + Joiner.on(",").join(keys);
	}
	
	public PartitioningScheme guessPatternAndTypes(TableSchema ts) throws Exception {
		String tableLocation = ts.location;
		if (tableLocation == null || StringUtils.isEmpty(tableLocation)) {
			throw new IllegalArgumentException("No location specified for table.");
		}
		// Checks basic sanity
		if (ts.partitions == null || ts.partitions.size() == 0) {
			throw new IllegalArgumentException("No partitions specified for table.");
		}
		// Each partition location must be non-empty and start with the table location, because
		// buildPartitioningScheme later cuts that prefix off by its length.
		for (PartitionSchema p : ts.partitions) {
			String pl = p.location;
			if (pl == null || StringUtils.isEmpty(pl)) {
				String partitionKeys = makePartitionDesc(ts, p.keys);
				throw new IllegalArgumentException("Missing location on one of the partitions (" + partitionKeys + ").");
			}
			if (!pl.startsWith(tableLocation)) {
				String partitionKeys = makePartitionDesc(ts, p.keys);
				throw new Exception("At least one of the partitions is not located inside the table's location : " + partitionKeys + " is in '" + pl + "' outside '" + tableLocation + "'");
			}
		}
		
		// Guess the date formats
		// TODO: Factorize with date guessing
		final List<List<DateTimeFormatter>> suspectedDateTimeFormats = Lists.newArrayList();
		// For each partition column, keeps the date formats that parse that column's value in
		// every partition, reading each partition's keys by column index. A column may end up with
		// several formats or none.
		for (int d = 0 ; d < ts.partitionColumns.size() ; d++) {
			final List<DateTimeFormatter> suspectedDateTimeFormatsForColumn = Lists.newArrayList();
			suspectedDateTimeFormats.add(suspectedDateTimeFormatsForColumn);
			DateFormatGuesser guesser = new DateFormatGuesser();
			for (PartitionSchema p : ts.partitions) {
				String v = p.keys.get(d);
				guesser.addObservation(v);
			}
			List<DateFormatGuesser.DetectedFormat> formats = guesser.getResults();
			Collections.sort(formats);
			for (DateFormatGuesser.DetectedFormat formatD : formats) {
				String format = formatD.format;
				logger.info("Double check format : " + format);
				try {
					DateTimeFormatter sdf = DateTimeFormat.forPattern(format).withLocale(Locale.US);
					boolean allOk = true;
					for (PartitionSchema p : ts.partitions) {
						String v = p.keys.get(d);
						// A single value that fails to parse rules the format out; a pattern Joda
						// rejects is skipped by the outer catch.
						try {
							sdf.parseDateTime(v);
						} catch (Exception e) {
							allOk = false;
							break;
						}
					}
					if (allOk) {
						suspectedDateTimeFormatsForColumn.add(sdf);
					}
				} catch (Exception e) {
					// ignore this format
				}
			}
		}
		
		final List<String> filePathPatterns = Lists.newArrayList();
		// Each column ordering gives two candidates, one capturing trailing text and one allowing
		// any, e.g. "(.*)%{a}(.*)%{b}(.*)" and "(.*)%{a}(.*)%{b}.*", plus the same with b first.
		final int[][] keyOrders = buildKeyOrders(ts.partitionColumns.size());
		for (int[] keyOrder : keyOrders) {
			String locationPattern = "";
			for (int keyPosition : keyOrder) {
				locationPattern += "(.*)%{" + ts.partitionColumns.get(keyPosition).name + "}";
			}
			filePathPatterns.add(locationPattern + "(.*)");
			filePathPatterns.add(locationPattern + ".*");
		}
		
		final List<PartitioningScheme> schemes  = Lists.newArrayList();
		// Time placeholder layouts, from hourly down to single fields; a date column's placeholder
		// is replaced by each layout in turn.
		final String[] suspectedTimePatterns = new String[] {
			"%Y(.*)%M(.*)%D(.*)%H",
			"%Y(.*)%D(.*)%M(.*)%H",
			"%M(.*)%D(.*)%Y(.*)%H",
			"%D(.*)%M(.*)%Y(.*)%H",
			"%Y(.*)%M(.*)%D",
			"%Y(.*)%D(.*)%M",
			"%M(.*)%D(.*)%Y",
			"%D(.*)%M(.*)%Y",
			"%Y(.*)%M",
			"%M(.*)%Y",
			"%Y",
			"%M",
			"%D",
		};
		for (int i = 0 ; i < ts.partitionColumns.size() ; i++) {
			List<DateTimeFormatter> dateTimeFormats = suspectedDateTimeFormats.get(i);
			for (DateTimeFormatter dateTimeFormat : dateTimeFormats) {
				String dimensionPattern = "%{" + ts.partitionColumns.get(i).name + "}";
				for (String filePathPattern : filePathPatterns) {
					for (String suspectedTimePattern : suspectedTimePatterns) {
						String timeFilePathPattern = filePathPattern.replace(dimensionPattern, suspectedTimePattern);
						PartitioningScheme scheme = buildPartitioningScheme(ts, timeFilePathPattern, i, dateTimeFormat);
						// The break keeps only the first layout that works for this column, format
						// and candidate, so the finer layouts listed first win.
						if (scheme != null) {
							schemes.add(scheme);
							break;
						}
					}
				}
			}
		}
		for (String filePathPattern : filePathPatterns) {
			PartitioningScheme scheme = buildPartitioningScheme(ts, filePathPattern, -1, null);
			if (scheme != null) {
				schemes.add(scheme);
			}
		}
		
		// Time-based candidates were added first, so they beat purely exact-value schemes; null
		// means no candidate fit.
		return schemes.size() > 0 ? schemes.get(0) : null;
	}

	/**
	 * Returns a scheme when filePathPattern fits all partitions, else null; suspectedTimeDimension
	 * is the date column's index or -1. Example: value "2014-03-05" with yyyy-MM-dd turns
	 * "(.*)%Y(.*)%M(.*)%D(.*)" into "(.*)2014(.*)03(.*)05(.*)", and the path "/day=2014-03-05"
	 * captures "/day=", "-", "-" and "". If every partition agrees, the result is
	 * "/day=%Y-%M-%D/.*" with a DAY period.
	 */
	private PartitioningScheme buildPartitioningScheme(TableSchema ts, String filePathPattern, int suspectedTimeDimension, DateTimeFormatter suspectedTimeFormatter) throws Exception {
		// Fixed-width formatters make the date pieces zero padded, e.g. March prints as "03", as
		// in a path.
		DateTimeFormatter fmtY = DateTimeFormat.forPattern("yyyy");
		DateTimeFormatter fmtM = DateTimeFormat.forPattern("MM");
		DateTimeFormatter fmtD = DateTimeFormat.forPattern("dd");
		DateTimeFormatter fmtH = DateTimeFormat.forPattern("HH");

		logger.info("Try pattern '" + filePathPattern + "'");
		
		boolean works = true;
		int n = -1;
		List<String[]> partitionPieces = Lists.newArrayList();
		for (PartitionSchema p : ts.partitions) {
			String actualPattern = filePathPattern;
	
			for (int i = 0 ; i < ts.partitionColumns.size(); i++) {
				String v = p.keys.get(i);
				// The date column's parsed value fills %Y, %M, %D and %H; other values are
				// regex-quoted so that they match literally.
				if (i == suspectedTimeDimension) {
					DateTime dateTime = suspectedTimeFormatter.parseDateTime(v);
					String year = fmtY.print(dateTime.getMillis());
					String month = fmtM.print(dateTime.getMillis());
					String day = fmtD.print(dateTime.getMillis());
					String hour = fmtH.print(dateTime.getMillis());
					actualPattern = actualPattern.replace("%Y", year);
					actualPattern = actualPattern.replace("%M", month);
					actualPattern = actualPattern.replace("%D", day);
					actualPattern = actualPattern.replace("%H", hour);
				} else {
					String quoted = Pattern.quote(v);
					actualPattern = actualPattern.replace("%{" + ts.partitionColumns.get(i).name + "}", quoted);
				}
			}
			// The path relative to the table location, with one trailing slash dropped, must be
			// matched in full.
			String pl = p.location.substring(ts.location.length());
			if (pl.endsWith("/")) {
				pl = pl.substring(0, pl.length() - 1);
			}
			Matcher actualPatternMatcher = Pattern.compile(actualPattern).matcher(pl);
			if (!actualPatternMatcher.matches()) {
				works = false;
				break;
			} else {
				// Once n has been set by an earlier partition, each later partition must capture
				// the same number of pieces.
				if (n > 0 && n != actualPatternMatcher.groupCount()) {
					works = false;
					break;
				}
				n = actualPatternMatcher.groupCount();
				String[] intersticialPieces = new String[n];
				for (int g = 0 ; g < n ; g++) {
					intersticialPieces[g] = actualPatternMatcher.group(g + 1);
				}
				// And check that there is only one match in the dataset
				for (int i = 0 ; i < n ; i++) {
					// Swaps each "(.*)" for this partition's regex-quoted capture;
					// quoteReplacement stops the quote's backslashes from being read as
					// replacement syntax.
					actualPattern = actualPattern.replaceFirst("\\(\\.\\*\\)", Matcher.quoteReplacement(Pattern.quote(intersticialPieces[i])));
				}
				actualPatternMatcher = Pattern.compile(actualPattern).matcher(pl);
				int partitionMatched = 0;
				// The now literal path must match exactly one partition, so the pattern tells
				// partitions apart.
				for (PartitionSchema po : ts.partitions) {
					String pol = po.location.substring(ts.location.length());
					if (pol.endsWith("/")) {
						pol = pol.substring(0, pol.length() - 1);
					}

					Matcher otherActualPatternMatcher = Pattern.compile(actualPattern).matcher(pol);
					if (otherActualPatternMatcher.matches()) {
						partitionMatched++;
					}
				}
				if (partitionMatched != 1) {
					works = false;
					break;
				}
				
				partitionPieces.add(intersticialPieces);
			}
		}
		
		if (works) {
			logger.info("Pattern seems to match, checking if the interior pieces can be inferred.");
			// Every partition must have captured the same text in each group as the first
			// partition.
			String[] intersticialPieces = partitionPieces.get(0);
			boolean allPiecesMatch = true;
			for (int i = 1; i < partitionPieces.size() ; i++) {
				for (int j = 0 ; j < n; j++) {
					if (!partitionPieces.get(i)[j].equals(intersticialPieces[j])) {
						allPiecesMatch = false;
					}
				}
			}
			if (allPiecesMatch) {
				// Build the full pattern
				String pattern = filePathPattern;
				for (int i = 0; i < n; i++) {
					// Fills the candidate's groups with that constant text, e.g.
					// "(.*)%{country}(.*)" with "/country=" and "" becomes "/country=%{country}".
					pattern = pattern.replaceFirst("\\(\\.\\*\\)", Matcher.quoteReplacement(intersticialPieces[i]));
				}
				logger.info("Pattern matches, full version is: '" + pattern + "'");
				PartitioningScheme scheme = new PartitioningScheme();
				// Accept any file below the partition directory
				scheme.setFilePathPattern(pattern + "/.*");
				for (int i = 0 ; i < ts.partitionColumns.size(); i++) {
					if(i == suspectedTimeDimension) {
						final TimeDimension.Period period;
						// The period comes from the finest time placeholder left in the pattern.
						if (pattern.contains("%H")) {
							period = TimeDimension.Period.HOUR;
						} else if (pattern.contains("%D")) {
							period = TimeDimension.Period.DAY;
						} else 	if (pattern.contains("%M")) {
							period = TimeDimension.Period.MONTH;
						} else {
							period = TimeDimension.Period.YEAR;
						}
						scheme.addDimension(new TimeDimension(ts.partitionColumns.get(i).name, period));
					} else {
						scheme.addDimension(new ExactValueDimension(ts.partitionColumns.get(i).name));
					}
				}
				return scheme;
			}
		}
		return null;
	}
	
	/**
	 * Returns all n! orderings of 0..n-1, e.g. [0,1] and [1,0] for n = 2; n = 0 gives one empty
	 * ordering.
	 */
	private int[][] buildKeyOrders(int n) {
		List<int[]> result = Lists.newArrayList();
		int[] initial = new int[n];
		for (int i = 0; i < n; i++) {
			initial[i] = i;
		}
		buildPermutations(n, 0, result, initial);
		return result.toArray(new int[0][]);
	}

	/**
	 * Swaps position pos with each later position on a copy, so orderings already added stay
	 * unchanged.
	 */
	private void buildPermutations(int n, int pos, List<int[]> result,
			int[] current) {
		if (pos >= n - 1) {
			result.add(current);
		} else {
			for (int i = pos; i < n; i++) {
				int[] newCurrent = new int[n];
				for (int j = 0; j < n; j++) {
					newCurrent[j] = current[j];
				}
				if (i != pos) {
					int t = newCurrent[i];
					newCurrent[i] = newCurrent[pos];
					newCurrent[pos] = t;
				}
				buildPermutations(n, pos + 1, result, newCurrent);
			}
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.hive.guesser");
}
