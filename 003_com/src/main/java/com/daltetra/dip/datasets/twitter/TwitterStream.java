/*
 * Turns tweet JSON objects into rows of the dataset's schema and appends them to a filesystem
 * output split into time partitions. The constructor collects the schema's column names and fixes
 * the date formats. Each process call lazily opens the first partition from the first tweet's
 * created_at. Later calls compare each tweet's time value with currentTDV and switch partitions
 * when it differs. close finishes the open writer. The calendar, the formats and the partition
 * state are changed on every call without synchronization.
 */
package com.daltetra.dip.datasets.twitter;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.security.AuthCtx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterStream {
  OutputWriter outputWriter;
  DatasetHandler outputDh;
  ColumnFactory cf;
  List<String> colNames;
  private final AuthCtx authCtx;
  private final Dataset dataset;
  Calendar calendar;
  SimpleDateFormat inputDateFormat;
  SimpleDateFormat outputDateFormat;
  TimeDimensionValue currentTDV;
  Partition currentPartition;
  boolean parseUserCreatedAt = false;
  boolean storeKeywords = false;
  final int maxQueueSize = 1000;

  public TwitterStream(AuthCtx authCtx, Dataset dataset) {
      this.authCtx = authCtx;
      this.dataset = dataset;
		  // Lenient parsing is off, so a malformed created_at throws and process skips that tweet.
		  this.inputDateFormat   = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
			this.inputDateFormat.setLenient(false);
		  TimeZone tz = TimeZone.getTimeZone("UTC");
	    // Output is always UTC with a literal ".000Z" suffix, so 20:19:24 becomes
	    // "...T20:19:24.000Z" and milliseconds are dropped.
	    this.outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'");
		  this.outputDateFormat.setTimeZone(tz);
      this.calendar = Calendar.getInstance();
      this.colNames = new ArrayList<String>();
      for (SchemaColumn c : dataset.getSchema().getColumns()) {
          this.colNames.add(c.getName());
      }
      // These two columns get special handling in process: they are reformatted or built rather
      // than only copied.
      if (this.colNames.contains("user.created_at")) {
        this.parseUserCreatedAt = true;
      }
      if (this.colNames.contains("keywords")) {
        this.storeKeywords = true;
      }
      this.cf = new StreamColumnFactory();
  }

  public String getName() {
    return dataset.getFullName();
  }

	public void process(JSONObject root, List<String> keywords) {
		Date createdAt = null;
    Row row = new StreamRow();
		try {
      createdAt = this.inputDateFormat.parse(TwitterStream.getJSONValue("created_at",root));
		} catch (Exception e) {
			// Records without a parseable created_at are skipped
			return;
		}

    Date userCreatedAt = null;
    // A bad user.created_at is only logged, and the row is still written without that column.
    if (this.parseUserCreatedAt) {
  		try {
        JSONObject user = root.getJSONObject("user");
        userCreatedAt = this.inputDateFormat.parse(user.getString("created_at"));
  		} catch (JSONException|ParseException e) {
  			logger.error("Failed to parse twitter field user.created_at");
  		}
    }

		try {
      // On the first tweet, createPartition sets currentTDV from the same date, so the
      // updatePartition check that follows finds no change.
      if (this.currentPartition == null) {
        this.createPartition(createdAt);
      }
      this.updatePartition(createdAt);
		} catch (Exception e) {
      logger.error("Failed to create or update partition for writing");
      // Clearing the partition makes the next tweet try to open one again.
      this.currentPartition = null;
		}

		// A missing key at any nesting level throws JSONException, and that column is simply left
		// out of the row.
		for (String colName : colNames) {
			try {
        row.put(cf.column(colName), TwitterStream.getJSONValue(colName, root));
			} catch(JSONException e) {
				// Safe to ignore
			}
		}

    // This overwrites the raw created_at copied above with the normalized UTC string.
    row.put(cf.column("created_at"), this.outputDateFormat.format(createdAt));
    if (this.parseUserCreatedAt && userCreatedAt != null) {
      row.put(cf.column("user.created_at"), this.outputDateFormat.format(userCreatedAt));
    }
    if (this.storeKeywords) {
      // The keywords are stored as JSON array text, for example ["a","b"].
      row.put(cf.column("keywords"), new JSONArray(keywords).toString());
    }

    try {
			outputWriter.emitRow(row);
    } catch (Exception e) {
      logger.error("Failed to emit row");
		}
	}

	public void close() {
    try {
      this.closePartition();
    } catch (Exception e) {
      logger.error("Failed to close partition");
    }
	}

  // Retrieve json data by key that can be nested (e.g. user.created_at)
  static String getJSONValue(String col, JSONObject root) throws JSONException {
    // For example, "user.created_at" splits into ["user","created_at"]. The loop descends into the
    // user object, and the last part is read from there.
    JSONObject cur = root;
    String[] tree = col.split("\\.");
    for (int i = 0; i < tree.length-1; i++) {
      cur = cur.getJSONObject(tree[i]);
    }
    Object oval = cur.get(tree[tree.length-1]);
    return oval == null ? null : oval.toString();
  }

  private void setPartitionDate(Partition p, Date d) {
		calendar.setTime(d);
		TimeDimension td = p.getScheme().getSingleTimeDimension();
		// The value's granularity comes from the partitioning scheme's single time dimension.
		currentTDV = new TimeDimensionValue(td).withCal(calendar);
		p.setDimensionValue(td.getName(), currentTDV);
  }

  private void createPartition(Date d) throws Exception {
    currentPartition = new Partition(dataset.getPartitioningSchema());
    setPartitionDate(currentPartition, d);
    // Each new partition rebuilds the Filesystem output dataset and a new handler. closePartition
    // closes that handler again.
    Dataset twitterOutDS = TwitterDatasetUtils.generateTwitterOutputDataset(dataset);
    this.outputDh = DatasetHandlerFactory.build(this.authCtx, twitterOutDS);
    Output od = this.outputDh.buildOutput(currentPartition, 0, 1, null);
    outputWriter = od.getWriter(Output.WriteMode.APPEND);
    outputWriter.init(cf);
  }

  private void closePartition() throws Exception {
		try {
			// If finishing fails, the writer is cancelled. In either case the finally block closes
			// the handler.
			outputWriter.lastRowEmitted();
		} catch (Exception e) {
			logger.error("Failed to close current partition & emit last row " + currentTDV.id());
			outputWriter.cancel();
		} finally {
      this.outputDh.close();
    }
  }

  private void updatePartition(Date d) throws Exception {
    calendar.setTime(d);
    TimeDimension td = currentPartition.getScheme().getSingleTimeDimension();
    TimeDimensionValue tdv = new TimeDimensionValue(td).withCal(calendar);
    // The millis of the two calendars produced by withCal are compared. Any difference closes the
    // current partition and opens one for d.
    if (tdv.getCalendar().getTimeInMillis() != currentTDV.getCalendar().getTimeInMillis()) {
      // currentTDV is assigned before closing, and createPartition assigns it again from the same
      // date.
      currentTDV = tdv;
      this.closePartition();
      this.createPartition(d);
    }
  }

	private static Logger logger = Logger.getLogger("dip.twitter");

}
