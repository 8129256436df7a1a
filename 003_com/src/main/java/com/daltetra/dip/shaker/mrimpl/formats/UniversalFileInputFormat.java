/*
 * Picks a format-specific input format from settings stored in the Hadoop job configuration and
 * runs all reading through it. On the driver side, setInputDatasetConfig stores the dataset
 * configuration as JSON, and registerDependencies adds the adapter class name for custom Java
 * formats. That configuration must be set before getSplits or createRecordReader run, because both
 * call lazyInit. lazyInit loads any declared dependencies, parses the dataset configuration, maps
 * its format params to an adapter class and constructs that adapter reflectively. The record
 * reader it returns forwards each call to the adapter's reader, records any exception as a fatal
 * input error before rethrowing it, and saves the collected warnings on close.
 */
package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.formats.custom.CustomJavaFormatParams;
import com.daltetra.dip.input.formats.LineFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.HiveFileFormatConfig;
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
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Input format delegating to the adapter matching the dataset's format. The
 * adapter is created lazily from the job configuration.
 */
public class UniversalFileInputFormat extends FileInputFormat<Void, RowWithFactories> {

    /**
     * Key holding the JSON-serialized DatasetConfig that is written by setInputDatasetConfig and
     * read by getInputDatasetConfig.
     */
    public final static String INPUT_DATASET_CONFIG = "dku.shaker.input.config";
    /**
     * Optional key naming a class whose public static loadDependencies(Configuration) lazyInit
     * invokes; only registerDependencies sets it, and only for custom Java formats.
     */
    public final static String INPUT_DATASET_FORMAT_CLASS = "dku.shaker.input.format.class";

    private static final DKULogger logger = DKULogger.getLogger(UniversalFileInputFormat.class);

    /**
     * One context per instance, passed to the adapter's constructor and saved through
     * DiagnosticsHandler whenever a returned reader is closed.
     */
    private WarningsContext warningsContext = new WarningsContext();

    /**
     * A null dsConf throws NullPointerException, and any value already stored under the key is
     * overwritten.
     */
    public static void setInputDatasetConfig(Configuration jobConf, DatasetConfig dsConf) {
        Preconditions.checkNotNull(dsConf);
        jobConf.set(INPUT_DATASET_CONFIG, JSON.pretty(dsConf));
    }

    public static DatasetConfig getInputDatasetConfig(Configuration jobConf) {
        ShakerEnvironment.setup();
        String val = jobConf.get(INPUT_DATASET_CONFIG);
        // A missing, empty or whitespace-only value fails here with RuntimeException instead of
        // reaching the JSON parser.
        if (StringUtils.isBlank(val)) {
            throw new RuntimeException("Invalid blank param " + INPUT_DATASET_CONFIG);
        }
        return JSON.parse(val, DatasetConfig.class);
    }

    /**
     * The checks run in order with instanceof, so a type matching several branches gets the first
     * one. Null means unsupported, and lazyInit turns that into a RuntimeException. lazyInit
     * constructs the returned class with (ColumnFactory, RowFactory, DatasetConfig,
     * WarningsContext), so each adapter needs a matching public constructor.
     */
    public static Class<? extends FileInputFormat<Void, RowWithFactories>> getFormatAdapter(FormatParams formatParams) {
        if (formatParams instanceof ParquetFormatConfig) {
            return ParquetInputFormatAdapter.class;
        } else if (formatParams instanceof CSVFormatConfig) {
            return CSVInputFormatAdapter.class;
        } else if (formatParams instanceof HiveFileFormatConfig) {
            return HiveInputFormatAdapter.class;
        } else if (formatParams instanceof AvroFormatConfig) {
            return AvroInputFormatAdapter.class;
        } else if (formatParams instanceof LineFormatExtractor.Config) {
            return LineInputFormatAdapter.class;
        } else if (formatParams instanceof CustomJavaFormatParams) {
            return CustomJavaFormatInputAdapter.class;
        } else {
            return null;
        }
    }

    public static void registerDependencies(AuthCtx authCtx, Dataset dataset, List<SimpleKeyValue> configKeys, List<File> resourceJars)
            throws IOException, DKUSecurityException {
        FormatParams formatParams = dataset.getFormatParams();
        logger.info("Check if format " + formatParams.getClass().getCanonicalName() + " has dependencies");
        // Other formats leave both lists unchanged; this branch lets CustomJavaFormatInputAdapter
        // add its entries and then records its class name.
        if (formatParams instanceof CustomJavaFormatParams) {
            CustomJavaFormatInputAdapter.registerDependencies(authCtx, dataset, configKeys, resourceJars);
            // Store reference to class adapter so it can be loaded
            configKeys.add(new SimpleKeyValue(INPUT_DATASET_FORMAT_CLASS, CustomJavaFormatInputAdapter.class.getCanonicalName()));
        }
    }

    /**
     * Stays null until the first lazyInit succeeds and is never replaced after that, so later
     * configuration changes do not affect this instance.
     */
    private FileInputFormat<Void, RowWithFactories> inputFormat;
    /**
     * Created per instance and handed both to the adapter and, through it, to every
     * RowWithFactories.
     */
    private RowFactory rowFactory = new StreamRowFactory();
    private ColumnFactory columnFactory = new StreamColumnFactory();

    private void lazyInit(Configuration hadoopJobConf) throws IOException {
        if (inputFormat == null) {
            String formatAdapterClass = hadoopJobConf.get(INPUT_DATASET_FORMAT_CLASS);
            // A blank or absent class name skips dependency loading; only the custom Java path
            // sets it.
            if (StringUtils.isNotBlank(formatAdapterClass)) {
                try {
                    // Every reflection failure ends up as IOException "Unknown format class". That
                    // includes a missing class or method and, through InvocationTargetException,
                    // any exception thrown inside loadDependencies itself.
                    Class<?> formatAdapterClazz = Class.forName(formatAdapterClass);
                    Method loadMethod = formatAdapterClazz.getMethod("loadDependencies", Configuration.class);
                    // Dependencies are loaded before the dataset config is parsed and the adapter
                    // is built, so both steps run with them in place.
                    loadMethod.invoke(null, hadoopJobConf); // null, no instance
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IOException("Unknown format class", e);
                }
            }

            logger.info("init: loading " + INPUT_DATASET_CONFIG);
            // Throws RuntimeException when the key is blank, which is the case if
            // setInputDatasetConfig was never called for this job.
            DatasetConfig inputConf = UniversalFileInputFormat.getInputDatasetConfig(hadoopJobConf);
            logger.info("init: dataset = " + inputConf.dataset.projectKey + "." + inputConf.dataset.name);

            FormatParams formatParams = inputConf.dataset.getFormatParams();
            Class<? extends FileInputFormat<Void, RowWithFactories>> inputFormatClass = getFormatAdapter(formatParams);
            if (inputFormatClass == null) {
                throw new RuntimeException("Unsupported input format : " + inputConf.dataset.formatType);
            }
            logger.info("Using input format adapter : " + inputFormatClass.getName());

            // The order must match the adapter constructors, for example
            // ParquetInputFormatAdapter(ColumnFactory, RowFactory, DatasetConfig,
            // WarningsContext).
            Object[] args = {columnFactory, rowFactory, inputConf, warningsContext};
            try {
                // Any failure, including having no compatible constructor or an exception inside
                // the constructor, becomes a RuntimeException. inputFormat then stays null, so the
                // next call runs all of lazyInit again.
                inputFormat = inputFormatClass.cast(ConstructorUtils.invokeConstructor(inputFormatClass, args));
            } catch (Exception e) {
                throw new RuntimeException("Unable to instantiate input format adapter for : " + inputConf.dataset.formatType, e);
            }
        }
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        // Runs on the job side, so the delegate is built from the job's configuration before
        // splits are computed.
        lazyInit(job.getConfiguration());
        return inputFormat.getSplits(job);
    }

    @Override
    public RecordReader<Void, RowWithFactories> createRecordReader(InputSplit inputSplit, final TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // This outer try covers lazyInit and the creation of the delegate reader, so setup
        // failures are recorded as fatal input errors too.
        try {
            lazyInit(taskAttemptContext.getConfiguration());
            final RecordReader<Void, RowWithFactories> realRecordReader = inputFormat.createRecordReader(inputSplit, taskAttemptContext);
            // The anonymous reader uses the taskAttemptContext passed to createRecordReader, not
            // the one passed to initialize, for every diagnostics call.
            return new RecordReader<Void, RowWithFactories>() {
                @Override
                public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
                    try {
                        realRecordReader.initialize(inputSplit, taskAttemptContext);
                    } catch (Exception e) {
                        DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
                        // The caught exception is rethrown unchanged; because the try block only
                        // throws IOException, InterruptedException or unchecked exceptions, Java
                        // lets "throw e" keep the declared throws clause.
                        throw e;
                    }
                }

                @Override
                public boolean nextKeyValue() throws IOException, InterruptedException {
                    try {
                        return realRecordReader.nextKeyValue();                    
                    } catch (Exception e) {
                        DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
                        throw e;
                    }
                }

                @Override
                public Void getCurrentKey() throws IOException, InterruptedException {
                    try {
                        return realRecordReader.getCurrentKey();                    
                    } catch (Exception e) {
                        DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
                        throw e;
                    }
                }

                @Override
                public RowWithFactories getCurrentValue() throws IOException, InterruptedException {
                    try {
                        return realRecordReader.getCurrentValue();                    
                    } catch (Exception e) {
                        DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
                        throw e;
                    }
                }

                @Override
                public float getProgress() throws IOException, InterruptedException {
                    try {
                        return realRecordReader.getProgress();                    
                    } catch (Exception e) {
                        DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
                        throw e;
                    }
                }

                @Override
                public void close() throws IOException {
                    try {
                        realRecordReader.close();
                    } catch (Exception e) {
                        DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
                        throw e;
                    } finally {
                        // Runs after any fatal error has been recorded, so warnings are saved
                        // whether close succeeds or fails.
                        DiagnosticsHandler.saveWarningsContext(ContextType.INPUT, taskAttemptContext, warningsContext);
                    }
                }
            };
        } catch (Exception e) {
            // Errors from lazyInit land here too, for example the RuntimeException for an
            // unsupported format, and are rethrown after being recorded.
            DiagnosticsHandler.saveFatalError(ContextType.INPUT, e, taskAttemptContext);
            throw e;
        }
    }

}
