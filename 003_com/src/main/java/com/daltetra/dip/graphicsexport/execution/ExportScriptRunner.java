/*
 * Runs a node export script as a child process and maps its outcome to Java exceptions, leaving
 * subclasses to choose the script file and build its JSON config. execute asks the subclass for
 * the config, writes it to a temporary file, and starts node with the script name, API key and
 * that file path. Output lines go to the output subscriptions and error lines to the error
 * subscription. The base constructor registers a logging subscription for output, and subclasses
 * append ones that watch for marker prefixes. The exit code decides whether execute returns or
 * which exception it throws.
 */
package com.daltetra.dip.graphicsexport.execution;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class ExportScriptRunner {
    
    /**
     * Used both as the temp-file folder name and as the script's working directory under the
     * install's resources.
     */
    private static final String SCRIPT_DIRECTORY = "graphics-export";

    // Exit codes of the node export script
    private static final int ERR_CREATE_BROWSER = 2;
    private static final int ERR_CREATE_BROWSER_SANDBOX = 3;
    private static final int ERR_INVALID_TILE_SCALE_VALUE = 5;
    
    protected final EnrichedExport export;
    protected final File exportDirectory;
    protected final InternalAPIKeysService.APIKey apiKey;
    /**
     * Left non-final so subclass constructors can append marker subscriptions after the logging
     * one added here.
     */
    protected List<DKUtils.ExecSubscription> outputSubscriptions;
    /**
     * Collects the script's standard error; its text becomes the message of most exceptions thrown
     * by execute.
     */
    public LoggingAndErrorSubscription errorSubscription;

    public interface ExportProgressObserver {
        void update(int exportedCount) throws InterruptedException;
    }

    public interface ExportWarningObserver {
        void update(String details);
    }

    public ExportScriptRunner(EnrichedExport export, File exportDirectory, InternalAPIKeysService.APIKey apiKey) {
        this.export = export;
        this.exportDirectory = exportDirectory;
        this.apiKey = apiKey;
        this.outputSubscriptions = new ArrayList<>();
        this.outputSubscriptions.add(new LoggingSubscription());
        this.errorSubscription = new LoggingAndErrorSubscription();
    }

    protected List<String> getUrlsRequiringAuthentication() {
        List<String> authenticatedUrlsOverride = getCommaSeparatedUrlsProperty("dku.graphics.export.authenticatedUrlsOverride");
        if (!authenticatedUrlsOverride.isEmpty()) {
            return authenticatedUrlsOverride;
        }
        List<String> authenticatedUrls = getCommaSeparatedUrlsProperty("dku.graphics.export.authenticatedUrls");
        // Copied because Stream.toList returns an unmodifiable list, which would reject the adds
        // below.
        List<String> result = new ArrayList<>(authenticatedUrls);
        String dssInternalRootUrl = getDSSInternalRootUrl();
        result.add(dssInternalRootUrl + "dip/api");
        result.add(dssInternalRootUrl + "local/projects/");
        result.add(dssInternalRootUrl + "web-apps-backends");
        result.add(dssInternalRootUrl + "html-apps-backends");
        return result;
    }

    public abstract static class ScriptConfig {
        public List<String> urlsRequiringAuthentication;
        public boolean browserSandBoxing;
        public int pageDefaultTimeout;
        public String outputDirectory;
    }

    abstract protected ScriptConfig getScriptConfig();

    abstract protected String getScriptFileName();


    public void execute() throws IOException, InterruptedException {
        ScriptConfig scriptConfig = getScriptConfig();
        // The config file is deleted when the try block ends, whether the script succeeded or
        // threw.
        try (AutoDelete parametersFile = DSSTempUtils.getTempFile(SCRIPT_DIRECTORY, "script-config", "json")) {
            // Logs a placeholder in place of the API key while showing the full command and
            // config.
            if (logger.isInfoEnabled())
                logger.info("Executing node script: " + Joiner.on(" ").join(getCommandLine("<API KEY>", parametersFile.getAbsolutePath())) + "\n" + JSON.prettyLog(scriptConfig));
            // Written before the process starts, since the script reads its config from this path.
            JSON.prettyToFile(scriptConfig, parametersFile);

            ProcessBuilder pb = new ProcessBuilder(getCommandLine(apiKey.key, parametersFile.getAbsolutePath()));

            // Sets the working directory to resources/graphics-export under DKUINSTALLDIR so the
            // bare script name in the command line resolves there.
            final File grahicsExportDir = new File(new File(System.getenv("DKUINSTALLDIR"), "resources"), SCRIPT_DIRECTORY);
            pb.directory(grahicsExportDir);

            // Standard output lines go to every output subscription and standard error lines to
            // errorSubscription; the returned exit code selects the outcome below.
            int returnCode = new DKUtils.ExecBuilder().withProcessBuilder(pb).withOutputConsumers(outputSubscriptions).withErrorConsumer(errorSubscription).exec();
            switch (returnCode) {
                case 0:
                    return;
                case ERR_CREATE_BROWSER:
                    throw new CodedIOException(DashboardCodes.ERR_DASHBOARD_EXPORT_BROWSER_CREATION_ERROR, errorSubscription.getErrorMessage());
                case ERR_CREATE_BROWSER_SANDBOX:
                    // This case uses a fixed hint rather than stderr, pointing the user at the
                    // sandboxing setting.
                    throw new CodedIOException(DashboardCodes.ERR_DASHBOARD_EXPORT_SAND_BOXING_ERROR,
                            "Either authorize internal Web browser to start in a non-sandboxed mode by changing dip.properties or update your server installation to enable sandboxing.");
                case ERR_INVALID_TILE_SCALE_VALUE:
                    throw new IllegalArgumentException(errorSubscription.getErrorMessage());
                default:
                    // Any other nonzero code becomes a plain IOException carrying the collected
                    // stderr or the fallback text.
                    throw new IOException(errorSubscription.getErrorMessage());
            }
        }
    }

    /**
     * The script receives the API key and the config path as its two positional arguments after
     * the script name.
     */
    protected List<String> getCommandLine(String apiKey, String scriptConfigFilePath) {
        return Lists.newArrayList("node", getScriptFileName(), apiKey, scriptConfigFilePath);
    }

    /**
     * Null means no progress marker; a subclass that builds a ProgressSubscription must override
     * this, since that class rejects null.
     */
    protected String getLogProgressMarker() {
        return null;
    }

    protected String getLogWarningMarker() {
        return "Warning:";
    }

    protected static class LoggingSubscription implements DKUtils.LineSubscription {
        @Override
        public void handle(String line, boolean replace) {
           logger.log(Level.INFO, line);
        }

        public void close() throws IOException {
        }
    }

    /**
     * Counts output lines that start with the marker and reports the running total, so the first
     * and second matching lines report 1 and 2.
     */
    public static class ProgressSubscription implements DKUtils.LineSubscription {
        private final ExportProgressObserver observer;
        private final AtomicInteger exportedCount = new AtomicInteger(0);
        private final String progressMarker;

        public ProgressSubscription(ExportProgressObserver observer, String progressMarker) {
            this.observer = Preconditions.checkNotNull(observer, "observer cannot be null");
            this.progressMarker = Preconditions.checkNotNull(progressMarker, "progressMarker cannot be null");
        }

        @Override
        public void handle(String line, boolean replace) {
            if (line.startsWith(progressMarker)) {
                int count = exportedCount.incrementAndGet();
                try {
                    this.observer.update(count);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of propagating it, since handle cannot
                    // throw InterruptedException; counting continues for later lines.
                    Thread.currentThread().interrupt();
                }
            }
        }

        public void close() throws IOException {
        }
    }

    public static class WarningSubscription implements DKUtils.LineSubscription {
        private final ExportWarningObserver observer;
        private final String warningMarker;

        public WarningSubscription(ExportWarningObserver observer, String warningMarker) {
            this.observer = Preconditions.checkNotNull(observer, "observer cannot be null");
            this.warningMarker = Preconditions.checkNotNull(warningMarker, "warningMarker cannot be null");
        }

        @Override
        public void handle(String line, boolean replace) {
            if (line.startsWith(warningMarker)) {
                // Strips only the marker and keeps any space after it, so "Warning: x" yields "
                // x".
                String warning = line.substring(warningMarker.length());
                this.observer.update(warning);
            }
        }

        public void close() throws IOException {
        }
    }

    public static class LoggingAndErrorSubscription implements DKUtils.LineSubscription {

        /**
         * Guarded by this instance's lock, which handle and getErrorMessage both take.
         */
        private final StringBuilder errorMessage = new StringBuilder();

        @Override
        public void handle(String line, boolean replace) {
            logger.log(Level.WARN, line);
            synchronized (this) {
                // Joins stderr lines with newlines and puts no newline before the first.
                if (!errorMessage.isEmpty()) {
                    errorMessage.append('\n');
                }
                errorMessage.append(line);
            }
        }

        public String getErrorMessage() {
            synchronized (this) {
                if (errorMessage.isEmpty()) {
                    // Fallback text for when the script wrote nothing to standard error.
                    return "Export script failed. Check logs for more information.";
                }
                return errorMessage.toString();
            }
        }

        public void close() {
        }
    }

    private static String getDSSInternalRootUrl() {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String rootUrl = UrlUtil.getDSSInternalRootUrl(generalSettings);
        // Adds a trailing slash only when it is missing, so the paths appended in
        // getUrlsRequiringAuthentication join cleanly.
        return rootUrl + (rootUrl.endsWith("/") ? "" : "/");
    }

    private static List<String> getCommaSeparatedUrlsProperty(String propertyName) {
        String propertyValue = DKUApp.getProperty(propertyName, "");
        // Blank entries are dropped and the rest trimmed, so " a, ,b " gives [a, b], and an unset
        // property gives an empty list.
        return Arrays.stream(propertyValue.split(",")).filter(StringUtils::isNotBlank).map(String::trim).toList();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.graphics.export.script");
}
