/*
 * Resolves paths inside a project's job folder on disk, and inside the folder of the activity
 * running in the current thread, as read from JobContext. The low-level methods map a project key
 * and job id to a job folder, with dry runs kept under a dryruns subfolder. They also map it to
 * the definition, log, status and local config files inside that folder. The per-job helpers build
 * on getCurrentJobFolder: when an activity is set they nest paths under a subfolder named after
 * it, and they create parent folders. For temp files and folders they fall back to general temp
 * space when no job is running. getSmartLogTail stands apart and only rewrites log lines.
 */
package com.daltetra.dip.dataflow.utils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FlowJobUtils {
	
	/**
	 * Get a file in the current job's folder
	 * 
	 * If the activity is defined (the code is running in a job's activity), the file is placed in a subdirectory of the job's folder
	 * named after the activity
	 */
	public static File getJobFile(String subpath, String name) throws IOException {
		// Unlike the temp-file helpers, having no job context is an error here rather than a case
		// with a fallback.
		JobContext jac = JobContext.getCurrentJobContext();
		File f = null;
		if (jac == null) {
			throw new IOException("No job is running");
		} else {
			String activity = JobContext.getCurrentActivity();
			if (activity == null) {
		        // Parent folders are created afterwards, but the file itself is not.
		        f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), subpath + "/" + name);					
			} else {
		        f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), jac.activity + "/" + subpath + "/" + name);
			}
		}
        DKUFileUtils.mkdirsParent(f);
        return f;
	}

	public static File getJobTouchedFile(String subpath, String name) throws IOException {
		File f = FlowJobUtils.getJobFile(subpath, name);
		// Creates the file empty if it is absent, or updates its modification time if it exists.
		FileUtils.touch(f);
		return f;
	}

	public static File getJobMadeDir(String subpath, String name) throws IOException {
		File f = FlowJobUtils.getJobFile(subpath, name);
        // Same path as getJobFile, but created as a directory rather than a file.
        DKUFileUtils.mkdirs(f);
        return f;
	}
	
	public static AutoDelete getJobTempFile(String path, String prefix, String extension) throws IOException {
		JobContext jac = JobContext.getCurrentJobContext();
		File f = null;
		if(jac == null) {
			f = DSSTempUtils.getTempFileNoCreate(path, prefix, extension);
		} else {
			String activity = JobContext.getCurrentActivity();
			// A leading dot is dropped because a dot is added below, so .csv and csv both give
			// prefix, eight random characters and .csv. This happens only in the job branch;
			// outside a job the extension is passed to DSSTempUtils unchanged.
			if(extension != null && extension.startsWith(".")) extension = extension.substring(1);
			if(activity == null) {
		        f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), path + "/" + prefix + SecretKeyGenerator.generate(8) + "." + extension);
			} else {
		        f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), jac.activity + "/" + path + "/" + prefix + SecretKeyGenerator.generate(8) + "." + extension);
			}
		}
        DKUFileUtils.mkdirsParent(f);
        // Only the parent folders are created here; the file itself is returned, not created,
        // inside an AutoDelete.
        return new AutoDelete(f);
	}
	
	/**
	 * Uses a fixed file name instead of a random one, so repeated calls within the same activity
	 * return the same path.
	 */
	public static AutoDelete getJobTempFile(String path, String fileName) throws IOException {
		JobContext jac = JobContext.getCurrentJobContext();
		File f = null;
		if(jac == null) {
			f = DSSTempUtils.getTempFileNoCreate(path, fileName);
		} else {
			String activity = JobContext.getCurrentActivity();
			if(activity == null) {
		        f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), path + "/" + fileName);
			} else {
		        f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), jac.activity + "/" + path + "/" + fileName);
			}
		}
        DKUFileUtils.mkdirsParent(f);
        return new AutoDelete(f);
	}

	public static AutoDelete getTmpFolder(String path, String prefix) throws IOException {
		JobContext jac = JobContext.getCurrentJobContext();
		// The job folder is used only when both a job and an activity are set; otherwise general
		// temp space is used. Twelve random characters keep folders with the same prefix apart,
		// and the folder is created before it is returned.
		if(jac == null || jac.activity == null) {
			return DSSTempUtils.getTempFolder(path, prefix);
		} else {
			File f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), jac.activity + "/" + path + "/" + prefix + SecretKeyGenerator.generate(12));
			DKUFileUtils.mkdirs(f);
			return new AutoDelete(f);
		}
	}

	public static File getActivitySubdir(String path) throws IOException {
		JobContext jac = JobContext.getCurrentJobContext();
		if(jac == null || jac.activity == null) {
			throw new IllegalArgumentException("No activity active in thread");
		} else {
			// Unlike the temp helpers, having no activity is an error here.
			File f = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), jac.activity, path);
			DKUFileUtils.mkdirs(f);
			return f;
		}
	}

	public static String pathRelativeToActivity(File f) throws IOException {
		JobContext jac = JobContext.getCurrentJobContext();
		if(jac == null || jac.activity == null) {
			throw new IllegalArgumentException("No activity active in thread");
		} else {
			File activityPath = DKUFileUtils.getWithin(FlowJobUtils.getCurrentJobFolder(), jac.activity);
			String canonicalActivityPath = activityPath.getCanonicalPath();
			String canonicalFilePath = f.getCanonicalPath();
			// Both paths are made canonical first, so symlinks and .. segments are resolved before
			// the prefix test. The result keeps its leading separator: for activity folder a/act
			// and file a/act/out/x.csv it is /out/x.csv.
			if(!canonicalFilePath.startsWith(canonicalActivityPath)) {
				throw new IllegalArgumentException("File path does not start by activity path");
			}
			return canonicalFilePath.substring(canonicalActivityPath.length());
		}
	}

	/**
	 * Make a smart log tail, removing the job activity markers from the lines
	 */
	public static SmartLogTail getSmartLogTail(String tail, String activityId) {
        SmartLogTail ret = new SmartLogTail();
        // String.split drops trailing empty lines.
        String[] lines = tail.split("\n");
        for (String line : lines) {
    		// With a null activity id, lines are kept as they are. Otherwise both marker forms,
    		// starting <id> and act.<id>, each followed by a space, are removed wherever they
    		// appear in a line.
    		if (activityId != null) {
    			line = line.replace("starting " + activityId + " ", "");
    			line = line.replace("act." + activityId + " ", "");
    		}
    		ret.appendLine(line);
        }
        return ret;
    }
	
	private static Logger logger = Logger.getLogger("dku.flow");

    /* Low-level machinery for managing jobs file system space */

    public static File jobsFolder(String projectKey) {
    	Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key not specified");
        return ApplicationConfigurator.getFile("jobs", projectKey);
    }

    /**
     * Dry runs go to dryruns/<jobId> under the project's jobs folder, so their ids stay apart from
     * those of real runs.
     */
    public static File jobFolder(boolean dryRun, String projectKey, String jobId) {
    	if (dryRun) {
            return DKUFileUtils.getWithin(jobsFolder(projectKey), "dryruns/" + jobId);    		
    	} else {
            return DKUFileUtils.getWithin(jobsFolder(projectKey), jobId);
    	}
    }

    /**
     * Names of the local config folder and archive inside a job folder.
     */
    public static String LOCALCONFIG_FOLDER_NAME = "localconfig";
    public static String LOCALCONFIG_ARCHIVE_NAME = "localconfig.zip";

    public static File jobLocalConfigFolder(File jobFolder) {
        return new File(jobFolder, LOCALCONFIG_FOLDER_NAME);
    }

    public static File jobLocalConfigArchive(File jobFolder) {
        return new File(jobFolder, LOCALCONFIG_ARCHIVE_NAME);
    }

    public static File jobLocalConfigFolder(boolean dryRun, String projectKey, String jobId) {
        return jobLocalConfigFolder(jobFolder(dryRun, projectKey, jobId));
    }

    public static File jobLocalConfigArchive(boolean dryRun, String projectKey, String jobId) {
        return jobLocalConfigArchive(jobFolder(dryRun, projectKey, jobId));
    }

    public static File jobDefFile(boolean dryRun, String projectKey, String jobId) {
        return new File(jobFolder(dryRun, projectKey, jobId), "job.def");
    }

    public static File jobLogFile(boolean dryRun, String projectKey, String jobId) {
        return new File(jobFolder(dryRun, projectKey, jobId), "log.log");
    }

    public static File jobLogOutputFile(boolean dryRun, String projectKey, String jobId) {
        return new File(jobFolder(dryRun, projectKey, jobId), "output.log");
    }

    public static File jobStatusFile(boolean dryRun, String projectKey, String jobId) {
        return new File(jobFolder(dryRun, projectKey, jobId), "status.json");
    }

    /**
     * Lists only subfolders that contain a job.def file, so a dryruns folder is skipped unless it
     * has one; returns an empty list when the jobs folder does not exist.
     */
    public static List<String> listJobFolders(String projectKey) {
        List<String> ret = new ArrayList<>();
        if (jobsFolder(projectKey).isDirectory()) {
            for (File f: jobsFolder(projectKey).listFiles()) {
                if (new File(f, "job.def").exists()) ret.add(f.getName());
            }
        }
        return ret;
    }

    /**
     * Always returns the folder for a real run, never a dry run. Returns null when no job context
     * is set, so callers that build paths from it must rule that case out first.
     */
    public static File getCurrentJobFolder() {
    	JobContext jac = JobContext.getCurrentJobContext();
    	if(jac == null) return null;
    	return jobFolder(false, jac.projectKey, jac.jobId);
    }
    
    /**
     * Returns null unless both a job and an activity are set.
     */
    public static File getCurrentJobActivityFolder() {
    	JobContext jac = JobContext.getCurrentJobContext();
    	if(jac == null || jac.activity == null) return null;
    	return DKUFileUtils.getWithin(jobFolder(false, jac.projectKey, jac.jobId), jac.activity);
    }
}
