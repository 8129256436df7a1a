/*
 * Queues built reports on disk and hands them out one at a time, with a minimum gap between sends
 * of the same report id. storeReports writes each report's data file and records its info in
 * reports.json. popNextReport picks the ready report sent longest ago, returns its data, deletes
 * the data file and records the send time. All file access happens under this object's monitor.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stores reports ready to be sent. caches/reports.json holds the info of ready
 * reports and the last send time per report id; each report's data is stored
 * in caches/reports/[reportId].json
 */
@Service
public class ReportsManagementService {

	/**
	 * Metadata kept in reports.json. reportId is the key in both maps and also names the data
	 * file.
	 */
	public static class ReadyReportInfo {
		public final String builtOn;
		public final String reportId;
		public final String reportPublicId;
		public final String reportType;
				
		protected ReadyReportInfo(String builtOn, String reportType, String reportId, String reportPublicId) {
			this.builtOn = builtOn;
			this.reportType = reportType;
			this.reportId = reportId;
			this.reportPublicId = reportPublicId;
		}
	}
	
	@UIModel
	public static class ReadyReport extends ReadyReportInfo {
		public final JsonObject reportData;
		
		private ReadyReport(String builtOn, String reportType, String reportId, String reportPublicId, JsonObject reportData) {
			super(builtOn, reportType, reportId, reportPublicId);
			this.reportData = reportData;
		}
		
		/**
		 * builtOn is set to the current local time.
		 */
		public ReadyReport(String reportType, String reportId, String reportPublicId, JsonObject reportData) {
			this(DKUDateUtils.isoFormatLocalNow(), reportType, reportId, reportPublicId, reportData);
		}
		
		/**
		 * The single name serves as the type, the id and the public id.
		 */
		public ReadyReport(String reportName, JsonObject reportData) {
			this(reportName, reportName, reportName, reportData);
		}

		/**
		 * Nulls only reportId. The same reportData object is shared, not copied.
		 */
		public ReadyReport cloneWithoutPrivateInfo() {
			return new ReadyReport(builtOn, reportType, null, reportPublicId, reportData);
		}

		public ReadyReportInfo asInfo() {
			return new ReadyReportInfo(builtOn, reportType, reportId, reportPublicId);
		}
	}
	
	public static class ReadyReportsFile {
		/**
		 * ready is keyed by reportId. lastSends holds epoch milliseconds per id and keeps the
		 * entry after the report leaves ready, so a later report with the same id inherits its
		 * last send time.
		 */
		public Map<String, ReadyReportInfo> ready = new HashMap<>();
		public Map<String, Long> lastSends = new HashMap<>();
	}
	
	private File getReportsFile() {
		return DKUApp.getFile("caches", "reports.json");
	}
	
	private File getReportDataFile(String reportId) {
		return DKUApp.getFile("caches", "reports", reportId + ".json");
	}
	
	private void writeReadyData(ReadyReportsFile data) throws IOException {
		// The private file helpers assert that the monitor is held. The public entry points that
		// call them are synchronized.
		assert(Thread.holdsLock(this));

		File readyReportsFile = getReportsFile();
		JSON.prettyToFile(data, readyReportsFile);
	}
	
	private ReadyReportsFile readReadyData() throws IOException {
		assert(Thread.holdsLock(this));
		File readyReportsFile = getReportsFile();
		// A missing file yields empty maps, so the first store and pop work on a fresh install.
		if (readyReportsFile.isFile()) {
			return (ReadyReportsFile) JSON.parseFile(readyReportsFile, ReadyReportsFile.class);
		} else {
			return new ReadyReportsFile();
		}
	}
	
	private void writeReportData(ReadyReport reportData) throws IOException  {
		assert(Thread.holdsLock(this));
		File reportDataFile = getReportDataFile(reportData.reportId);
		JSON.prettyToFile(reportData, reportDataFile);
	}
	
	private ReadyReport readReportData(String reportId) throws IOException {
		assert(Thread.holdsLock(this));
		File reportDataFile = getReportDataFile(reportId);
		if (reportDataFile.isFile()) {
			 return (ReadyReport) JSON.parseFile(reportDataFile, ReadyReport.class);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when nothing is ready, when the chosen report is too recent, or when its data
	 * file is gone.
	 */
	public synchronized ReadyReport popNextReport() throws IOException {
		ReadyReportsFile data = readReadyData();
		
		// A report that was never sent counts as sent at time 0. It therefore sorts first and
		// always passes the age check.
		Map<String,Long> readyToSend = data.ready.keySet().stream().collect(Collectors.toMap(k -> k, k -> data.lastSends.getOrDefault(k, 0L)));
		Map.Entry<String,Long> oldest = readyToSend.entrySet().stream()
				.min(Comparator.comparingLong(Map.Entry::getValue))
				.orElse(null);
		if (oldest == null) {
			logger.info("No report is ready to send, not sending anything");
			return null;
		}
		
		String oldestKey = oldest.getKey(); 
		long oldestTime = oldest.getValue();
		logger.info("Oldest report " + oldestKey + ", last send=" + oldestTime);
		// The default is 168 × 3600 × 1000 = 604,800,000 ms, which is seven days. A report last
		// sent three days ago is kept back.
		long minAge = DKUApp.getParams().getLongParam("dip.reports.minAgeToSend", 168 * 3600 * 1000L);
		if (System.currentTimeMillis() - oldestTime < minAge) {
			logger.info("Oldest report is not old enough, not sending");
			return null;
		}
		
		// The entry is removed only in memory here. Each branch below persists it through
		// writeReadyData.
		ReadyReportInfo info = data.ready.remove(oldestKey);
		logger.info("Sending " + JSON.json(info));
		
		try {
			ReadyReport ret = readReportData(oldestKey);
			if (ret == null) {
				logger.warn("Report referenced in list, but file was deleted");
				// The dangling entry is dropped from reports.json, but no send time is recorded.
				writeReadyData(data);
				return null;
			}
			// This records the send time, deletes the data file, and then rewrites reports.json.
			deleteKeyFromReadyReportsFile(data, oldestKey);
			return ret;
		} catch (JsonParseException e) {
			// The file content is read for the error message before deleteKeyFromReadyReportsFile
			// removes the file. The entry is dropped, so the same broken report is not picked
			// again.
			String reportDataFileContent = DKUFileUtils.fileToString(getReportDataFile(oldestKey));
			deleteKeyFromReadyReportsFile(data, oldestKey);
			throw new RuntimeException("Unable to read report", new RuntimeException("Invalid JSON report file: " + reportDataFileContent , e));
		}
	}

	/**
	 * The call from popNextReport already holds the monitor, and Java monitors are reentrant, so
	 * it does not block.
	 */
	private synchronized void deleteKeyFromReadyReportsFile(ReadyReportsFile data, String oldestKey) throws IOException {
		data.lastSends.put(oldestKey, System.currentTimeMillis());
		DKUFileUtils.delete(getReportDataFile(oldestKey));
		writeReadyData(data);
	}
	
	/**
	 * A reportId that is already ready gets its info replaced and its data file overwritten. Its
	 * lastSends value stays as it was. reports.json is written once, after all the data files.
	 */
	public synchronized void storeReports(List<ReadyReport> reports) throws IOException {
		ReadyReportsFile data = readReadyData();

		for (ReadyReport rep : reports) {
			data.ready.put(rep.reportId, rep.asInfo());
			writeReportData(rep);
		}
		
		writeReadyData(data);
	}
	
    private static Logger logger = Logger.getLogger("dku.reports");
}
