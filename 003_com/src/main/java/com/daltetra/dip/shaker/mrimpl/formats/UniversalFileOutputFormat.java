/*
 * Wraps a format-specific Hadoop FileOutputFormat that is chosen at runtime from a dataset config
 * stored as JSON in the job Configuration. At job setup, setOutputDatasetConfig writes that
 * config, and registerDependencies may add the name of an adapter class whose dependencies must be
 * loaded. On the task side, each overridden entry point calls lazyInit, which loads those
 * dependencies, parses the config, and picks an adapter by the type of its format params. It then
 * builds the adapter with the config and this instance's WarningsContext and sets the compression
 * keys. Calls then go to that adapter, and most entry points record failures through
 * DiagnosticsHandler before rethrowing.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.formats.custom.CustomJavaFormatParams;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.mrimpl.DiagnosticsHandler;
import com.daltetra.dip.shaker.mrimpl.ShakerEnvironment;
import com.daltetra.dip.shaker.mrimpl.models.ContextType;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class UniversalFileOutputFormat extends FileOutputFormat<Void, RowWithFactories> {

	/**
	 * Key holding the pretty-printed JSON of the DatasetConfig, written by setOutputDatasetConfig
	 * and read back by getOutputDatasetConfig.
	 */
	public final static String OUTPUT_DATASET_CONFIG = "dku.shaker.output.config";
	/**
	 * Key naming a class whose static loadDependencies(Configuration) lazyInit calls before
	 * parsing the config; in this class only registerDependencies sets it, and only for custom
	 * Java formats.
	 */
	public final static String OUTPUT_DATASET_FORMAT_CLASS = "dku.shaker.output.format.class";
	
	private static final DKULogger logger = DKULogger.getLogger(UniversalFileOutputFormat.class);

	/**
	 * Delegate adapter, null until the first lazyInit; once set it is reused even if a later call
	 * passes a different Configuration.
	 */
	private FileOutputFormat<Void, RowWithFactories> outputFormat;

	/**
	 * The same object is passed to the adapter's constructor and saved on every record writer
	 * close.
	 */
	private WarningsContext warningsContext = new WarningsContext();
	
	public static void setOutputDatasetConfig(Configuration jobConf, DatasetConfig dsConf) {
		// A null config is rejected before the key is written.
		Preconditions.checkNotNull(dsConf);
		jobConf.set(OUTPUT_DATASET_CONFIG, JSON.pretty(dsConf));
	}
	
	public static DatasetConfig getOutputDatasetConfig(Configuration jobConf) {
		// Setup runs on every read, before the JSON is parsed.
		ShakerEnvironment.setup();
		String val =jobConf.get(OUTPUT_DATASET_CONFIG);
		// A missing or whitespace-only value fails fast here instead of reaching the JSON parser.
		if(StringUtils.isBlank(val)) {
			throw new RuntimeException("Invalid blank param "+ OUTPUT_DATASET_CONFIG);
		}
	
		return JSON.parse(val, DatasetConfig.class);
	}
	
	/**
	 * Dispatch is by runtime type in branch order, so the first matching instanceof wins; unknown
	 * types, and null, fall through to null, which lazyInit reports as an unsupported format.
	 */
	public static Class<? extends FileOutputFormat<Void, RowWithFactories>> getFormatAdapter(FormatParams formatParams) {
		if(formatParams instanceof ParquetFormatConfig) {
			return ParquetOutputFormatAdapter.class;
		} else if (formatParams instanceof CSVFormatConfig) {
			return CSVOutputFormatAdapter.class;
		} else if (formatParams instanceof HiveFileFormatConfig) {
			return HiveOutputFormatAdapter.class;
		} else if (formatParams instanceof AvroFormatConfig) {
			return AvroOutputFormatAdapter.class;
		} else if (formatParams instanceof CustomJavaFormatParams) {
			return CustomJavaFormatOutputAdapter.class;
		} else {
			return null;
		}
	}
	
	/**
	 * Set compression settings accordingly to dataset config
	 */
	public static void applyCompression(FormatParams formatParams, Configuration conf) {
		// Format types that match no branch, such as custom Java params, leave conf untouched.
		if (formatParams instanceof ParquetFormatConfig) { 
			ParquetFormatConfig parquetConfig = (ParquetFormatConfig) formatParams;
			logger.info("Set compression for parquet to "+parquetConfig.parquetCompressionMethod);
			try {
				// CompressionCodecName is resolved by reflection rather than linked directly
                @SuppressWarnings("unchecked")
                Class<Enum<?>> compressionCodecNameEnum = (Class<Enum<?>>) Class.forName("org.apache.parquet.hadoop.metadata.CompressionCodecName");
                // The enum constant is looked up by name, so the config's constant names must
                // match CompressionCodecName's; a mismatch throws inside invoke and lands in the
                // catch below.
                Method valueOfMethod = compressionCodecNameEnum.getMethod("valueOf", String.class);
                Object compressionCodecName = valueOfMethod.invoke(null, parquetConfig.parquetCompressionMethod.name());
                String codecClassName = (String)compressionCodecNameEnum.getMethod("getHadoopCompressionCodecClassName").invoke(compressionCodecName);
                
                // Compression is off only for UNCOMPRESSED, but the codec key is still set in that
                // case.
                conf.setBoolean("mapreduce.output.fileoutputformat.compress", parquetConfig.parquetCompressionMethod != ParquetFormatConfig.CompressionMethod.UNCOMPRESSED);
                conf.set("mapreduce.output.fileoutputformat.compress.codec", codecClassName);
            } catch (Exception e) {
				// Any reflective failure, such as the class being absent from the classpath, is
				// logged, and both keys keep their previous values.
				logger.warn("Unable to set compression for parquet", e);
			}
		} else if(formatParams instanceof CSVFormatConfig) {
			CSVFormatConfig csvConfig = (CSVFormatConfig) formatParams;
			logger.info("Set compression for csv to " + csvConfig.compress);
			// Only the exact string "gz" enables gzip; any other value, including null, turns
			// compression off without clearing an existing codec key.
			if ("gz".equals(csvConfig.compress)) {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", true);
				conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");
			} else {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", false);
			}
		} else if(formatParams instanceof ORCFileFormatConfig) {
			ORCFileFormatConfig orcConfig = (ORCFileFormatConfig) formatParams;
			logger.info("Set compression for orc to " + orcConfig.compressionMethod);
			// SNAPPY maps to SnappyCodec and ZLIB to GzipCodec; any other method, including null,
			// disables compression.
			if(orcConfig.compressionMethod == ORCFileFormatConfig.CompressionMethod.SNAPPY) {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", true);
				conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.SnappyCodec");
			} else if(orcConfig.compressionMethod == ORCFileFormatConfig.CompressionMethod.ZLIB) {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", true);
				conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");
			} else {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", false);
			}
		} else if(formatParams instanceof AvroFormatConfig) {
			AvroFormatConfig avroConfig = (AvroFormatConfig) formatParams;
			logger.info("Set compression for avro to " + avroConfig.avroCompressionMethod);
			if(avroConfig.avroCompressionMethod == AvroFormatConfig.AvroCompressionMethod.SNAPPY) {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", true);
				conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.SnappyCodec");
			} else if (avroConfig.avroCompressionMethod == AvroFormatConfig.AvroCompressionMethod.DEFLATE_1 || 
					avroConfig.avroCompressionMethod == AvroFormatConfig.AvroCompressionMethod.DEFLATE_5 ||
					avroConfig.avroCompressionMethod == AvroFormatConfig.AvroCompressionMethod.DEFLATE_9) {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", true);
				conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.DeflateCodec");
			} else {
				conf.setBoolean("mapreduce.output.fileoutputformat.compress", false);
			}
		}
	}
	
	public static void registerDependencies(AuthCtx authCtx, Dataset dataset, List<SimpleKeyValue> configKeys, List<File> resourceJars) throws IOException, DKUSecurityException {
		FormatParams formatParams = dataset.getFormatParams();
		// getClass on the params means the dataset must have non-null format params here.
		logger.info("Check if format "+formatParams.getClass().getCanonicalName() +" has dependencies");
		if(formatParams instanceof CustomJavaFormatParams) {
			CustomJavaFormatOutputAdapter.registerDependencies(authCtx, dataset, configKeys, resourceJars);
			// Only custom Java formats add this key, which makes lazyInit on the task side call
			// the adapter's loadDependencies; other formats add no keys.
			configKeys.add(new SimpleKeyValue(OUTPUT_DATASET_FORMAT_CLASS, CustomJavaFormatOutputAdapter.class.getCanonicalName()));
		}
	}
	
	private void lazyInit(Configuration hadoopJobConf) throws IOException {
		// The build runs only while outputFormat is null; this method itself is not synchronized.
		if(outputFormat == null) {
			String formatAdapterClass= hadoopJobConf.get(OUTPUT_DATASET_FORMAT_CLASS);
			if(StringUtils.isNotBlank(formatAdapterClass)) {
				try {
					Class<?> formatAdapterClazz = Class.forName(formatAdapterClass);
					// The named class must expose a public static loadDependencies(Configuration);
					// it is invoked with a null receiver.
					Method loadMethod = formatAdapterClazz.getMethod("loadDependencies", Configuration.class);
					loadMethod.invoke(null, hadoopJobConf);
				} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException e) {
					// Every reflective failure becomes an IOException, including exceptions thrown
					// inside loadDependencies, which arrive wrapped as InvocationTargetException.
					throw new IOException("Unknown format class", e);
				} 
			}
			DatasetConfig outputConf = getOutputDatasetConfig(hadoopJobConf);
			FormatParams formatParams = outputConf.dataset.getFormatParams();
			Class<? extends FileOutputFormat<Void, RowWithFactories>> outputFormatClass = getFormatAdapter(formatParams);
			if (outputFormatClass == null) {
				throw new RuntimeException("Unsupported output format : " + outputConf.dataset.formatType);
			}
			logger.info("Using output format adapter : "+outputFormatClass.getName());
			// ConstructorUtils looks for a constructor accepting (DatasetConfig, WarningsContext);
			// an adapter without one fails in the catch below as an IOException.
			Object[] args = {outputConf, warningsContext};
			try {
				outputFormat = outputFormatClass.cast(ConstructorUtils.invokeConstructor(outputFormatClass, args));
			} catch (Exception e) {
				logger.error("Unable to instantiate "+outputFormatClass.getName(), e);
				throw new IOException("Unable to instantiate "+outputFormatClass.getName(), e);
			}
			try {
				// Compression keys are written into the job Configuration after the adapter is
				// built, and a failure here is only logged, so output may be written uncompressed.
				applyCompression(formatParams, hadoopJobConf);
			} catch (Exception e) {
				logger.warn("Unable to apply compression on "+outputFormatClass.getName()+", will write uncompressed", e);
			}
		}
	}
	
	@Override
	public void checkOutputSpecs(JobContext job)
			throws IOException {
		lazyInit(job.getConfiguration());
		// Unlike the other overrides, a failure here is not recorded through DiagnosticsHandler.
		outputFormat.checkOutputSpecs(job);
	}
	
	@Override
	public RecordWriter<Void, RowWithFactories> getRecordWriter(
			final TaskAttemptContext taskAttemptContext) throws IOException,
			InterruptedException {
		try {
			lazyInit(taskAttemptContext.getConfiguration());
			final RecordWriter<Void, RowWithFactories> realRecordWriter = outputFormat.getRecordWriter(taskAttemptContext);
			// The returned writer forwards every call to the adapter's writer, records any failure
			// as a fatal output error, and rethrows the same exception.
			return new RecordWriter<Void, RowWithFactories>() {
				@Override
				public void write(Void key, RowWithFactories mrRow) throws IOException, InterruptedException {
					try {
						realRecordWriter.write(key, mrRow);
					} catch (Exception e) {
						DiagnosticsHandler.saveFatalError(ContextType.OUTPUT, e, taskAttemptContext);
						throw e;
					}
				}
		
				@Override
				public void close(TaskAttemptContext taskAttemptContext)
						throws IOException, InterruptedException {
					try {
						realRecordWriter.close(taskAttemptContext);
					} catch (Exception e) {
						DiagnosticsHandler.saveFatalError(ContextType.OUTPUT, e, taskAttemptContext);
						throw e;
					} finally {
						// Warnings are saved whether close succeeds or throws.
						DiagnosticsHandler.saveWarningsContext(ContextType.OUTPUT, taskAttemptContext, warningsContext);
					}
				}
			};
		} catch (Exception e) {
			// This catch covers failures from lazyInit and from creating the adapter's writer;
			// errors in the wrapper's write and close happen later and are recorded there.
			DiagnosticsHandler.saveFatalError(ContextType.OUTPUT, e, taskAttemptContext);
			throw e;
		}
	}

	@Override
	public synchronized OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException {
		try {
			lazyInit(context.getConfiguration());
			return outputFormat.getOutputCommitter(context);
		} catch (Exception e) {
			DiagnosticsHandler.saveFatalError(ContextType.OUTPUT, e, context);
			throw e;
		}
	}
	
	@Override
	public Path getDefaultWorkFile(TaskAttemptContext context, String extension) throws IOException {
		try {
			lazyInit(context.getConfiguration());
			// The work file path, including how the extension is applied, is decided by the
			// adapter.
			return outputFormat.getDefaultWorkFile(context, extension);
		} catch (Exception e) {
			DiagnosticsHandler.saveFatalError(ContextType.OUTPUT, e, context);
			throw e;
		}
	}
	
}
