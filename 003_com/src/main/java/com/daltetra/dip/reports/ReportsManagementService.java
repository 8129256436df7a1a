/*
 * Keeps built reports in a JSON cache file and hands them out one at a time, limited per report
 * id. storeReports adds or replaces reports by reportId. popNextReport picks the ready report
 * whose id was sent longest ago and returns it only if that send was at least a week ago, then
 * removes it and records the send time. Both do read-modify-write under the instance lock, which
 * readData and writeData assert is held.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Ordering;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ReportsManagementService {

	public static class ReadyReport {
		public String builtOn;
		public String reportId;
		public String reportPublicId;
		public String reportType;
		public JsonObject reportData;
	}

	public static class ReadyReportsFile {
		/**
		 * Keyed by reportId, so a later store with the same id replaces the waiting report.
		 */
		public Map<String, ReadyReport> ready = new HashMap<>();
		/**
		 * Entries stay after a report is popped, so the one-week gap holds per id across later
		 * batches.
		 */
		public Map<String, Long> lastSends = new HashMap<>();
	}

	File file = ApplicationConfigurator.getFile("caches/reports.json");

	private void writeData(ReadyReportsFile data) throws IOException {
		assert Thread.holdsLock(this);
		JSON.prettyToFile(data, file);
	}

	private ReadyReportsFile readData() throws IOException {
		assert Thread.holdsLock(this);
		// A missing file yields empty state rather than an error.
		if (file.isFile()) return JSON.parseFile(file, ReadyReportsFile.class);
		else return new ReadyReportsFile();
	}

	public synchronized ReadyReport popNextReport() throws IOException {
		ReadyReportsFile data = readData();

		Map<String, Long> readyToSend = new HashMap<>();
		for (String key : data.ready.keySet()) {
			Long lastSend = data.lastSends.get(key);
			// Ids never sent count as time 0, so they pass the week check and come first.
			if (lastSend == null) lastSend = 0L;
			readyToSend.put(key, lastSend);
		}

		if (readyToSend.size() == 0) {
			logger.info("No report is ready to send, not sending anything");
			return null;
		}

		// Ascending by last send time; sortedCopy is stable, so ties keep the HashMap's iteration
		// order.
		String oldestKey = Ordering.from(new Comparator<Entry<String, Long>>() {
			@Override
			public int compare(Entry<String, Long> o1, Entry<String, Long> o2) {
				return Long.compare(o1.getValue(), o2.getValue());
			}
		}).sortedCopy(readyToSend.entrySet()).get(0).getKey();

		long oldestTime = readyToSend.get(oldestKey);
		logger.info("Oldest report " + oldestKey + ", last send=" + oldestTime);

		// 604800000 ms is 7 × 24 × 3600 × 1000, one week. Only the oldest entry is checked, so if
		// it is too recent, nothing is sent.
		if ((System.currentTimeMillis() - oldestTime) < 604800000l) {
			logger.info("Oldest report is not old enough, not sending");
			return null;
		}

		ReadyReport ret = data.ready.get(oldestKey);
		assert ret != null;
		data.ready.remove(oldestKey);
		data.lastSends.put(oldestKey, System.currentTimeMillis());
		// If the write throws, the exception propagates and the report is not returned; the file
		// stays as it was.
		writeData(data);
		return ret;
	}

	public void storeReports(List<ReadyReport> reports) throws IOException {
		synchronized (this) {
			ReadyReportsFile data = readData();
			for (ReadyReport rep : reports) {
				data.ready.put(rep.reportId, rep);
			}
			writeData(data);
		}
	}

	private static Logger logger = Logger.getLogger("dku.reports");
}
