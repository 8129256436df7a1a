/*
 * Runs a Node.js graphics export script as a child process and turns its exit code into a result
 * or an exception. Subclasses supply the script file name and a ScriptConfig. execute writes that
 * config to a temporary JSON file and launches "node <script> <apiKey> <configPath>" from the
 * install's resources/graphics-export directory. The process's output lines go to
 * outputSubscriptions and its error lines go to errorSubscription. The nested line subscriptions
 * log lines, count progress markers, extract warnings or accumulate error text. A static helper
 * builds the list of URLs needing authentication from application properties and the internal root
 * URL.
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

/**
 * Executes a graphic export script.
 */
public abstract class ExportScriptRunner {

    /**
     * Used both as the temp-file area for the parameters file and as the script's working
     * directory under DKUINSTALLDIR/resources.
     */
    static final private String SCRIPT_DIRECTORY = "graphics-export";
    
    /**
     * Script exit codes that execute maps to specific exceptions; any other non-zero code becomes
     * a plain IOException.
     */
    static final private int ERR_CREATE_BROWSER = 2;
    static final private int ERR_CREATE_BROWSER_SANDBOX = 3;
    static final private int ERR_INVALID_TILE_SCALE_VALUE = 5;

    protected final EnrichedExport export;
    protected final File exportDirectory;
    protected final InternalAPIKeysService.APIKey apiKey;
    /**
     * Starts with only a LoggingSubscription; the list is mutable, so progress or warning
     * subscriptions can be added before execute runs.
     */
    protected List<DKUtils.ExecSubscription> outputSubscriptions;
    /**
     * Its StringBuilder is never cleared, so error lines from repeated execute calls on one runner
     * accumulate in the message.
     */
    public LoggingAndErrorSubscription errorSubscription;

    public ExportScriptRunner(EnrichedExport export, File tempDir, InternalAPIKeysService.APIKey apiKey) {
        this.export = export;
        this.exportDirectory = tempDir;
        this.apiKey = apiKey;
        this.outputSubscriptions = new ArrayList<>();
        
        this.outputSubscriptions.add(new LoggingSubscription());
        
        this.errorSubscription = new LoggingAndErrorSubscription();
    }
    
    /**
     * If the override property yields any non-blank entry, it replaces everything. Otherwise the
     * base property's URLs are kept and four internal paths are appended to the internal root,
     * which always ends in a slash. So "dip/api" is joined after a "/".
     */
    static protected List<String> getUrlsRequiringAuthentication() {
        
        List<String> authenticatedUrlsOverride = getCommaSeparatedUrlsProperty("dku.graphics.export.authenticatedUrlsOverride");
        if (!authenticatedUrlsOverride.isEmpty()) {
            return authenticatedUrlsOverride;
        }
        
        
        List<String> authenticatedUrls = getCommaSeparatedUrlsProperty("dku.graphics.export.authenticatedUrls");
        // Copied because Stream.toList returns an unmodifiable list, which the add calls below
        // would reject.
        List<String> result = new ArrayList<>(authenticatedUrls);
        String dssInternalRootUrl = getDSSInternalRootUrl();
        result.add(dssInternalRootUrl + "dip/api");
        result.add(dssInternalRootUrl + "local/projects/");
        result.add(dssInternalRootUrl + "web-apps-backends");
        result.add(dssInternalRootUrl + "html-apps-backends");
        return result;
    }

    abstract protected ScriptConfig getScriptConfig();
    
    abstract protected String getScriptFileName();
    
    public void execute() throws IOException, InterruptedException {

        ScriptConfig scriptConfig = getScriptConfig();
        
        // The parameters file is closed when the block exits, whether the script succeeds or one
        // of the switch branches throws.
        try (AutoDelete parametersFile = DSSTempUtils.getTempFile(SCRIPT_DIRECTORY, "script-config", "json")) {

            // The logged command line carries a placeholder instead of apiKey.key, so the real key
            // is not written to the log. The guard skips building the pretty JSON when INFO is
            // off.
            if (logger.isInfoEnabled()) {
                logger.info("Executing node script: " + Joiner.on(" ").join(getCommandLine("<API KEY>", parametersFile.getAbsolutePath())) + "\n" + JSON.prettyLog(scriptConfig));
            }

            // Must happen before the process starts, because the script receives only the file
            // path on its command line.
            JSON.prettyToFile(scriptConfig, parametersFile);

            ProcessBuilder pb = new ProcessBuilder(getCommandLine(apiKey.key, parametersFile.getAbsolutePath()));
            // If DKUINSTALLDIR is unset, getenv returns null and File treats a null parent as
            // absent, giving a relative "resources" path.
            File scriptDirectory = new File(new File(System.getenv("DKUINSTALLDIR"), "resources"), SCRIPT_DIRECTORY);
            pb.directory(scriptDirectory);
            int returnCode = new DKUtils.ExecBuilder()
                .withProcessBuilder(pb)
                .withOutputConsumers(outputSubscriptions)
                .withErrorConsumer(errorSubscription)
                .exec();
            // For example, exit 0 returns normally. Exit 5 throws IllegalArgumentException with
            // the collected error text. Exit 3 throws a fixed sandboxing message that ignores the
            // error output.
            switch (returnCode) {
                case 0:
                    break;
                case ERR_CREATE_BROWSER:
                    throw new CodedIOException(DashboardCodes.ERR_DASHBOARD_EXPORT_BROWSER_CREATION_ERROR, errorSubscription.getErrorMessage());
                case ERR_CREATE_BROWSER_SANDBOX:
                    throw new CodedIOException(DashboardCodes.ERR_DASHBOARD_EXPORT_SAND_BOXING_ERROR, "Either authorize internal Web browser to start in a non-sandboxed mode by changing dip.properties or update your server installation to enable sandboxing.");
                case ERR_INVALID_TILE_SCALE_VALUE:
                    throw new IllegalArgumentException(errorSubscription.getErrorMessage());
                default:
                    throw new IOException(errorSubscription.getErrorMessage());
            }
        }
    }

    /**
     * Argument order is node, script, API key, config path. execute calls this twice: once with a
     * placeholder key for logging and once with the real key.
     */
    protected List<String> getCommandLine(String apiKey, String scriptConfigFilePath) {
        return Lists.newArrayList(
                    "node",
                    getScriptFileName(),
                    apiKey,
                    scriptConfigFilePath);
    }
    
    /**
     * No progress marker by default. ProgressSubscription's constructor throws
     * NullPointerException if given this null, so a subclass must override before wiring progress
     * reporting.
     */
    protected String getLogProgressMarker() {
        return null;
    }
    
    /**
     * Prefix that WarningSubscription strips before passing the rest of the line on.
     */
    protected String getLogWarningMarker() {
        return "Warning:";
    }

    /**
     * The public fields are the settings execute serialises into the parameters file; subclasses
     * add script-specific fields.
     */
    static abstract public class ScriptConfig {
        public List<String> urlsRequiringAuthentication;
        public boolean browserSandBoxing;
        public int pageDefaultTimeout;
        public String outputDirectory;
    }
    
    public interface ExportProgressObserver {
        
        /**
         * Receives the running total of matched lines (1, 2, 3, …), not an increment.
         */
        void update(int exportedCount) throws InterruptedException;
    }

    public interface ExportWarningObserver {
        
        void update(String message);
    }
    
    /**
     * Logs every output line at INFO; the replace flag is ignored.
     */
    static protected class LoggingSubscription implements DKUtils.LineSubscription {

        @Override
        public void handle(String line, boolean replace) {
            logger.log(Level.INFO, line);
        }

        public void close() throws IOException {
            
        }
    }
    
    public static class ProgressSubscription implements DKUtils.LineSubscription {

        private final ExportProgressObserver observer;
        /**
         * AtomicInteger keeps the count consistent if handle is called from more than one thread.
         */
        private final AtomicInteger exportedCount;
        private final String progressMarker;
        
        public ProgressSubscription(ExportProgressObserver observer, String progressMarker) {
            this.exportedCount = new AtomicInteger(0);
            this.observer = Preconditions.checkNotNull(observer, "observer cannot be null");
            this.progressMarker = Preconditions.checkNotNull(progressMarker, "progressMarker cannot be null");
        }
        
        @Override
        public void handle(String line, boolean replace) {
            if (line.startsWith(progressMarker)) {
                
                int count = exportedCount.incrementAndGet();
                try {
                    observer.update(count);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag instead of propagating, so the reader keeps
                    // handling lines and the interruption stays visible to the caller.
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
                // Keeps whatever follows the marker, leading space included. With the default
                // marker, "Warning: tile missing" becomes " tile missing".
                String warning = line.substring(warningMarker.length());
                observer.update(warning);
            }
        }

        public void close() throws IOException {
            
        }
    }
   
    /**
     * Logs each error line at WARN and keeps all of them. Access is synchronized because
     * getErrorMessage may be called from a different thread than the one feeding lines.
     */
    public static class LoggingAndErrorSubscription implements DKUtils.LineSubscription {
        private final StringBuilder errorMessage = new StringBuilder();

        @Override
        public void handle(String line, boolean replace) {
            logger.log(Level.WARN, line);
            synchronized (this) {
                // Separate successive error lines
                if (!errorMessage.isEmpty()) {
                    errorMessage.append('\n');
                }
                // Lines "a" then "b" produce "a\nb".
                errorMessage.append(line);
            }
        }

        public String getErrorMessage() {
            synchronized (this) {
                // Falls back to a generic message when the script wrote no error lines, so thrown
                // exceptions never carry empty text.
                if (errorMessage.isEmpty()) {
                    return "Export script failed. Check logs for more information.";
                } else {
                    return errorMessage.toString();
                }
            }
        }


        public void close() {
            
        }
    }
    
    static private String getDSSInternalRootUrl() {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String rootUrl =  UrlUtil.getDSSInternalRootUrl(generalSettings);
        // Guarantees a trailing slash so the relative paths appended in
        // getUrlsRequiringAuthentication join correctly.
        return rootUrl + (rootUrl.endsWith("/") ? "" : "/" );
    }
    
    static private List<String> getCommaSeparatedUrlsProperty(String propertyName) {
        String propertyValue = DKUApp.getProperty(propertyName, "");
        // The blank check runs before trim, so whitespace-only entries are dropped. An empty
        // property splits to [""] and yields an empty list; " a , ,b" yields ["a", "b"].
        return Arrays.stream(propertyValue.split(",")).
                filter(StringUtils::isNotBlank).
                map(String::trim).
                toList();
    }

    /**
     * Shared by execute and all the subscription classes.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.graphics.export.script");
}
