/*
 * Small static helpers for kernel setup: one installs resource-usage and job context on the
 * calling thread, one computes a kernel count limit, and the rest read typed parameters. The
 * parameter helpers all follow one pattern: the given Params wins if it defines the name,
 * otherwise a fallback Params is read. The single-Params overloads use the application-wide DKUApp
 * parameters as that fallback.
 */
package com.daltetra.dip.kernel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.util.List;

public class DSSKernelUtils {
    /**
     * Either context may be null; each is applied on its own, so one can be set without the other.
     */
    public static void setKernelContext(ComputeResourceUsageContext ctx, JobContext jobContext, DKULogger logger) {
        if (ctx != null) {
            logger.info("Set compute resource context for kernel: Project=" + ctx.projectKey + ", Job="
                + ctx.jobId + ", Activity=" + ctx.activityId);
            CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
        }

        if (jobContext != null) {
            // The job is registered first, then its activity is made current for this thread.
            JobContext.setJob(jobContext.projectKey, jobContext.jobId, jobContext.getJobObj());
            JobContext.setCurrentActivityInThread(jobContext.getActivityObj());
        }
    }

    /**
     * Maximum number of kernels is determined in the following order :
     * 1. Local property maxKernelsLocalPropertyName
     * 2. DIP general property maxKernelsDipPropertyName
     * 3. Proportion (DIP property maxKernelProportionPropertyName, default 0.3) of globalMaxKernelCount
     * The result is kept between 1 and globalMaxKernelCount; a single instance always gets 1.
     */
    public static int getMaxKernelCount(Params localParams,
                                        String maxKernelsLocalPropertyName,
                                        String maxKernelsDipPropertyName,
                                        String maxKernelProportionPropertyName,
                                        boolean singleInstance, int globalMaxKernelCount) {
        // A single instance returns 1 before any parameters are read, even if globalMaxKernelCount
        // is 0.
        if (singleInstance) {
            return 1;
        }
        int maxKernelCount;
        // A local value takes priority even when the application-wide parameter is also set.
        if (localParams.hasParam(maxKernelsLocalPropertyName)) {
            maxKernelCount = localParams.getIntParam(maxKernelsLocalPropertyName);
        }
        else if (DKUApp.getParams().hasParam(maxKernelsDipPropertyName)) {
            maxKernelCount = DKUApp.getParams().getIntParam(maxKernelsDipPropertyName);
        } else {
            // Example with the default proportion 0.3: a global count of 7 gives ceil(2.1) = 3,
            // and a global count of 2 gives ceil(0.6) = 1.
            maxKernelCount = (int) Math.ceil(DKUApp.getParams().getDoubleParam(maxKernelProportionPropertyName, 0.3) * globalMaxKernelCount);
        }
        // Must be at least 1
        // And no more than globalMaxKernelCount
        return Math.min(Math.max(maxKernelCount, 1), globalMaxKernelCount);
    }

    /**
     * Falls back to the application-wide parameters. Example: if params lacks the name and DKUApp
     * defines it as 4, the result is 4; if neither defines it, the result is defaultValue.
     */
    public static int getIntParamWithFallback(Params params, String name, int defaultValue) {
        return getIntParamWithFallback(params, DKUApp.getParams(), name, defaultValue);
    }

    public static int getIntParamWithFallback(Params params, Params fallbackParams, String name, int defaultValue) {
        // The primary source is used only when it defines the name. Otherwise the default is
        // applied by the fallback source, so it is returned only when neither source defines the
        // name.
        if (params.hasParam(name))
            return params.getIntParam(name, defaultValue);
        else
            return fallbackParams.getIntParam(name, defaultValue);
    }

    public static String getParamWithFallback(Params params, Params fallbackParams, String name, String defaultValue) {
        if (params.hasParam(name))
            return params.getParam(name, defaultValue);
        else
            return fallbackParams.getParam(name, defaultValue);
    }

    /**
     * Same fallback rule as the int helper, with the application-wide parameters as the fallback.
     */
    public static double getDoubleParamWithFallback(Params params, String name, double defaultValue) {
        return getDoubleParamWithFallback(params, DKUApp.getParams(), name, defaultValue);
    }

    public static double getDoubleParamWithFallback(Params params, Params fallbackParams, String name, double defaultValue) {
        if (params.hasParam(name))
            return params.getDoubleParam(name, defaultValue);
        else
            return fallbackParams.getDoubleParam(name, defaultValue);
    }

    /**
     * Same fallback rule, for boolean parameters.
     */
    public static boolean getBoolParamWithFallback(Params params, String name, boolean defaultValue) {
        return getBoolParamWithFallback(params, DKUApp.getParams(), name, defaultValue);
    }

    public static boolean getBoolParamWithFallback(Params params, Params fallbackParams, String name, boolean defaultValue) {
        if (params.hasParam(name))
            return params.getBoolParam(name, defaultValue);
        else
            return fallbackParams.getBoolParam(name, defaultValue);
    }

    /**
     * defaultValue is a CSV string that the chosen Params splits into a list, not a ready-made
     * list.
     */
    public static List<String> getCSVParamAsListWithFallback(Params params, Params fallbackParams, String name, String defaultValue) {
        if (params.hasParam(name))
            return params.getCSVParamAsList(name, defaultValue);
        else
            return fallbackParams.getCSVParamAsList(name, defaultValue);
    }

}
