/*
 * Produces scatterplot data for a clustering model, either from an in-memory per-point table or
 * from scatter_sample.zip in a model folder, and can stream that archive as JSON. In the archive
 * each column is an entry with one value per line. The header entry lists feature names, and each
 * feature's values sit in the entry named by its zero-based header position. The cluster and c
 * entries hold each point's label and integer code. parseEntryAs and zipWithIndex feed both build
 * and streamAsJson.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.ZipFile;

public class ClusteringScatterplotSample {
	List<ClusteringScatterplotPoint> points;

	public static class ClusteringScatterplotPoint {
		public double x;
		public double y;
		public int c;
		public String cluster;
	}

	public static class FullClusteringScatter {
		/**
		 * Column names; the position of a name here is the index into each point's values list.
		 */
		List<String> header;
		List<FullClusteringScatterPoint> scatter_points;

		public static class FullClusteringScatterPoint {
			public String cluster;
			public int c;
			public List<Double> values;
		}

		// Extracts the values of the two given variables from the scatter points into a ClusteringScatterplotSample.
		public ClusteringScatterplotSample extract(String variable1, String variable2) {
			List<ClusteringScatterplotPoint> points = Lists.newArrayList();

			// With no points the header is never checked, so unknown variable names yield an empty
			// sample instead of an exception.
			if (!scatter_points.isEmpty()) {
				// indexOf finds the first match, so a repeated name uses its earliest column; -1
				// means absent.
				int i = header.indexOf(variable1);
				int j = header.indexOf(variable2);
				if (i < 0) {
					throw new NoSuchElementException("Could not find variable " + variable1 + " in the scatterplot data.");
				} else if (j < 0) {
					throw new NoSuchElementException("Could not find variable " + variable2 + " in the scatterplot data.");
				} else {

					for (FullClusteringScatterPoint point : scatter_points) {
						ClusteringScatterplotPoint pt = new ClusteringScatterplotPoint();
						pt.c = point.c;
						pt.cluster = point.cluster;
						pt.x = point.values.get(i);
						pt.y = point.values.get(j);

						points.add(pt);
					}
				}

			}

			ClusteringScatterplotSample sample = new ClusteringScatterplotSample();
			sample.points = points;

			return sample;
		}
	}

	/**
	 * Maps each element to its zero-based position; on duplicates the last position wins, e.g. [a,
	 * b, a] gives a→2, b→1.
	 */
	private static <T> Map<T, Integer> zipWithIndex(List<T> list) {
		Map<T, Integer> map = new HashMap<>();

		int i = 0;
		for (T t : list) {
			map.put(t, i);
			i++;
		}

		return map;
	}

	/**
	 * Converts each line of the entry according to clazz; only String, Double and Integer are
	 * handled, any other class throws UnsupportedOperationException on the first line, and an
	 * empty entry yields an empty list.
	 */
	private static <T> List<T> parseEntryAs(ZipFile zip, String entry, Class<T> clazz) throws IOException {
		List<T> res = new ArrayList<T>();
		try (InputStream is = zip.getInputStream(zip.getEntry(entry));
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (clazz.equals(String.class)) {
					// Without this cast, compiler complains.
					res.add((T) line);
				} else if (clazz.equals(Double.class)) {
					Double result;
					// Unparsable lines, e.g. empty ones, become NaN; build later drops such points
					// and the JSON stream writes them as null.
					try {
						result = Double.parseDouble(line);
					} catch (NumberFormatException e) {
						result = Double.NaN;
					}
					res.add((T) result);
				} else if (clazz.equals(Integer.class)) {
					res.add((T) Integer.valueOf(Integer.parseInt(line)));
				} else {
					throw new UnsupportedOperationException("Cannot parse zip entry of " + clazz.getName());
				}
			}
		}

		return res;
	}

	// Reads the scatterplot sample from file and instantiates
	// a ClusteringScatterplotSample with the relevant data.
	public static ClusteringScatterplotSample build(String folder, String v1, String v2) throws IOException {

		try (ZipFile zip = new ZipFile(new File(folder, "scatter_sample.zip"))) {

			// The header maps names to entry names, e.g. header lines x, age give age→1, so the
			// values of age are read from entry "1".
			Map<String, Integer> h = zipWithIndex(parseEntryAs(zip, "header", String.class));
			Integer i1 = h.get(v1);
			Integer i2 = h.get(v2);
			if (i1 == null) {
				throw new NoSuchElementException("Could not find variable " + v1 + " in the scatterplot data.");
			} else if (i2 == null) {
				throw new NoSuchElementException("Could not find variable " + v2 + " in the scatterplot data.");
			} else {

				List<Double> s1 = parseEntryAs(zip, i1.toString(), Double.class);
				List<Double> s2 = parseEntryAs(zip, i2.toString(), Double.class);
				List<String> clusters = parseEntryAs(zip, "cluster", String.class);
				List<Integer> c = parseEntryAs(zip, "c", Integer.class);

				// Equal lengths keep index i pointing at the same point in every column; otherwise
				// the IOException below is thrown.
				if (s1.size() == s2.size() && s1.size() == clusters.size() && s1.size() == c.size()) {
					List<ClusteringScatterplotPoint> points = new ArrayList<>();
					for (int i = 0; i < s1.size(); i++) {
						Double x = s1.get(i);
						Double y = s2.get(i);
						// Points with NaN in either coordinate are skipped, so the sample can hold
						// fewer points than the columns have rows.
						if (!Double.isNaN(x) && !Double.isNaN(y)) {
							ClusteringScatterplotPoint point = new ClusteringScatterplotPoint();
							point.x = x;
							point.y = y;
							point.cluster = clusters.get(i);
							point.c = c.get(i);
							points.add(point);
						}
					}
					ClusteringScatterplotSample sample = new ClusteringScatterplotSample();
					sample.points = points;
					return sample;
				}

				else {
					throw new IOException("Invalid scatter sample format, columns had different lenghts.");
				}

			}
		}

	}

	/**
	 * first decides whether a separating comma precedes the key, keeping the object well formed;
	 * the three writers share this shape.
	 */
	private static void writeStringsAsJson(String fieldName, List<String> values, Writer writer, boolean first) throws IOException {
		if (!first) {
			writer.write(",");
		}
		writer.write(JSON.json(fieldName));
		writer.write(":");
		writer.write(JSON.json(values));
	}

	private static void writeIntegersAsJson(String fieldName, List<Integer> values, Writer writer, boolean first) throws IOException {
		if (!first) {
			writer.write(",");
		}
		writer.write(JSON.json(fieldName));
		writer.write(":");
		writer.write(JSON.json(values));
	}

	private static void writeDoublesAsJson(String fieldName, List<Double> values, Writer writer, boolean first) throws IOException {
		if (!first) {
			writer.write(",");
		}
		writer.write(JSON.json(fieldName));
		writer.write(":");

		// JSON has no NaN or Infinity literal, so such values are replaced by null; values that
		// are already null stay null.
		List<Double> clean = Lists.newArrayList();
		for (Double d : values) {
			if (d != null // defensive coding, shouldn't happen
					&& (Double.isNaN(d) || Double.isInfinite(d))) {
				clean.add(null);
			} else {
				clean.add(d);
			}
		}

		writer.write(JSON.json(clean));
	}

	/**
	 * Writes {"cluster":[...],"c":[...],"features":{name:[...],...}} straight to writer without
	 * building a sample; the opening brace is written before the zip is opened, so a missing
	 * archive leaves a lone { in writer.
	 */
	public static void streamAsJson(String folder, Writer writer) throws IOException {
		writer.write("{");
		try (ZipFile zip = new ZipFile(new File(folder, "scatter_sample.zip"))) {
			List<String> clusters = parseEntryAs(zip, "cluster", String.class);
			writeStringsAsJson("cluster", clusters, writer, true);
			List<Integer> c = parseEntryAs(zip, "c", Integer.class);
			writeIntegersAsJson("c", c, writer, false);
			Map<String, Integer> h = zipWithIndex(parseEntryAs(zip, "header", String.class));

			writer.write(",\"features\":{");

			boolean firstFeature = true;
			// Features follow the HashMap's iteration order rather than header order; only the
			// first gets no leading comma.
			for (Map.Entry<String, Integer> header : h.entrySet()) {
				List<Double> feature = parseEntryAs(zip, header.getValue().toString(), Double.class);
				writeDoublesAsJson(header.getKey(), feature, writer, firstFeature);
				firstFeature = false;
			}
			writer.write("}"); // close features
			writer.write("}"); // close dict
		}

	}
}
