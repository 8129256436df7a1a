/*
 * Moves diagnostics from MapReduce task attempts into a shared directory on a Hadoop filesystem,
 * then collects them back. The job configuration holds the directory path under one key. Tasks
 * call saveFatalError or saveWarningsContext, which write pretty-printed JSON files named with a
 * leading dot, the context type id and the task attempt id, ending in ".error" or ".warn". Later,
 * extractMergedWarnings and extractErrors read each matching file, merge or gather its contents,
 * and delete it. The directory must therefore be set in the configuration before tasks save
 * anything, and each extract call consumes the files it reads.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.shaker.mrimpl.models.ContextType;
import com.daltetra.dip.shaker.mrimpl.models.SerializedThrowableWithContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class DiagnosticsHandler {
    /**
     * Configuration key under which the diagnostics directory path is stored as a string.
     */
    public static final String WARNINGS_CONTEXT_DIR = "dku.shaker.warnings";
    private static final DKULogger logger = DKULogger.getLogger(DiagnosticsHandler.class);

    public static void setWarningsContextDirectory(Configuration jobConf, Path dir) {
        Preconditions.checkNotNull(dir);
        jobConf.set(WARNINGS_CONTEXT_DIR, dir.toString());
    }

    /**
     * Returns null when the key is missing or blank (empty or whitespace only); the saving methods
     * treat null as "not configured" and log a warning instead of writing.
     */
    public static Path getWarningsContextDirectory(Configuration jobConf) {
        String val = jobConf.get(WARNINGS_CONTEXT_DIR);
        if (!StringUtils.isBlank(val)) {
            return new Path(val);
        } else return null;
    }

    /**
     * Creates the parent directory when it is not already a directory, then writes the object's
     * pretty JSON as UTF-8 to path; try-with-resources closes the stream even if the write throws.
     */
    private static <T> void writeObject(final FileSystem fs, Path path, T obj) throws IOException {
        if (!fs.isDirectory(path.getParent()))
            fs.mkdirs(path.getParent());
        try (FSDataOutputStream fileOut = fs.create(path)) {
            byte[] content = JSON.prettyAsFile(obj).getBytes(StandardCharsets.UTF_8);
            fileOut.write(content);
        }
    }
    
    
    /**
     * Sizes the buffer from the length in the file status, reads the file fully and parses the
     * UTF-8 text into clazz; a path that is not a regular file raises IOException.
     */
    private static <T> T readObject(final FileSystem fs, Path path, Class<T> clazz) throws IOException {
        FileStatus status=fs.getFileStatus(path);        
        if (status.isFile()){
            try (FSDataInputStream inputStream = fs.open(path)) {
                byte[] content=new byte[(int)status.getLen()];
                inputStream.readFully(content);
                String strContent= new String(content, StandardCharsets.UTF_8);
                return JSON.parse(strContent, clazz);                
            }
        } else {
            throw new IOException("Not a HDFS file: "+path);
        }
        
    }
    
    /**
     * Logs the throwable, then tries to store it as a ".error" file; any failure while storing is
     * caught and only logged, so the caller's handling of t is not replaced by a second exception.
     */
    public static void saveFatalError(ContextType type, Throwable t, final TaskAttemptContext taskAttemptContext) throws IOException{
        logger.error("Caught a fatal exception : [" + t.getClass().getSimpleName() + "] " + t.getMessage());
                
        try {
            SerializedThrowableWithContext stwc = new SerializedThrowableWithContext(type, taskAttemptContext, t);
            Configuration conf = taskAttemptContext.getConfiguration();
            String taskId = taskAttemptContext.getTaskAttemptID().toString();
            Path warningsDir = getWarningsContextDirectory(conf);
            
            if (warningsDir != null) {
                FileSystem fs = warningsDir.getFileSystem(conf);
                // Probes for the first free name so that earlier errors from the same attempt are
                // kept: with type id X and attempt id A, it tries .X_A_0.error, then .X_A_1.error
                // and so on, and writes to the first name that is not an existing file.
                int cnt = 0;
                while (true) {
                    String thisFilename = "." + type.getId() + "_" + taskId + "_" + cnt + ".error";
                    Path errorFilePath = new Path(warningsDir, thisFilename);
                    if (!fs.isFile(errorFilePath)) {
                        writeObject(fs, errorFilePath, stwc);
                        break;
                    }
                    cnt++;
                }
            } else {
                logger.warn("[" + type.getId() + "] Warning output directory is not defined");
            }
        } catch (Exception e) {
            logger.error("[" + type.getId() + "] Error when trying to store errors", e);
        }
    }

    /**
     * flushLogging runs before the count check; when the total count is zero, no file is written
     * and only an info line is logged.
     */
    public static void saveWarningsContext(ContextType type, final TaskAttemptContext taskAttemptContext, WarningsContext warningsContext) throws IOException {
        warningsContext.flushLogging();
        if (warningsContext.getTotalCount() > 0) {
            logger.info("[" + type.getId() + "] Saving warnings context for task attempt: " + taskAttemptContext.getTaskAttemptID());
            // Failures while writing are caught and logged here, so a task that saves warnings is
            // not failed by a storage problem.
            try {
                Configuration conf = taskAttemptContext.getConfiguration();
                String taskId = taskAttemptContext.getTaskAttemptID().toString();
                WarningsContext.SerializedWarnings serializedWarnings = warningsContext.getOutput();
                
                Path warningsDir = getWarningsContextDirectory(conf);
                if (warningsDir != null) {
                    FileSystem fs = warningsDir.getFileSystem(conf);


                    // Unlike errors, the name has no counter, so there is one ".warn" file per
                    // type and attempt, and a second call for the same attempt overwrites the
                    // first.
                    String thisFilename = "." + type.getId() + "_" + taskId + ".warn";
                    Path warningFilePath = new Path(warningsDir, thisFilename);
                    writeObject(fs, warningFilePath, serializedWarnings);
                    logger.info("[" + type.getId() + "] Wrote output warnings into " + warningFilePath);
                } else {
                    logger.warn("[" + type.getId() + "] Warning output directory is not defined");
                }

            } catch (Exception e) {
                logger.error("[" + type.getId() + "] Error when trying to store warnings", e);
            }
        } else {
            logger.info("[" + type.getId() + "] No warning issued");
        }
    }
    
    /**
     * Starts from an empty context and merges every ".warn" file that sits directly under the
     * directory; subdirectories and other names are skipped. If the path is not a directory, it
     * logs a warning and returns the empty context.
     */
    public static WarningsContext extractMergedWarnings (String rootPathURI, List<SimpleKeyValue> fsExtraConf, Path warningsDirectory) throws IOException{
        WarningsContext wc=new WarningsContext();
        FileSystem fs = HadoopLoader.getFS(rootPathURI, fsExtraConf);
        if (fs.isDirectory(warningsDirectory)){
            for (FileStatus fileStatus : fs.listStatus(warningsDirectory)) {
                if (!fileStatus.isDirectory()){
                    if (fileStatus.getPath().getName().endsWith(".warn")){
                        logger.info("Found a warning file : "+fileStatus.getPath());
                        WarningsContext.SerializedWarnings serializedWarnings = readObject(fs, fileStatus.getPath(), WarningsContext.SerializedWarnings.class);
                        wc.merge(serializedWarnings);
                        // Deleting each file after it is merged keeps a later call from counting
                        // the same warnings twice; if readObject throws, the exception propagates
                        // and any files not yet processed stay in place.
                        fs.delete(fileStatus.getPath(), false);//remove the '.warn' file
                    }
                }
            }
        } else {
            logger.warn("The HDFS path "+warningsDirectory + " should be a directory ! ");
        }
        return wc;
    }
    
    /**
     * Same scan as extractMergedWarnings, but each ".error" file is parsed and added to a list in
     * the order listStatus returns them, then deleted; the result is an empty list when no such
     * file exists or the path is not a directory.
     */
    public static List<SerializedThrowableWithContext> extractErrors(String rootPathURI, List<SimpleKeyValue> fsExtraConf, Path warningsDirectory) throws IOException {
        List<SerializedThrowableWithContext> sts = new ArrayList<>();
        
        FileSystem fs = HadoopLoader.getFS(rootPathURI, fsExtraConf);
        if (fs.isDirectory(warningsDirectory)){
            for (FileStatus fileStatus : fs.listStatus(warningsDirectory)) {
                if (!fileStatus.isDirectory()){
                    if (fileStatus.getPath().getName().endsWith(".error")){
                        logger.info("Found an error file : "+fileStatus.getPath());
                        SerializedThrowableWithContext stwc = readObject(fs, fileStatus.getPath(), SerializedThrowableWithContext.class);
                        sts.add(stwc);
                        fs.delete(fileStatus.getPath(), false);//remove the '.error' file
                    }
                }
            }
        } else {
            logger.warn("The HDFS path "+warningsDirectory + " should be a directory ! ");
        }
        return sts;
    }


}
