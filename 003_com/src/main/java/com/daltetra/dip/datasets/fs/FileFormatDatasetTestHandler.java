/*
 * Tests a file-based dataset's connection and data format, and checks its schema. Each public
 * entry point asks the subclass for a sample split through testConnection and returns early when
 * there is no split, the connection failed or the streams are empty. Otherwise it reads sample
 * records with a format extractor into a MemTable and builds a schema detection result from them.
 * testFormat checks the configured format, detectFormats ranks every detected candidate and keeps
 * the first, detectOneFormat checks a single candidate, and checkConsistencyOnAllFiles repeats the
 * configured check on every file. The sampling and schema steps share one stream split, so it is
 * reset between reads.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.SchemaDetection.Mode;
import com.daltetra.dip.datasets.SchemaDetection.SchemaDetectionResult;
import com.daltetra.dip.datasets.SchemaDetection.WarningLevel;
import com.daltetra.dip.datasets.StreamDatasetUtils;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler.DetectedFormat;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler.FSLikeDatasetTestResult;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.custom.CustomFormatSchemaProvider;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FixedSchemaExtractor;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.formats.InputFormatsDetector;
import com.daltetra.dip.input.formats.InputFormatsDetector.FormatWithMetadata;
import com.daltetra.dip.input.formats.SchemaTweakingExtractor;
import com.daltetra.dip.input.formats.SplitBasedFixedSchemaDetector;
import com.daltetra.dip.input.row.RowsInputSplitWithSchema;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Class in charge of test, setup and build datasets that represent data
 * formatted in a file in a filesystem. The data in this file may be formatted
 * in various ways (CSV, binary, ...) and is abstracted by a format.
 * 
 * For example, an Amazon S3 dataset containing CSV files, a local filesystem
 * dataset with an excel file, etc.
 */
public abstract class FileFormatDatasetTestHandler implements DatasetTestHandler  {
		
	/**
	 * Dataset under test. detectFormats overwrites its format type for each candidate and restores
	 * it in a finally block, so the value is back to the original once each candidate is done.
	 */
	protected final Dataset dataset;
	private static DKULogger logger = DKULogger.getLogger("dku.datasets");
	
	public FileFormatDatasetTestHandler(Dataset dataset) {
		this.dataset = dataset;
	}
	
	/* ******************* abstract methods ******************* */
	
	
	/** Return a samples split to detect the format */
	protected abstract StreamsInputSplit getSampleSplitForShapeFile() throws Exception;

	/** Return a samples split to detect the format */
	public abstract InputSplit testConnection(FSLikeDatasetTestResult ret) throws Exception;
    /** Suggest a name for the dataset for test purpose */
    protected abstract String suggestName() throws Exception;

	/**
	 * Tests the configured format without running detection. forConsistencyCheck selects
	 * CONSISTENCY_CHECK mode in getSchemaResult, and inferStorageTypesFromMeanings goes to
	 * gatherSampleRecords and also becomes getSchemaResult's inferStorageTypesFromData flag.
	 */
	public FSLikeDatasetTestResult testFormat(AuthCtx authCtx, boolean forConsistencyCheck, boolean inferStorageTypesFromMeanings) throws Exception {
        FSLikeDatasetTestResult ret = new FSLikeDatasetTestResult();
        ret.suggestedName = suggestName();
        
        // testConnection fills the connection fields of ret. A null split means there is nothing
        // to sample, so the result is reported as empty and has no format.
        InputSplit rawSampleSplit = testConnection(ret);        
        if(rawSampleSplit == null) {
        	ret.empty = true;
        	return ret;
        }
                
        if (rawSampleSplit instanceof StreamsInputSplit) {
            StreamsInputSplit sampleSplit = (StreamsInputSplit) rawSampleSplit;
                        
            // An empty stream only sets the flag here; the early exit below handles both an empty
            // stream and a failed connection.
            if (StreamDatasetUtils.isStreamEmpty(sampleSplit)) {
                ret.empty = true;
            }
    
            if (!ret.connectionOK || ret.empty) { // early exit
                return ret;
            }
            
            assert (sampleSplit != null);         
            
            // Only a PathSplit exposes a single file, so any other stream split leaves the
            // detection path and size unset.
            if (sampleSplit instanceof AbstractFSDatasetHandler.PathSplit) {
            	ret.fileForDetectionPath = ((AbstractFSDatasetHandler.PathSplit)sampleSplit).p.path();
            	ret.fileForDetectionSize = ((AbstractFSDatasetHandler.PathSplit)sampleSplit).p.getSize();
            }
        
            assert (sampleSplit instanceof FSDatasetUtils.PathsBasedSplit);
            FSDatasetUtils.PathsBasedSplit pSampleSplit = (FSDatasetUtils.PathsBasedSplit) sampleSplit;
            
            logger.info("Testing configured format");
            ret.format = new DetectedFormat();
            ret.format.params = dataset.getFormatParams();
            ret.format.type = dataset.getFormatType();
            // checkFormatParams writes ok and errorMessage only on failure, and skips the check
            // entirely when the dataset has no format type.
            checkFormatParams(authCtx, dataset, ret.format);
            if (ret.format.ok) {
                // For shapefiles the sampling and schema steps read the split supplied by
                // getSampleSplitForShapeFile, while pSampleSplit still points at the original
                // split used for metadata recomputation.
                if ("shapefile".equals(ret.format.type)) {
                    sampleSplit = this.getSampleSplitForShapeFile();
                }
                ret.format.ok = true;
    	        	try {
    	        	    MemTable mt = gatherSampleRecords(authCtx, sampleSplit, dataset.getFormatType(), dataset.getFormatParams(), ret.format, SAMPLE_ROWS, inferStorageTypesFromMeanings);
    	        	    // Rewinds the split after sampling so that recomputeMetadata and
    	        	    // getSchemaResult read it from the start.
    	        	    sampleSplit.reset();
                        // After sampling, update the metadata
                        Map<String,String> recomputed = InputFormatsDetector.recomputeMetadata(authCtx, dataset.getFormatType(), dataset, pSampleSplit);
                        // A null from recomputeMetadata leaves the format's metadata as it was.
                        if (recomputed != null) {
                            ret.format.metadata = recomputed;
                        }
        	        	ret.format.schemaDetection = getSchemaResult(authCtx, dataset.getFormatType(), dataset.getFormatParams(), mt, sampleSplit, forConsistencyCheck, inferStorageTypesFromMeanings);
        	        	setInferableStatus(dataset.getFormatType(), ret.format.schemaDetection);
    			} catch (Exception e) {
                    logger.warn("Failed to gather records with configured format", e);
    			    ret.format.ok = false;
    			    ret.format.errorMessage = ExceptionUtils.getMessageWithCauses(e);
    			}
        	}        	
        } else if (rawSampleSplit instanceof RowsInputSplitWithSchema) { 
            logger.info("Testing configured format (row-mode)");
            RowsInputSplitWithSchema sampleSplit = (RowsInputSplitWithSchema) rawSampleSplit;
            ret.format = new DetectedFormat();
            ret.format.params = dataset.getFormatParams();
            ret.format.type = dataset.getFormatType();
            checkFormatParams(authCtx, dataset, ret.format);
            if (ret.format.ok) {
                try {
                        MemTable mt = new MemTable();
                        // The MemTable is passed as the output and as both following sinks. The
                        // extraction limit is built from 100L.
                        sampleSplit.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(100L), null, null);
                        inferer.processFullAuto(null, mt);        	
                        ret.format.table = new SerializedMemTableSimple();
                        // Only the first SAMPLE_ROWS (20) rows are serialized for the preview,
                        // even though type inference saw the whole sample.
                        ret.format.table.fromMemTable(mt, 0, SAMPLE_ROWS);
                        // For a row split, getSchemaResult compares against the split's own schema
                        // rather than the sampled table.
                        ret.format.schemaDetection = getSchemaResult(authCtx, dataset.getFormatType(), dataset.getFormatParams(), mt, sampleSplit, forConsistencyCheck, inferStorageTypesFromMeanings);
                        setInferableStatus(dataset.getFormatType(),  ret.format.schemaDetection);
                } catch (Exception e) {
                    logger.warn("Failed to gather records with configured format", e);
                    ret.format.ok = false;
                    ret.format.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                }
            }
        } else {
            // An Error is not caught by catch (Exception) blocks, so an unknown split type
            // propagates past ordinary exception handling.
            throw new Error("Unknown sample split type " + rawSampleSplit);
        }
        return ret;
    }		
	
	/**
	 * Try to detect candidate formats on this dataset. Return only the best
	 * one to the user.
	 */
	public FSLikeDatasetTestResult detectFormats(AuthCtx authCtx) throws Exception  {
	    // Detection needs raw streams, so unlike testFormat this method rejects row-mode splits
	    // and accepts only a StreamsInputSplit.
	    FSLikeDatasetTestResult ret = new FSLikeDatasetTestResult();
        ret.suggestedName = suggestName();
		// A Delta format type is cleared before detection and, unlike the per-candidate type set
		// below, is not restored afterwards.
		if (DeltaFormat.META.getType().equals(dataset.getFormatType())) {
		    dataset.setFormatType(null);	 // Delta Lake has been auto detected, ditch it for now
		}
		
		InputSplit rawSampleSplit = testConnection(ret);
		if(rawSampleSplit == null) {
			ret.empty = true;
			return ret;
		}
        if (!(rawSampleSplit instanceof StreamsInputSplit)) {
            throw new IllegalArgumentException("Can't detect formats, not a streams input split");
        }
		StreamsInputSplit sampleSplit = (StreamsInputSplit)rawSampleSplit;
		
        if (StreamDatasetUtils.isStreamEmpty(sampleSplit)) {
            ret.empty = true;
        }

        if (!ret.connectionOK || ret.empty) { // early exit
            return ret;
        }
        
        if (sampleSplit instanceof AbstractFSDatasetHandler.PathSplit) {
            ret.fileForDetectionPath = ((AbstractFSDatasetHandler.PathSplit)sampleSplit).p.path();
            ret.fileForDetectionSize = ((AbstractFSDatasetHandler.PathSplit)sampleSplit).p.getSize();
        }

        if (ret.fileForDetectionPath != null) {
            // Matches files such as "/_delta_log/00000000000000000000.json", or a path starting
            // with "/_delta_log/0" that contains "checkpoint.parquet". In that case detection
            // stops and a delta format is returned with ok false and a message telling the user
            // how to finish configuring it.
            if (ret.fileForDetectionPath.startsWith("/_delta_log/0")&&(ret.fileForDetectionPath.endsWith(".json") || ret.fileForDetectionPath.contains("checkpoint.parquet"))) {
                logger.info("Sample split looks like a delta log, using Delta format");
                ret.fileForDetectionPath = null; // file is useless now
                DetectedFormat df = new DetectedFormat();
                df.type = "delta";
                df.params = new DeltaFormat.Config();
                df.ok = false;
                df.errorMessage = "This dataset seems to be a Delta Lake dataset. Please click on \"Format Settings\" then on \"Update Preview\" to finish configuring the Delta Lake format";
                ret.format = df;
                return ret;
            }
        }

        assert (sampleSplit != null);                
        logger.debug(sampleSplit);
        // The cast below requires a PathsBasedSplit, because InputFormatsDetector takes that type.
        assert (sampleSplit instanceof FSDatasetUtils.PathsBasedSplit);
        FSDatasetUtils.PathsBasedSplit pSampleSplit = (FSDatasetUtils.PathsBasedSplit) sampleSplit;
                
		logger.info("Detecting candidate formats");
        try {
    		// Find candidate formats
    		List<DetectedFormat> candidates = new ArrayList<>();
    		for (FormatWithMetadata format: InputFormatsDetector.detectFormat(dataset, pSampleSplit)) {
    			logger.info("Verifying candidate " + format.type);
    	    	DetectedFormat df = new DetectedFormat();
    	    	df.type = format.type;
    	    	df.params = format.params;
    	    	df.metadata = format.metadata;
    	    	
    	    	// A candidate whose extractor cannot be built is still kept, marked not OK with a
    	    	// message, and is not sampled; the sort later places it after every OK candidate.
    	    	try {
    	    	    // Check that an extractor can be built for the format
                    FormatFactory.buildExtractor(df.type, df.params, authCtx, dataset.getProjectKey());
        	    	df.ok = true;
    	    	} catch (Exception e) {
    	    	    logger.info("It's not ready yet ("+e.getClass()+": "+e.getMessage()+")", e);
        	    	df.ok = false;
        	    	df.errorMessage = "You need to finish configuring this format (" + ExceptionUtils.getMessageWithCauses(e) + ")";
        	    	candidates.add(df);
    	    	    continue;
    	    	}
    	    	
    	    	String originalFormatType = dataset.getFormatType();
    	    	try {
        	    	// The dataset's format type is switched to the candidate while sampling, and
        	    	// the finally block restores it even when sampling throws.
        	    	sampleSplit.reset();  // Allow this streaming input split to be re-used
        	    	dataset.setFormatType(format.type);
        	    	
        	    	MemTable mt = gatherSampleRecords(authCtx, sampleSplit, format.type, format.params, df, SAMPLE_ROWS, false);
        	    	// Scales the detector's score by the share of good records, with one added to
        	    	// the denominator so that zero records read gives zero rather than a division
        	    	// by zero. For example, with nbOK 20 and nbNOK 0 the score is multiplied by 20
        	    	// and divided by 21.
        	    	df.detectionScore = (format.detectionScore * df.nbOK) / (df.nbOK + df.nbNOK + 1);
        	    	 
        	    	// Now detect if it makes sense to keep the detected schema or not
        	    	df.schemaDetection = getSchemaResult(authCtx, format.type, format.params, mt, sampleSplit, false, false);
                    setInferableStatus(format.type, df.schemaDetection);
        	    	candidates.add(df);   
    	    	} catch (Exception e) {
    	    		logger.info("Could not test format " + JSON.prettyLog(format.params), e);
    	    	} finally {
    	    		dataset.setFormatType(originalFormatType);
    	    	}
    		}

    		// Sort candidates
    		Collections.sort(candidates, new Comparator<DetectedFormat>() {
                // Orders OK candidates before not-OK ones, then by descending detectionScore.
                // Collections.sort is stable, so candidates that tie keep the detector's order.
                @Override
                public int compare(DetectedFormat o1, DetectedFormat o2) {
                    if (o1.ok && !o2.ok) return -1;
                    if (!o1.ok && o2.ok) return 1;
                    
                    double diff = o2.detectionScore-o1.detectionScore;
                    if (diff > 0) return 1;
                    else if (diff < 0) return -1;
                    else return 0;
                }
    		});
    		
    		// Add best candidate
    		if (!candidates.isEmpty()) {
    	        ret.format = candidates.get(0);
    		}
        } catch (Exception e) {
            logger.info("Connection test failed", e);
            ret.connectionOK = false;
            ret.connectionError = new SerializedError(e, false);
        }
	    
	    return ret;
	}

	/**
	 * Like detectFormats, but asks the detector for a single candidate limited to limitToFormat,
	 * and reports failures on that candidate instead of dropping it. Row-mode splits fall back to
	 * testing the configured format, as testFormat does, with consistency check and storage-type
	 * inference turned off.
	 */
	public FSLikeDatasetTestResult detectOneFormat(AuthCtx authCtx, String limitToFormat) throws Exception  {
	    FSLikeDatasetTestResult ret = new FSLikeDatasetTestResult();
        ret.suggestedName = suggestName();
        
        InputSplit rawSampleSplit = testConnection(ret);
        if(rawSampleSplit == null) {
            ret.empty = true;
            return ret;
        }
        
        if (rawSampleSplit instanceof StreamsInputSplit) {
            StreamsInputSplit sampleSplit = (StreamsInputSplit) rawSampleSplit;
                        
            if (StreamDatasetUtils.isStreamEmpty(sampleSplit)) {
                ret.empty = true;
            }
    
            if (!ret.connectionOK || ret.empty) { // early exit
                return ret;
            }
            
            if (sampleSplit instanceof AbstractFSDatasetHandler.PathSplit) {
                ret.fileForDetectionPath = ((AbstractFSDatasetHandler.PathSplit)sampleSplit).p.path();
                ret.fileForDetectionSize = ((AbstractFSDatasetHandler.PathSplit)sampleSplit).p.getSize();
            }

            
            assert (sampleSplit != null);                
            assert (sampleSplit instanceof FSDatasetUtils.PathsBasedSplit);
            FSDatasetUtils.PathsBasedSplit pSampleSplit = (FSDatasetUtils.PathsBasedSplit) sampleSplit;
            
            // Find candidate format
            FormatWithMetadata format = InputFormatsDetector.detectOneFormat(dataset, pSampleSplit, limitToFormat);
            logger.info("GOT CANDIDATE " + JSON.log(format));
            try {
                logger.info("Verifying candidate " + format.type);
                ret.format = new DetectedFormat();
                ret.format.type = format.type;
                ret.format.params = format.params;
                ret.format.metadata = format.metadata;
                
                try {
                    // Check that an extractor can be built for the format
                    FormatFactory.buildExtractor(ret.format.type, ret.format.params, authCtx, dataset.getProjectKey());
                    ret.format.ok = true;
                } catch (Exception e) {
                    logger.info("It's not ready yet ("+e.getClass()+": "+e.getMessage()+")", e);
                    ret.format.ok = false;
                    ret.format.errorMessage = "Invalid format: " + ExceptionUtils.getMessageWithCauses(e);
                    // Returns without sampling, so the result carries the error message but no
                    // preview table.
                    return ret;
                }
                if ("shapefile".equals(format.type)) {
                    // This cast requires the handler to be a FilesystemDatasetTestHandler.
                    // Otherwise the ClassCastException reaches the outer catch and is reported as
                    // a connection failure.
                    sampleSplit = ((FilesystemDatasetTestHandler) this).getMultiFileSampleSplit();
                }
                try {
                    logger.info("Sample split is " + sampleSplit);
                    sampleSplit.reset();  // Allow this streaming input split to be re-used
                    MemTable mt = gatherSampleRecords(authCtx, sampleSplit, format.type, format.params, ret.format, SAMPLE_ROWS, false);
                    ret.format.detectionScore = (format.detectionScore * ret.format.nbOK) / (ret.format.nbOK + ret.format.nbNOK + 1);
                    
                    // Now detect if it makes sense to keep the detected schema or not
                    ret.format.schemaDetection = getSchemaResult(authCtx, format.type, format.params, mt, sampleSplit, false, false);
                    setInferableStatus(format.type, ret.format.schemaDetection);
                } catch (Exception e) {
                    // A read failure keeps the candidate in ret.format with ok false, so the
                    // caller still sees which format was tried.
                    ret.format.ok = false;
                    ret.format.errorMessage = "Could not read file using format: " + ExceptionUtils.getMessageWithCauses(e);
                    logger.info("Could not test format " + JSON.prettyLog(format.params), e);
                }
            } catch (Exception e) {
                // Covers failures outside the sampling block, such as a candidate with no usable
                // fields.
                logger.info("Connection test failed", e);
                ret.connectionOK = false;
                ret.connectionError = new SerializedError(e, false);
            }
        } else if (rawSampleSplit instanceof RowsInputSplitWithSchema) { 
            logger.info("Testing configured format (row-mode)");
            RowsInputSplitWithSchema sampleSplit = (RowsInputSplitWithSchema) rawSampleSplit;
            ret.format = new DetectedFormat();
            ret.format.params = dataset.getFormatParams();
            ret.format.type = dataset.getFormatType();
            checkFormatParams(authCtx, dataset, ret.format);
            if (ret.format.ok) {
                try {
                        MemTable mt = new MemTable();
                        sampleSplit.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(100L), null, null);
                        inferer.processFullAuto(null, mt);              
                        ret.format.table = new SerializedMemTableSimple();
                        ret.format.table.fromMemTable(mt, 0, SAMPLE_ROWS);
                        ret.format.schemaDetection = getSchemaResult(authCtx, dataset.getFormatType(), dataset.getFormatParams(), mt, sampleSplit, false, false);
                        setInferableStatus(dataset.getFormatType(), ret.format.schemaDetection);
                } catch (Exception e) {
                    logger.warn("Failed to gather records with configured format", e);
                    ret.format.ok = false;
                    ret.format.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                }
            }
        } else {
            throw new Error("Unknown sample split type " + rawSampleSplit);
        }
        return ret;
    }
	

    /* ******************** schema consistency API ************************* */
    
    public static class SingleFileSchemaConsistencyResult {
    	/**
    	 * One entry per enumerated file; its size and modification time are copied from the
    	 * FSPath, and its messages collect warnings or a fatal error for that file.
    	 */
    	public String filePath;
    	public long size;
    	public long lastModified;
    	public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }
    
    public static class AllFilesSchemaConsistencyResult {
    	/**
    	 * Files appear in enumeration order, including those whose check failed.
    	 */
    	public List<SingleFileSchemaConsistencyResult> files = new ArrayList<SingleFileSchemaConsistencyResult>(); 
    }
    
    public AllFilesSchemaConsistencyResult checkConsistencyOnAllFiles(AuthCtx authCtx) throws Exception {
    	// Builds a full dataset handler, closed by try-with-resources, and runs the configured
    	// format on each file separately. Shapefiles are rejected up front, and the handler must
    	// be an AbstractFSDatasetHandler for the cast below.
    	AllFilesSchemaConsistencyResult ret = new AllFilesSchemaConsistencyResult();
    	if ("shapefile".equals(dataset.getFormatType())) {
    		throw new IllegalArgumentException("Cannot check sconsistency on all files for shapefiles");
    	}
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
    		AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler)dh;
        	for (FSPath fsPath: fsdh.enumerateFilesystem()) {
        		logger.info("Checking schema consistency on file " + fsPath.path());
        	    StreamsInputSplit sis = fsdh.getSplitForFile(null, fsPath);

                logger.info("Testing configured format");
                DetectedFormat df = new DetectedFormat();
                df.params = dataset.getFormatParams();
                df.type = dataset.getFormatType();

                SingleFileSchemaConsistencyResult sfr = new SingleFileSchemaConsistencyResult();
				sfr.filePath  = fsPath.path();
				sfr.lastModified = fsPath.getLastModified();
				sfr.size = fsPath.getSize();
				
				// The entry is added before sampling, so a file whose check throws still appears
				// in the result, carrying a fatal message.
				ret.files.add(sfr);
				
        		try {
	    	        MemTable mt = gatherSampleRecords(authCtx, sis, dataset.getFormatType(), dataset.getFormatParams(), df, SAMPLE_ROWS, false);
	    	        // Passing true selects CONSISTENCY_CHECK mode. Only WARN and FATAL levels
	    	        // produce messages, one warning per text reason, all under the schema-to-data
	    	        // mismatch code.
	    	        SchemaDetectionResult sdr = getSchemaResult(authCtx, dataset.getFormatType(), dataset.getFormatParams(), mt, sis, true, false);
	    	        if (sdr.warningLevel == WarningLevel.WARN || sdr.warningLevel == WarningLevel.FATAL) {
	    	        	for (String textReason : sdr.textReasons) {
	    	        		sfr.messages.withWarning(DatasetCodes.ERR_DATASET_SCHEMA_TO_DATA_MISMATCH, textReason);
	    	        	}
	    	        }
    			} catch (Exception e) {
                    logger.warn("Failed to scheck schema consistency on " + fsPath.path(), e);
    			    sfr.messages.withFatal(DatasetCodes.ERR_DATASET_SCHEMA_CONSISTENCY_CHECK_FAILED, "Verification failed: " + ExceptionUtils.getMessageWithCauses(e));
    			}
        	}        	
        }
        return ret;
    }
    
	/* ******************** Various steps of the test ********************* */

	protected boolean checkDatasetParams(AuthCtx authCtx, Dataset si, FSLikeDatasetTestResult ret) {
		// Returns false and stores the error in connectionError, but leaves connectionOK
		// untouched; the caller decides what a false result means.
		try {
			DatasetInspector.checkDatasetParams(authCtx, si);
		} catch (Exception e) {
            logger.info("Config NOK", e);
			ret.connectionError = new SerializedError(e, false);
			return false;
		}
		return true;
	}
	
	protected boolean checkFormatParams(AuthCtx authCtx, Dataset si, DetectedFormat df) {
		// With no format type configured there is nothing to validate, so the check passes.
		if(si.getFormatType() != null) {
			try {
				DatasetInspector.checkDatasetFormat(authCtx, si);
			} catch (Exception e) {
	            logger.info("Config test failed", e);
				df.ok = false;
				df.errorMessage = ExceptionUtils.getMessageWithCauses(e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Number of rows serialized into preview tables; it is also what the callers in this class
	 * pass as nbOKRecords.
	 */
	static final int SAMPLE_ROWS = 20;
	/**
	 * Builds an extractor for the format, applies the dataset schema when the extractor accepts
	 * one, and picks a detection mode. It then uses the first matching source of detected schema:
	 * the row split's schema, a fixed-schema extractor, a split-based detector, a custom schema
	 * provider, or else the sampled table.
	 */
	@SuppressWarnings("rawtypes")
	protected  SchemaDetectionResult getSchemaResult(AuthCtx authCtx, String formatType, FormatParams formatParams, MemTable sampleMT, InputSplit sampleSplit, boolean consistencyCheck, boolean inferStorageTypesFromData) throws Exception {
		FormatExtractor extractor = FormatFactory.buildExtractor(formatType, formatParams, authCtx, dataset.getProjectKey());
		if (dataset.getSchema() != null && extractor.canSetSchemaForExtractor()) {
			extractor.setSchema(dataset.getSchema(), true);
		}
		
		Mode detectionMode = null;
		// Mode choice: consistency check gives CONSISTENCY_CHECK. A user-modified schema or a
		// managed dataset gives DETECTION_ONLY_TYPES when inferring storage types, otherwise
		// DETECTION_PREFER_USER_AND_WARN. Anything else gives DETECTION_PREFER_DATA; for example,
		// an unmanaged dataset with no schema prefers the data.
		if (consistencyCheck) {
		    detectionMode = Mode.CONSISTENCY_CHECK;	
		} else {
		    boolean currentSchemaIsImportant = (dataset.getSchema() != null && dataset.getSchema().userModified) || dataset.isManaged();
		    detectionMode = currentSchemaIsImportant ? (inferStorageTypesFromData ? Mode.DETECTION_ONLY_TYPES : Mode.DETECTION_PREFER_USER_AND_WARN) : Mode.DETECTION_PREFER_DATA;		    
		}
		// A row split is compared against the raw dataset schema, without the
		// SchemaTweakingExtractor pre-treatment applied further down.
		if (sampleSplit instanceof RowsInputSplitWithSchema) {
	        return SchemaDetection.handleDetectionResult(FormatFactory.getMeta(formatType).getSchemaHandlingType(), dataset.getSchema(), detectionMode, 
	                                                     ((RowsInputSplitWithSchema) sampleSplit).getSchema(), dataset);		    
		}
		if (extractor instanceof FixedSchemaExtractor) {
			StreamsInputSplit sSampleSplit = (StreamsInputSplit)(sampleSplit);
			// Reset before reading so detection starts at the first stream. The head stream is
			// capped by 100000L, then closed, and the split is reset again in finally so callers
			// can reread it.
			sSampleSplit.reset();
			InputStream is = sSampleSplit.nextStream().decompressedHeadStream(100000L);
            try {
                return SchemaDetection.handleDetectionResult(FormatFactory.getMeta(formatType).getSchemaHandlingType(), dataset.getSchema(), detectionMode, 
                									 ((FixedSchemaExtractor)extractor).detectSchema(is), dataset);
            } finally {
                is.close();            	
                sSampleSplit.reset();
            }				
		} 
		if (extractor instanceof SplitBasedFixedSchemaDetector) {
			StreamsInputSplit sSampleSplit = (StreamsInputSplit)(sampleSplit);
			// Split-based detectors may consume any number of streams, so the split is reset both
			// before and after detection.
			sSampleSplit.reset();
			try {
	            return SchemaDetection.handleDetectionResult(FormatFactory.getMeta(formatType).getSchemaHandlingType(), dataset.getSchema(), detectionMode, 
	            		((SplitBasedFixedSchemaDetector)extractor).detectSchema(sSampleSplit), dataset);
            } finally {
                sSampleSplit.reset();            	
            }
        }
        
		if (extractor instanceof CustomFormatSchemaProvider) {
			StreamsInputSplit sSampleSplit = (StreamsInputSplit)(sampleSplit);
			sSampleSplit.reset();
			try {
	            return SchemaDetection.handleDetectionResult(FormatFactory.getMeta(formatType).getSchemaHandlingType(), dataset.getSchema(), detectionMode, 
	            		((CustomFormatSchemaProvider)extractor).detectSchema(sSampleSplit), dataset);
            } finally {
                sSampleSplit.reset();            	
            }
        }

		Schema existingSchemaForComparison = dataset.getSchema();
        // The pre-treated copy is used only for a user-modified schema; otherwise the dataset
        // schema is compared as is.
        if (extractor instanceof SchemaTweakingExtractor && (dataset.getSchema() != null && dataset.getSchema().userModified)) {
        	existingSchemaForComparison = ((SchemaTweakingExtractor)extractor).preTreatBeforeSchemaComparison(dataset.getSchema());
        }
		if (inferStorageTypesFromData) {
			// The detected schema is built from the sampled table with storage types inferred, and
			// both the detected and the new schema are marked userModified.
			Schema detectedSchema = SchemaDetection.buildDetectedSchemaWithStorageTypesInference(sampleMT);
	        SchemaDetectionResult result = SchemaDetection.handleDetectionResult(FormatFactory.getMeta(formatType).getSchemaHandlingType(), 
                    existingSchemaForComparison, detectionMode, detectedSchema, dataset);
	        result.detectedSchema.userModified = true;
	        result.newSchema.userModified = true;
            return result;
		}
        // Default path: the sampled MemTable itself serves as the detected data.
        return SchemaDetection.handleDetectionResult(FormatFactory.getMeta(formatType).getSchemaHandlingType(), existingSchemaForComparison, detectionMode, sampleMT, dataset);
	}
	
    /**
     * Runs the extractor over the split into a MemTable and records on df the good-record count,
     * the warning count, the percentage and a preview table. The schema is pushed when the
     * extractor accepts it or when isSchemaInRealDataset returns true.
     */
    protected MemTable gatherSampleRecords(AuthCtx authCtx, StreamsInputSplit split, String formatType, FormatParams formatParams, DetectedFormat df, int nbOKRecords, boolean performMeaningInference) throws Exception {
        FormatExtractor extractor = FormatFactory.buildExtractor(formatType, formatParams, authCtx, dataset.getProjectKey());
        if (dataset.getSchema() != null && (extractor.canSetSchemaForExtractor() || isSchemaInRealDataset())) {
        	extractor.setSchema(dataset.getSchema(), false);
        }        
		MemTable mt = new MemTable();        
        ExtractionLimit limit = new ExtractionLimit(1000L, 10000000L);
        extractor.setLimit(limit);
        // Every warning raised during extraction counts as a bad record; the total becomes nbNOK
        // below.
        WarningsContext wc = new WarningsContext();
        extractor.setWarningsContext(wc);
        logger.info("Start gathering samples for streams split and format " + formatType);
        extractor.run(split, new MemTableAppendingOutput(mt), mt, mt);
        logger.info("Done gathering samples for streams split and format " + formatType + " nbCols=" + mt.columns.size() + " nbOK=" + mt.nrows() + " nbNOK= " + wc.getTotalCount());
        mt.compact();
        df.nbOK = mt.nrows();
        df.nbNOK = wc.getTotalCount();
        // With 18 good rows and 2 warnings, the percentage is floor(100*18/20) = 90. When both
        // counts are zero the percentage is 0, which avoids dividing by zero.
        if (df.nbOK + df.nbNOK == 0) {
        	df.percentage = 0;
        } else {
        	df.percentage = (int)Math.floor(100.0 * df.nbOK / (df.nbOK + df.nbNOK));
        }
    	
        // Column types are inferred on the whole sample, but only the first nbOKRecords rows are
        // serialized.
        inferer.processFullAuto(null, mt);        	
        df.table = new SerializedMemTableSimple();
        //only serialize the first rows for display
        df.table.fromMemTable(mt, 0, nbOKRecords);
        return mt;
    }
    
    protected void setInferableStatus(String formatType, SchemaDetectionResult detection) { 
    	// Avro, Parquet, SequenceFile, RCFile and ORC results get false; any other non-null type,
    	// such as "csv", gets true. A null type leaves the detection result untouched.
    	if (formatType == null) {
    		return;
    	}
    	switch (formatType) {
	    	case "avro":
	    	case "parquet":
	    	case "sequencefile":
	    	case "rcfile":
	    	case "orcfile":
	    		detection.makesSenseToInferStorageTypes = false;	
	    		break;
    		default:
    			detection.makesSenseToInferStorageTypes = true;
    			break;
    	}
    }
    
    /**
     * Whether the dataset's schema should be set on the extractor even if the extractor
     * does not normally accept one.
     */
    public boolean isSchemaInRealDataset() throws IOException {
    	// The default of false means gatherSampleRecords sets the schema only when the extractor
    	// accepts one.
    	return false;
    }
	
    /**
     * One inferrer per handler, used by every sampling path in this class once rows have been
     * read.
     */
    protected TypeInferrer2 inferer = new TypeInferrer2();	
}
