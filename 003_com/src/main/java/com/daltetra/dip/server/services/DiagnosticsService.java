/*
 * Runs the external dssadmin "run-diagnosis" tool as a background future and finds the newest
 * archive it has produced. run parses optional JSON options, turns each enabled option into a
 * one-letter command-line flag, and submits a DiagnosticsFutureThread whose job id goes back to
 * the caller. The thread writes a timestamped zip under DIP_HOME/diagnosis and captures the tool's
 * output for the future's log. getLatestDiagnosisFile lists that directory and returns the most
 * recently modified matching zip, or null when there is none.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.comparator.LastModifiedFileComparator;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.WildcardFileFilter;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService {


    /**
     * Carries no data: the zip written on disk is the real output, and this object only marks
     * completion.
     */
    static class DiagnosticResult {

    }

    /**
     * Fields are filled from the JSON passed to run; every field left false adds no flag.
     */
    class DiagnosticsOptions {
        boolean includeConfigDir;
        boolean includeBackendStacks;
        boolean includeDockerImagesListing;
        boolean includeFullLogs;
        boolean includeAiAssistantsDebugData;
        boolean includeFullDataDirListing;
        boolean runSanityCheck;
    }

    @Autowired
    FutureService futureService;

    class DiagnosticsFutureThread extends SimpleFutureThread<DiagnosticResult> {

        private final DiagnosticsOptions opts;
        /**
         * Collects the tool's output while it runs so getLog can show it for the future.
         */
        private DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        public DiagnosticsFutureThread(DiagnosticsOptions opts, DSSAuthCtx authCtx) {
            super(authCtx);
            this.opts = opts;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("diagnostics", "Running diagnostics");
        }

        @Override
        public DiagnosticResult compute() throws Exception {
            // The tool path and the output directory both come from the DIP_HOME environment
            // variable of the server process.
            String binary = System.getenv("DIP_HOME") + "/bin/dssadmin";
            List<String> cmd = Lists.newArrayList();
            cmd.add(binary);
            cmd.add("run-diagnosis");
            // Null options, from blank JSON, run the tool with no optional flags.
            if (opts != null) {
                if (opts.includeConfigDir) {
                    cmd.add("-c");
                }
                if (opts.includeBackendStacks) {
                    cmd.add("-s");
                }
                if (opts.includeDockerImagesListing) {
                    cmd.add("-d");
                }
                if (opts.includeFullLogs) {
                    cmd.add("-f");
                }
                if (opts.includeAiAssistantsDebugData) {
                    cmd.add("-a");
                }
                if (opts.includeFullDataDirListing) {
                    cmd.add("-l");
                }
                if (opts.runSanityCheck) {
                    cmd.add("-r");
                }
            }
            Map<String, String> env = new HashMap<>();
            // Dev mode is passed to the tool only when DSS_DEV is set and not blank.
            if (StringUtils.isNotBlank(System.getenv("DSS_DEV"))) {
                env.put("DEV_MODE", "1");
            }

            // The archive path is the last argument, named from the current time down to the
            // second, which matches the wildcard used by getLatestDiagnosisFile.
            cmd.add(System.getenv("DIP_HOME") + "/diagnosis/dku_diagnosis_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".zip");

            logger.info("Launching diagnostic tool:  " + String.join(" ", cmd));
            // Runs the tool and logs its output; the result below is returned only after this call
            // returns.
            DKUtils.execAndLogThrows(cmd.toArray(new String[0]), env, logTailBuilder);

            return new DiagnosticResult();
        }

        @Override
        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }

    }

    /**
     * Returns the future's job id at once; the diagnosis keeps running in the background.
     */
    public String run(String serializedOptions, AuthCtx user) throws Exception {
        DiagnosticsOptions opts = null;
        if (StringUtils.isNotBlank(serializedOptions)) {
            opts = JSON.parse(serializedOptions, DiagnosticsOptions.class);
        }

        // The user must be a DSSAuthCtx, since the cast throws ClassCastException otherwise.
        return futureService.runFuture(new DiagnosticsFutureThread(opts, (DSSAuthCtx)user), 0, new TypeToken<FutureResponse<DiagnosticResult>>() {}).jobId;

    }

    public File getLatestDiagnosisFile() throws IOException {
        FileFilter filter = new WildcardFileFilter("dku_diagnosis*.zip");
        File[] logFiles = ApplicationConfigurator.getFile("diagnosis").listFiles(filter);

        // listFiles returns null when the directory is missing or cannot be read, so both that
        // case and an empty match yield null.
        if((logFiles!=null) && (logFiles.length>0)) {
            // Most recently modified first
            Arrays.sort(logFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            return logFiles[0];
        }

        return null;
    }

    static DKULogger logger = DKULogger.getLogger("dku.diagnostics");
}
