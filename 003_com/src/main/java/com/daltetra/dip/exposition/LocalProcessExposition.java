/*
 * Runs a webapp backend as a local process and finds out its port by watching what the process
 * prints. META declares the "local_process" type, claims webapp exposables only when no container
 * type is set, and builds one handler per exposition. The handler's init picks a start-line regex
 * from the webapp's base type, may rewrite the command line to bind the loopback address, and
 * attaches one sniffer to both stdout and stderr. When a line matches, the captured port is
 * registered with the endpoint consumer and the status turns healthy. waitReady blocks until then,
 * until the sniffer closes, or until cleanup() wakes it.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dip.webapps.proxy.ProxyWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalProcessExposition {
    public static final ExpositionMeta META = new ExpositionMeta() {
        public String getType() {
            return "local_process";
        }

        public Class<? extends ExpositionParams> getParamsClass() {
            return LocalProcessExpositionParams.class;
        }

        public ExpositionDesc getDesc(ExpositionMeta.ExpositionUsageContext usageContext) {
            return new ExpositionDesc().withType(getType()).withMeta(new DkuComponentMetadata("Local process", "Backend running on same machine as DSS", null, null));
        }

        @Override
        public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
            // The params class has no fields, so the handler is built from the endpoint consumer
            // alone.
            LocalProcessExpositionParams params = exposition.getParamsAs(LocalProcessExpositionParams.class);
            return new LocalProcessExpositionHandler(endpointConsumer, params);
        }

        @Override
        public long getMaxStartWait(AuthCtx authCtx) {
            // 60 000 ms, that is 60 seconds; waitReady has no timeout of its own, so this
            // caller-side limit is what bounds it.
            return 60 * 1000;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig containerConfig) {
            // Matches both a missing config and a config with no type, so this exposition is
            // chosen only for non-container execution.
            return containerConfig == null || containerConfig.type == null;
        }

        @Override
        public boolean handles(Exposables.ExposableKind kind) {
            return kind == Exposables.ExposableKind.WEBAPP;
        }

        @Override
        public boolean handles(ContainerExecRuntimeConfig.Container containerType) {
            return containerType == null;
        }

        @Override
        public void expandParametersInPlace(VariablesContext vc, Exposition exposition) {}
    };

    private static DKULogger logger = DKULogger.getLogger("dip.webapp.exposition.local");

    public static class LocalProcessExpositionParams implements ExpositionParams {}

    private static class LocalProcessExpositionHandler implements ExpositionHandler {
        private final ExposedEndpointConsumer endpointConsumer;
        /**
         * Null until init runs; it is also the monitor that waitReady waits on and cleanup
         * notifies.
         */
        private DKUtils.TagSniffingLineSubscription startSniffer;
        private WebAppSecurityInfo securityInfo;
        /**
         * Set once by cleanup; it ends the wait loop and makes getStatus report an empty status.
         */
        private boolean closed;
        private ExpositionStatus status = new ExpositionStatus();
        /**
         * Stays 0 until a start line has been parsed.
         */
        private int webAppPort;

        LocalProcessExpositionHandler(ExposedEndpointConsumer endpointConsumer, LocalProcessExpositionParams params) {
            this.endpointConsumer = endpointConsumer;
        }

        @Override
        public void cleanup() {
            // Set before notifying, so a woken waiter sees closed when it tests the loop condition
            // again.
            closed = true;
            if (startSniffer != null) {
                synchronized (startSniffer) {
                    startSniffer.notifyAll();
                }
            }
        }

        @Override
        public void init(Exposables.Exposable exposable, IStateLabelAggregator stateLabelAggregator) throws IOException {
            Exposables.LocalExposable localExposable = (Exposables.LocalExposable) exposable;
            // Assumes the consumer is a WebAppBackend; any other consumer makes init fail with
            // ClassCastException.
            WebAppBackend backend = (WebAppBackend) endpointConsumer;
            WebAppMeta meta = backend.getWebAppMeta();
            // Plugin webapps are matched on their base type, so a plugin built on Dash gets the
            // Dash pattern and the Dash command line change.
            String metaType = meta instanceof CustomWebAppMeta ? ((CustomWebAppMeta) meta).getBaseType(): meta.getType();
            String pattern;
            securityInfo = localExposable.getSecurityInfo();
            // Three inputs to alterCommandLine: patterns to remove, which no branch here fills;
            // regex replacements; and argument groups to add.
            List<List<Pattern>> removed = Lists.newArrayList();
            List<List<String>> added = Lists.newArrayList();
            List<SimpleKeyValue> modified = Lists.newArrayList();
            if (StandardWebAppMeta.META.getType().equals(metaType) || ProxyWebAppMeta.META.getType().equals(metaType)) {
                pattern = "^.*Started backend on port ([0-9]+)\\s*$";
                // The loopback address is added only when backend access checking is on; otherwise
                // the command line is left alone.
                if (securityInfo.backendCheckAccess) {
                    added.add(Lists.newArrayList("127.0.0.1"));
                    localExposable.alterCommandLine(removed, modified, added);
                }
            } else if (ShinyWebAppMeta.META.getType().equals(metaType)) {
                pattern = "^.*Listening on [^:]+://[^:]+:([0-9]+)\\s*$";
                if (securityInfo.backendCheckAccess) {
                    modified.add(new SimpleKeyValue("runApp\\((.*)\\)", "runApp($1, host=\"127.0.0.1\")"));
                    localExposable.alterCommandLine(removed, modified, added);
                }
            } else if (BokehWebAppMeta.META.getType().equals(metaType)) {
                pattern = "^.*Bokeh app running at: [^:]+://[^:]+:([0-9]+)(/backend)?/?\\s*$";
                added.add(Lists.newArrayList("127.0.0.1", "0"));
                localExposable.alterCommandLine(removed, modified, added);
            } else if (DashWebAppMeta.META.getType().equals(metaType)) {
                pattern = "^.*Started Dash on port ([0-9]+)\\s*$";
                added.add(Lists.newArrayList("127.0.0.1"));
                localExposable.alterCommandLine(removed, modified, added);
            } else if (StreamlitWebAppMeta.META.getType().equals(metaType)) {
                // Streamlit gets only a pattern; its command line is not altered.
                pattern = "^.*Started Streamlit on port ([0-9]+)\\s*$";
            } else {
                // Lazy match so that the whole port number is captured, not only its last digit
                pattern = ".*port.*?([0-9]+)";
            }
            // Every pattern puts the port digits in group 1, which handleTag relies on.
            startSniffer = new DKUtils.TagSniffingLineSubscription(Pattern.compile(pattern)) {
                protected void handleTag(String line, Matcher matcher) {
                    super.handleTag(line, matcher);
                    try {
                        // A value too large for an int, such as 99999999999, makes parseInt throw;
                        // the catch logs it and the status stays unhealthy with no endpoint
                        // registered.
                        webAppPort = Integer.parseInt(matcher.group(1));
                        ExposedEndpointConsumer.ExposedEndpoint endpoint = new ExposedEndpointConsumer.ExposedEndpoint(LocalProcessExposition.META.getType(), null, null, null, webAppPort, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
                        endpointConsumer.registerPort(endpoint);
                        // The endpoint is recorded here as well as with the consumer, so getStatus
                        // can report it.
                        status.endpoints.add(endpoint);
                        status.isHealthy = true;
                    } catch (Exception e) {
                        logger.warn("Unable to register port for webapp backend", e);
                    }
                }
            };
            DKUtils.ExecOutputConsumer execOutputConsumer = localExposable.getExecOutputConsumer();
            // The same sniffer is registered for output and error, so the start line is found on
            // whichever stream the backend writes it to.
            execOutputConsumer.withOutputConsumer(startSniffer);
            execOutputConsumer.withErrorConsumer(startSniffer);
        }

        @Override
        public void start(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
        }

        @Override
        public void waitReady(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder)
                throws AutoRestartingProcessRunner.BackendStartFailedException, InterruptedException {
            logger.info("Start waiting for starting line in webapp logs");
            // Blocks until the start line is seen or cleanup() sets closed. There is no timeout in
            // this loop, so the caller's limit (see getMaxStartWait) bounds the wait. Leaving the
            // loop because closed is set does not mean a port was found. The test is made again
            // under the sniffer's lock, so a notification that comes before the wait is not lost.
            while (!closed && !startSniffer.hasFoundTag()) {
                synchronized (startSniffer) {
                    if (!closed && !startSniffer.hasFoundTag() && !startSniffer.isClosed()) {
                        startSniffer.wait();
                    }
                }
                // Tested after each wake-up, so output ending before the start line becomes a
                // start failure rather than an endless wait.
                if (startSniffer.isClosed()) {
                    throw new AutoRestartingProcessRunner.BackendStartFailedException("Sniffer was closed. Likely, kernel died before the start tag could be read in the logs", null, null);
                }
            }
            logger.info("Found the starting line in webapp logs");
        }

        @Override
        public ExpositionStatus getStatus(DKUtils.LineSubscriptionAttacher expositionLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
            // Once cleaned up, a fresh empty status is returned, so endpoints from the stopped
            // process are no longer reported.
            return closed ? new ExpositionStatus() : status;
        }

        @Override
        public ExposedEndpointConsumer.ExposedEndpoint getExpectedExposedEndpoint(Exposables.Exposable exposablePrototype) {
            // Built from the current webAppPort, so it holds 0 until the start line has been
            // parsed; the prototype argument is not read.
            return new ExposedEndpointConsumer.ExposedEndpoint(LocalProcessExposition.META.getType(), null, null, null, webAppPort, null, ExposedEndpointConsumer.ExposedEndpointAvailability.LOCAL);
        }
    }
}
