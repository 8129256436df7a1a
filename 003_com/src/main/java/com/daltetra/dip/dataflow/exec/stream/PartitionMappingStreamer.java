/*
 * Routes each incoming row to the partition of the target dataset named by the row's partition
 * columns, keeping one open append writer per partition. The constructor resolves the dimension
 * order, the matching columns and a writer cap. getAsProcessor or getAsOutput then yields the
 * inner Streamer, whose processRow maps a row to a Partition and hands it to
 * dispatchRowSeparateWriters. Writers live in a map keyed by partition id, and when the cap is
 * reached the least recently used one is finished and closed. postProcess finishes the rest, while
 * cancel only closes their handlers.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.WithFactories;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.utils.SingleCallAsserter;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PartitionMappingStreamer {
	private final AuthCtx authCtx;
	private final Dataset targetDataset;
	private final ColumnFactory cf;
	private final WarningsContext warningsContext;
	private final PartitioningScheme ps;
	private final int maxConcurrentWrites; // The maximum number of concurrent writers we will open when writing the output. Values <= 0 disable the limit. 

	private List<Dimension> dimensions=new ArrayList<>(); // Provide ordering over fields
	private List<Column> partitionColumns=new ArrayList<>(); // Columns corresponding to the dimensions
	
	public PartitionMappingStreamer(AuthCtx authCtx, Dataset targetDataset, ColumnFactory cf, WarningsContext warningsContext) {
		this.authCtx = authCtx;
		this.targetDataset = targetDataset;
		this.cf = cf;
		ps = targetDataset.getPartitioningSchema();
		this.warningsContext = warningsContext;
		// Both lists are filled in the same loop, so index i in each refers to the same dimension;
		// getPartitionFromRow relies on this pairing.
		for(String dimName : ps.getDimensionNames()) {
			dimensions.add(ps.getDimension(dimName));
			partitionColumns.add(cf.column(dimName));
		}
		// Each source yields Integer.MAX_VALUE when it has no setting, and the checks below treat
		// that value as unset.
		int maxConcurrentWritesInstance = ApplicationConfigurator.getParams().getIntParam("dku.datasets.partitioningRedispatch.maxConcurrentWriters", Integer.MAX_VALUE);
		int maxConcurrentWritesConnection = getMaxConcurrentWritesFromConnection(authCtx, targetDataset);
		int maxConcurrentWritesDataset = getMaxConcurrentWritesFromDataset(targetDataset);
		// Any value below Integer.MAX_VALUE counts as set, including zero or negatives, so a
		// dataset value of 0 beats a connection value of 5 and turns the limit off. Example: with
		// the dataset unset, connection 5 and instance 20, the cap is 5.
		if (maxConcurrentWritesDataset < Integer.MAX_VALUE) { // dataset-level value first, then connection-level, then instance-level
			maxConcurrentWrites = maxConcurrentWritesDataset;
		} else if (maxConcurrentWritesConnection < Integer.MAX_VALUE) {
			maxConcurrentWrites = maxConcurrentWritesConnection;
		} else {
			maxConcurrentWrites = maxConcurrentWritesInstance;
		}
		// log a message about this
		if (maxConcurrentWrites != Integer.MAX_VALUE && maxConcurrentWrites > 0) {
			logger.warn("Redispatch with up to " +Integer.toString(maxConcurrentWrites)+" concurrent writers. Performance may be degraded if writer concurrency if too low w.r.t. the number of partitions.");
		} else {
			logger.info("Redispatch with no limit on the number of concurrent writers");
		}
	}
	
	/**
	 * Looks up the connection named in the dataset params and returns the first matching property
	 * parsed as an int. A missing property gives Integer.MAX_VALUE. Any exception, such as a
	 * non-numeric value or a failed lookup, is logged and also gives Integer.MAX_VALUE, so the
	 * next level of the fallback applies.
	 */
	private int getMaxConcurrentWritesFromConnection(AuthCtx authCtx, Dataset dataset) {
		try {
			DSSConnection connection = ConnectionsDAO.get().getConnectionUnsafeUnexpanded(authCtx, dataset.getParams().getConnection());
			for (AbstractSQLConnection.CustomDatabaseProperty prop : connection.getDkuProperties(authCtx)) {
				if (StringUtils.equals(prop.name, "dku.connection.partitioningRedispatch.maxConcurrentWriters")) {
					int val = Integer.parseInt(prop.value);
					return val;
				}
			}
			return Integer.MAX_VALUE;
		} catch (Exception e) {
			logger.warn("Cannot get connection-level max concurrency for writes", e);
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Same search over the dataset model's own properties, with the same Integer.MAX_VALUE result
	 * for absent or unparseable values.
	 */
	private int getMaxConcurrentWritesFromDataset(Dataset dataset) {
		try {
			for (AbstractSQLConnection.CustomDatabaseProperty prop : dataset.getModel().dkuProperties) {
				if (StringUtils.equals(prop.name, "dku.dataset.partitioningRedispatch.maxConcurrentWriters")) {
					int val = Integer.parseInt(prop.value);
					return val;
				}
			}
			return Integer.MAX_VALUE;
		} catch (Exception e) {
			logger.warn("Cannot get dataset-level max concurrency for writes", e);
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * The writer map and counters belong to this outer instance, so every Streamer shares them;
	 * the call goes through the single-call asserter before one is built.
	 */
	public SingleInputRowProcessor getAsProcessor() throws Exception {
		sca.call("ToDatasetStreamer::get");
		return new Streamer();
	}

	/**
	 * Goes through getAsProcessor and so through the same asserter, then wraps the processor for
	 * callers that expect a ProcessorOutput.
	 */
	public ProcessorOutput getAsOutput() throws Exception {
		return new ProcessorOutputToSIP(getAsProcessor());
	}

	
	private AnyTemporal anyTemporal = new AnyTemporal();

	// Builds a Partition using the contents of the Row. If the Row doesn't belong to any partition, return null
	private Partition getPartitionFromRow(Row r) {
		Partition p = new Partition(ps);
		for(int dimIdx=0; dimIdx<dimensions.size(); ++dimIdx) {
			String value=r.get(partitionColumns.get(dimIdx));
			// A blank value in any dimension column makes the whole row partitionless, even if
			// earlier dimensions were already set; processRow then drops it.
			if (StringUtils.isBlank(value)) {
				return null;
			}
			Dimension dim = dimensions.get(dimIdx);
			// A time partition column may hold a parseable date, otherwise it is taken as the dimension id
			if (dim instanceof TimeDimension && anyTemporal.validates(value)) {
				// The parsed instant becomes a Date and is mapped through the time dimension, so
				// any text AnyTemporal accepts lands on that dimension's value.
				long msSinceEpoch = anyTemporal.msSinceEpoch(value);
				p.setDimensionValue(dim.getName(), ((TimeDimension) dim).getValueFromDate(new Date(msSinceEpoch)));
			} else {
				p.setDimensionValue(dim.getName(), dim.getValueFromId(value));
			}
		}
		return p;
	}

	
	/**
	 * Bundles a partition's writer with the handler that built it, so both can be finished and
	 * closed together. lastUse holds the useCount value at the writer's latest row and drives the
	 * LRU choice.
	 */
	private static class OutputWriterAndDatasetHandler {
		final OutputWriter writer;
		final Partition p;
		final DatasetHandler handler;
		long lastUse;
		
		OutputWriterAndDatasetHandler(Partition p, OutputWriter writer, DatasetHandler handler) {
			this.p = p;
			this.writer = writer;
			this.handler = handler;
		}
	}
	
	/**
	 * Keyed by partition id; entries are added in dispatchRowSeparateWriters and removed only on
	 * eviction. useCount rises by one per dispatched row, and the counters feed the summary logged
	 * in postProcess.
	 */
	private Map<String, OutputWriterAndDatasetHandler> writers = new HashMap<>();
	private long useCount = 0;
	private long writerCreationCount =  0;
	private long writerEvictionCount = 0;
	private double writerEvictionAgeSum = 0;
	
	private void dispatchRowSeparateWriters(Partition p, Row r) throws Exception {
		OutputWriterAndDatasetHandler writer = writers.get(p.id());
		if(writer==null) {
			DatasetHandler dh = DatasetHandlerFactory.build(authCtx, targetDataset);
			// Each new partition gets its own handler and an APPEND-mode writer, initialised with
			// the constructor's column factory.
			Output od = dh.buildOutput(p, 0, 1, warningsContext);
			writer = new OutputWriterAndDatasetHandler(p, od.getWriter(Output.WriteMode.APPEND), dh);
			writer.writer.init(cf);
			writerCreationCount++;
			// The check runs before the new writer is put, so the map never holds more than
			// maxConcurrentWrites entries. Example with a cap of 2: A was last used at count 0 and
			// B at 1, so a row for C evicts A, the smallest lastUse, and C is stored.
			if (maxConcurrentWrites >0 && writers.size() >= maxConcurrentWrites) { // use the LRU policy to clear a writer
				// We assume this is rare, so we don't maintain an ordering but recompute the LRU every time.
				List<OutputWriterAndDatasetHandler> allWriters = Lists.newArrayList((writers.values()));
				// get() cannot fail here because the map holds at least maxConcurrentWrites
				// entries, which is at least one.
				OutputWriterAndDatasetHandler evicted = allWriters.stream().min(Comparator.comparingLong(w -> w.lastUse)).get();
				logger.debug("Evict writer for "+evicted.p.id());
				// The finally closes the handler even if finishing the writer throws; after that
				// the entry is removed, so a later row for that partition opens a fresh APPEND
				// writer.
				try {
					evicted.writer.lastRowEmitted();
				} finally {
					evicted.handler.close();
				}
				writers.remove(evicted.p.id());
				writerEvictionCount++ ;
				// The age is the number of rows dispatched since the evicted writer's last row,
				// summed for the average in postProcess.
				writerEvictionAgeSum += (useCount - evicted.lastUse);
			}
			writers.put(p.id(),  writer);
		}
		writer.writer.emitRow(r);
		// The stamp is taken after emitRow, so a row whose write throws leaves lastUse unchanged.
		writer.lastUse = useCount++;
	}
	
	
	private SingleCallAsserter sca = new SingleCallAsserter();
	private class Streamer implements SingleInputRowProcessor, WithFactories {
		/**
		 * Counts dropped rows over the whole run and is read again in postProcess for the final
		 * warning.
		 */
		private final AtomicInteger rowsWithoutPartition = new AtomicInteger(0);

		@Override
		public void processRow(Row row) throws Exception {
			Partition p = getPartitionFromRow(row);
			if (p == null) {
				// Rows 1 to 9 without a partition are logged one by one, the tenth logs the notice
				// that logging stops, and later ones are only counted.
				if (rowsWithoutPartition.incrementAndGet() < 10) {
					logger.warn("Partition not found, dropping row: " + row);
				} else if (rowsWithoutPartition.get() == 10) {
					logger.warn("Further warnings about rows without partition won't be logged.");
				}
			} else {
				dispatchRowSeparateWriters(p, row);
			}
		}

		@Override
		public void postProcess() throws Exception {
			// Each still-open writer is finished and its handler closed in its own try/finally;
			// evicted writers were already finished when evicted.
			for (OutputWriterAndDatasetHandler wr: writers.values()) {
				try {
					wr.writer.lastRowEmitted();
				} finally {
					wr.handler.close();
				}
			}
			if(rowsWithoutPartition.get()>0) {
				logger.warn(String.format("Partition not found for %d rows. Those rows have been dropped!", rowsWithoutPartition.get()));
			}
			logger.info("Opened "+ writerCreationCount+" writers, evicted "+writerEvictionCount+" (avg eviction age "+(writerEvictionAgeSum/writerEvictionCount)+")");
		}

		/**
		 * The factories received here are ignored; rows are routed with the column factory given
		 * to the constructor.
		 */
		@Override
		public void setFactories(ColumnFactory cf, RowFactory rf) {
		}

		/**
		 * Closes every open handler without calling lastRowEmitted, so open writers are not
		 * finished.
		 */
		@Override
		public void cancel() throws Exception {
			for (OutputWriterAndDatasetHandler wr: writers.values()) {
				wr.handler.close();
			}
		}
	}
	
	private static Logger logger = Logger.getLogger("dku.partitioning");
}
