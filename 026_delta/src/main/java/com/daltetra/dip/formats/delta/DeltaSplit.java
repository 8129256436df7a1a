/*
 * An input split that reads the current snapshot of a Delta table and emits each row as a DSS row.
 * For a specific partition, it turns exact-value dimensions, and the time dimension where
 * possible, into Delta filter expressions. It then lists the matching data files, falls back to
 * path-prefix filtering for an untranslated time dimension, and reads those files with a parquet
 * iterator. Otherwise it opens the whole snapshot. Cells are converted with DeltaReaderUtils
 * readers built from the Delta schema. readSchema is only set once push has run, while getSchema
 * returns the dataset schema when useDatasetSchema is set.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplitWithSchema;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.ExactValueDimensionValue;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import io.delta.standalone.DeltaLog;
import io.delta.standalone.DeltaScan;
import io.delta.standalone.Snapshot;
import io.delta.standalone.actions.AddFile;
import io.delta.standalone.data.CloseableIterator;
import io.delta.standalone.data.RowRecord;
import io.delta.standalone.expressions.And;
import io.delta.standalone.expressions.Column;
import io.delta.standalone.expressions.EqualTo;
import io.delta.standalone.expressions.Expression;
import io.delta.standalone.expressions.GreaterThanOrEqual;
import io.delta.standalone.expressions.LessThan;
import io.delta.standalone.internal.data.CloseableParquetDataIterator;
import io.delta.standalone.internal.util.FileNames;
import io.delta.standalone.types.DataType;
import io.delta.standalone.types.DateType;
import io.delta.standalone.types.StructType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.immutable.Map$;

public class DeltaSplit extends RowsInputSplitWithSchema {
	private final HDFSableDatasetHandler datasetHandler;
	/**
	 * When true, the Delta schema is checked against the dataset schema, and the dataset schema is
	 * the one reported.
	 */
	private final boolean useDatasetSchema;
	private final Partition partition;

	/**
	 * Null until pushInternal runs; after it, either the schema derived from Delta or the dataset
	 * schema.
	 */
	private Schema readSchema;

	public DeltaSplit(HDFSableDatasetHandler datasetHandler, Partition partition, boolean useDatasetSchema) {
		this.datasetHandler = datasetHandler;
		this.partition = partition;
		this.useDatasetSchema = useDatasetSchema;
	}

	@Override
	public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit,
			InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
		// The loader is scoped by try-with-resources around the whole read, so it is closed
		// whether pushInternal returns or throws.
		try (DeltaReaderClassLoaderLoader classLoaderLoader = new DeltaReaderClassLoaderLoader()) {
			return pushInternal(out, cf, rf, limit, listener);
		}
	}

	private long pushInternal(ProcessorOutput out, ColumnFactory columnFactory, RowFactory rowFactory, ExtractionLimit limit,
			InputSplitProgressListener listener) throws Exception {


		String path = datasetHandler.getFullyQualifiedRootPath();

		Configuration conf = new Configuration();
		// The same Configuration is later handed to the parquet iterator, so both the log and the
		// data files are read with these settings.
		datasetHandler.addExtraConf(conf, true);

		DeltaLog log = DeltaLog.forTable(conf, path);
		Snapshot snapshot = log.snapshot();
		StructType dataSchema = snapshot.getMetadata().getSchema();

		readSchema = new Schema();
		readSchema.columns.addAll(DeltaFormatUtils.convert(dataSchema));
		
		logger.info("Read with partition " + partition.id());
		
		CloseableIterator<?> rowIterator;
		// Filtering applies only to a specific partition that has dimension values. "All", "NP" or
		// an empty value map read the whole snapshot.
		if (!partition.isAll() && !partition.isNP() && !partition.getDimensionValues().isEmpty()) {
			/*
			 * Exact-value dimensions become equality clauses used to filter the files
			 * of the snapshot. The time dimension is converted to clauses when possible,
			 * otherwise files are filtered by their path prefix. The selected files are
			 * then read directly with a parquet iterator.
			 */
			List<Expression> clauses = partition.getDimensionValues().entrySet().stream()
					.filter(e -> e.getValue() instanceof ExactValueDimensionValue)
					.map(e -> new EqualTo(
							dataSchema.column(e.getKey()),
							DeltaFormatUtils.makeTypedLiteral(e, dataSchema)))
					.collect(Collectors.toList());
			
			// Only one time dimension is taken. It is set to null below once it is fully expressed
			// as clauses, and a non-null value tells listFileData to filter by path prefix.
			Map.Entry<String, DimensionValue> timeDimension = partition.getDimensionValues().entrySet().stream().filter(e-> e.getValue() instanceof TimeDimensionValue).findAny().orElse(null);
			if(timeDimension != null) {
				List<Expression> timeClauses = tryConvertTimeDimensionToClauses(dataSchema, timeDimension);
				if(timeClauses != null) {
					clauses.addAll(timeClauses);
					// Time dimension fully translated to clauses
					timeDimension = null;
				}
			}
			
			List<AddFile> files = listFileData(snapshot, clauses, timeDimension);
			logger.info("Found " + files.size() + " files in the partition");
			
			List<Tuple2<String, scala.collection.immutable.Map<String, String>>> dataFilePathsAndPartitions = Lists.newArrayList();
			for (AddFile file : files) {

				// CloseableParquetDataIterator takes Scala types, so each file's partition values
				// become a Scala immutable map. The file's relative path is resolved against the
				// log path.
				List<Tuple2<String, String>> pvl = file.getPartitionValues().entrySet().stream().map(e -> new Tuple2<>(e.getKey(), e.getValue())).collect(Collectors.toList());
				Seq<Tuple2<String, String>> pvs = JavaConverters.asScalaIterator(pvl.iterator()).toSeq();
				scala.collection.immutable.Map<String, String> pvm = (scala.collection.immutable.Map) Map$.MODULE$.apply(pvs);
				String fullPath = FileNames.absolutePath(log.getPath(), file.getPath()).toString();
				dataFilePathsAndPartitions.add(new Tuple2<>(fullPath, pvm));
			}
			Seq<Tuple2<String, scala.collection.immutable.Map<String, String>>> dataFilePathsAndPartitionsSeq = JavaConverters.asScalaIterator(dataFilePathsAndPartitions.iterator()).toSeq();
			// Timestamps in the parquet files are read in UTC, matching the UTC formatting in
			// DeltaReaderUtils.
			rowIterator = new CloseableParquetDataIterator(dataFilePathsAndPartitionsSeq, dataSchema, TimeZone.getTimeZone("UTC"), conf);
		} else {
			// Without filtering, the snapshot iterator yields every row of the table.
			rowIterator = snapshot.open();
		}
		
		if(useDatasetSchema) {
			Schema datasetSchema = datasetHandler.getDataset().getSchema();
			try {
				// The iterator is already open, and the finally block below is not yet active. On
				// an incompatible schema it is therefore closed here before the exception is
				// rethrown.
				DeltaFormatUtils.checkCompatibility(readSchema.columns, datasetSchema.columns, null);
			} catch (Exception e) {
				rowIterator.close();
				throw e;
			}
			// Only the reported schema changes. Cell readers are still built from the Delta
			// schema, so cells are written under the Delta column names.
			readSchema = datasetSchema;
		}
		
		logger.info("Reading with schema " + JSON.json(readSchema));
		
		
		// One reader per Delta field, in schema order. A column whose value is null in a row gets
		// its cell deleted.
		List<DeltaReaderUtils.DeltaToDSSCellReader> columnReaders = Lists.newArrayList(dataSchema.getFields()).stream()
				.map(f -> {
					return DeltaReaderUtils.buildReader(f, columnFactory);
				}).collect(Collectors.toList());
		long rowsPushed = 0;
		int rowsBefore = 0;
		try {
			// A null limit or a maxRecords of zero or less means no limit. With maxRecords = 500,
			// the loop stops after the 500th row even if more remain.
			while (rowIterator.hasNext() && (limit == null || limit.maxRecords <= 0 || rowsPushed < limit.maxRecords)) {
				RowRecord deltaRow = (RowRecord) rowIterator.next();
				Row dssRow = rowFactory.row();
				for (DeltaReaderUtils.DeltaToDSSCellReader columnReader : columnReaders) {
					columnReader.convert(deltaRow, dssRow);
				}
				out.emitRow(dssRow);
				rowsPushed++;
				// Progress is reported and interruption is checked only at 100-row steps. A log
				// line is written every 2000 rows.
				if (rowsPushed % 100 == 0) {
					if (listener != null) {
						listener.setData(0L, 0L, rowsBefore + rowsPushed);
					}

					FutureProgressState.checkInterrupt();

					if (rowsPushed % 2000 == 0) {
						logger.infoV("Read %d records from Delta", rowsPushed);
					}
				}
			}
		} finally {
			// Closes the iterator on every exit: exhaustion, the row limit or an exception.
			rowIterator.close();
		}

		logger.infoV("Done iterating result set, returned %d rows", rowsPushed);

		return rowsPushed;
	}

	/**
	 * Returns the snapshot files that match all clauses, then narrows them by path prefix when a
	 * time dimension could not be turned into clauses.
	 */
	private List<AddFile> listFileData(Snapshot snapshot, List<Expression> clauses, Map.Entry<String, DimensionValue> timeDimension) throws IOException {
		Expression expression;
		if(clauses.size() == 0) {
			expression = null;
		} else if(clauses.size() == 1) {
			expression = clauses.get(0);
		} else {
			// Clauses are joined into a left-nested And. For example, [a, b, c] becomes And(And(a,
			// b), c). No clauses means an unfiltered scan.
			expression = new And(clauses.get(0),  clauses.get(1));
			for(int i = 2; i < clauses.size(); i++) {
				expression = new And(expression, clauses.get(i));
			}
		}
		
		DeltaScan scan = expression == null ? snapshot.scan() : snapshot.scan(expression);
		List<AddFile> files = Lists.newArrayList();
		try(CloseableIterator<AddFile> filesIterator = scan.getFiles()) {
		
			if(timeDimension != null) {
				// Leading slashes are stripped so the prefix can be compared with AddFile paths,
				// which are tested against it as relative paths. For example, "/a/b/" becomes
				// "a/b/".
				String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, partition.getScheme());
				while(partitionPath.startsWith("/")) {
					partitionPath = partitionPath.substring(1);
				}
				logger.info("Filtering files with prefix " + partitionPath);
				while(filesIterator.hasNext()) {
					AddFile file = filesIterator.next();
					if(file.getPath().startsWith(partitionPath)) {
						files.add(file);
					}
				}
			} else {
				while(filesIterator.hasNext()) {
					files.add(filesIterator.next());
				}
			}
		}
		return files;
	}
	
	/**
	 * Returns the clauses that fully express the time dimension value, or null when that is not
	 * possible. Null makes the caller fall back to path-prefix filtering.
	 */
	private List<Expression> tryConvertTimeDimensionToClauses(StructType dataSchema, Map.Entry<String, DimensionValue> timeDimension) throws DecoderException, UnsupportedEncodingException {
		List<Expression> clauses = Lists.newArrayList();
		TimeDimension partitionDimension = (TimeDimension) partition.getScheme().getDimension(timeDimension.getKey());
        TimeDimensionValue partitionDimensionValue = (TimeDimensionValue) timeDimension.getValue();
		if(Lists.newArrayList(dataSchema.getFieldNames()).contains(timeDimension.getKey())) {
			// If the time dimension is an exact column, we support:
			// - In case of day dimension on a column of type Date: direct equality
			// - In all other cases: >= beginPeriod && < nextPeriod
			Column column = dataSchema.column(timeDimension.getKey());
			DataType dataType = column.dataType();
			// A day partition on a Date column is a single date, so equality is enough. Every
			// other case uses the half-open range from the period start up to the start of the
			// next period.
			if(dataType instanceof DateType && partitionDimension.mappedPeriod == TimeDimension.Period.DAY) {
				clauses.add(new EqualTo(column, DeltaFormatUtils.makeSimpleTypedLiteral(dataType, partitionDimensionValue)));
			} else {
				GreaterThanOrEqual geq = new GreaterThanOrEqual(column, DeltaFormatUtils.makeSimpleTypedLiteral(dataType, partitionDimensionValue));
				LessThan lt = new LessThan(column, DeltaFormatUtils.makeSimpleTypedLiteral(dataType, partitionDimensionValue.nextPeriod()));
				clauses.add(new And(geq, lt));
			}
		} else {
			// Partitions are split in dirs, we try to add an equality clause per time period column
	    	Map<TimeDimension.Period, String> timeNames = FilePartitioner.guessTimePeriodColumnNames(partition.getScheme().getFilePathPattern());
	    	List<EqualTo> timeClauses = Lists.newArrayList();
	    	for(TimeDimension.Period p : TimeDimension.Period.values()) {
	    		String colName = timeNames.get(p);
	    		String colValue = partitionDimensionValue.getPeriodValue(p);
	    		logger.info("For " + p + " n=" + colName + " v=" + colValue );
	    		// Periods with no mapped column or no value in this partition value are skipped.
	    		if(StringUtils.isBlank(colName) || StringUtils.isBlank(colValue)) {
	    			continue;
	    		}
	    		// The column name may be URL-encoded
                if (colName.indexOf('%') >= 0) {
                	// The name is URL-decoded as UTF-8 before it is looked up in the Delta schema.
                	colName  = new URLCodec().decode(colName, "utf-8");
                	logger.info("Decoded column name to " + colName);
                }
	    		if(Lists.newArrayList(dataSchema.getFieldNames()).contains(colName)) {
	    			timeClauses.add(new EqualTo(dataSchema.column(colName), DeltaFormatUtils.makeSimpleTypedLiteral(colName, colValue, dataSchema)));
	    		} else {
	    			logger.warn("Column " + colName + " not found in delta schema");
	    		}
	    	}
	    	// The clause count must equal the depth of the mapped period: YEAR needs 1, MONTH 2,
	    	// DAY 3 and HOUR 4. For example, a DAY partition where only two of the period columns
	    	// exist in the schema yields 2 clauses and returns null.
	    	if((partitionDimension.mappedPeriod == TimeDimension.Period.YEAR && timeClauses.size() == 1) ||
	    			(partitionDimension.mappedPeriod == TimeDimension.Period.MONTH && timeClauses.size() == 2) ||
	    			(partitionDimension.mappedPeriod == TimeDimension.Period.DAY && timeClauses.size() == 3) ||
	    			(partitionDimension.mappedPeriod == TimeDimension.Period.HOUR && timeClauses.size() == 4)) {
	    		clauses.addAll(timeClauses);
	    	} else {
	    		logger.warn("Unable to convert partition to equality filters");
	    		clauses = null;
	    	}
		}
		return clauses;
	}

	@Override
	public String getDesc() {
		return "DeltaRead";
	}
	
	@Override
	public Schema getSchema() {
		// The dataset schema is read fresh when useDatasetSchema is set. Otherwise readSchema is
		// returned, and it is null before push.
		return useDatasetSchema ? datasetHandler.getDataset().getSchema() : readSchema;
	}

	private final static DKULogger logger = DKULogger.getLogger("dku.delta.read");
}
