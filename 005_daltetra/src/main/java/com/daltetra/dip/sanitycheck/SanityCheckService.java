/*
 * Runs every registered sanity-check detector as one background job and stores the merged
 * messages. run copies the exclusion set and submits a SanityCheckFutureThread through the future
 * service, then records the returned response in runningJob. execute spreads the detectors over a
 * fixed thread pool, merges their results in detector order and writes them through the DAO.
 * runningJob is shared by run and by the job's cleanup, and both lock the service instance while
 * touching it. getCodes and getLatestRun read the detector list and the last stored result without
 * starting a job.
 */
package com.daltetra.dip.sanitycheck;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.dao.SanityCheckDAO.SanityCheckFile;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SanityCheckService {
    @Autowired
    FutureServiceBase futureService;
    @Autowired
    SanityCheckDAO sanityCheckDAO;
    @Autowired
    List<SanityCheckDetectorBase> detectors;

    /**
     * Written under the service lock but read without it; null when no job has been started or
     * after the job it refers to has finished.
     */
    public FutureResponse<InfoMessages> runningJob;

    public SanityCheckFile getLatestRun() {
        // Returns a new empty SanityCheckFile when no result is stored, so the result is never
        // null.
        return sanityCheckDAO.readIfExists().orElse(new SanityCheckFile());
    }

    /**
     * Synchronized so that setting runningJob cannot interleave with a job clearing it. A call
     * made while a job is running starts a second job and replaces runningJob; the older job's
     * cleanup then leaves the field alone because it no longer matches.
     */
    public synchronized FutureResponse<InfoMessages> run(AuthCtx owner, Set<String> exclusionList) throws Exception {
        // The copy keeps later changes to the caller's set away from the job; a null set means no
        // exclusions.
        Set<String> exclusionListCopy = exclusionList == null ? Collections.emptySet() : new HashSet<>(exclusionList);

        SanityCheckFutureThread thread = new SanityCheckFutureThread(null , "SanityCheckThread", owner, exclusionListCopy);
        runningJob = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<InfoMessages>>() {});
        // The job holds its own response so its cleanup can tell whether runningJob still refers
        // to it.
        thread.response = runningJob;

        return runningJob;
    }

    public List<MessageCode> getCodes() {
        // Concatenates each detector's codes in detector order; a code returned by several
        // detectors appears once per detector.
        return detectors.stream()
                .flatMap(detector -> detector.getCodes().stream())
                .collect(Collectors.toList());
    }

    class SanityCheckFutureThread extends FutureThreadBase<InfoMessages> {
        private final InfoMessages messages = new InfoMessages();
        /**
         * Synchronized because execute adds to it on the job thread while getLog may read it from
         * another thread.
         */
        private final List<Future<InfoMessages>> futures = Collections.synchronizedList(new ArrayList<>());
        private FutureResponse<InfoMessages> response;
        private final Set<String> exclusionList;
        private final AuthCtx owner;

        public SanityCheckFutureThread(String tenantId, String jobIdPrefix, AuthCtx owner, Set<String> exclusionList) {
            super(tenantId, jobIdPrefix);
            this.owner = owner;
            this.exclusionList = exclusionList;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("instance-sanity-check", "Instance sanity check");
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        @Override
        public InfoMessages getResult() {
            return messages;
        }

        @Override
        public void execute() throws Exception {
            // The pool size comes from dku.sanitycheck.maxConcurrentThreads and defaults to 4;
            // with 10 detectors and 4 threads, six tasks wait in the pool queue.
            ExecutorService es = Executors.newFixedThreadPool(DKUApp.getParams().getIntParam("dku.sanitycheck.maxConcurrentThreads", 4));

            // Aborting the job calls shutdownNow on the pool, which interrupts running detectors.
            try(AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(es::shutdownNow) ) {
                try { // NOSONAR - Java:S2095 - resource is closed at the end of the closure
                    detectors.forEach(detector -> futures.add(es.submit(() -> {
                        logger.debugV("Starting analysis of detector %s", detector.getClass().getSimpleName());
                        final InfoMessages infoMessages = new InfoMessages();
                        // Any Exception from a detector becomes a fatal message in that detector's
                        // result, so one failing detector stops neither the others nor the job.
                        try {
                            infoMessages.mergeFrom(detector.runAnalysis(owner, exclusionList));
                        } catch (Exception e) {
                            logger.errorV(e, "Detector %s failed with an exception", detector.getClass().getSimpleName());
                            infoMessages.addMessage(detector.createFatalMessage(e));
                            return infoMessages;
                        } finally {
                            logger.debugV("Finished analysis of detector %s", detector.getClass().getSimpleName());
                        }
                        return infoMessages;
                    })));

                    // Futures are read in submission order, so messages are merged in detector
                    // order whichever finishes first; get blocks until each task is done and
                    // throws if a task ended with an Error.
                    for (Future<InfoMessages> f : futures) {
                        messages.mergeFrom(f.get());
                    }

                    // Reached only after every future has returned; otherwise nothing is written.
                    sanityCheckDAO.writeResult(messages);
                } finally {
                    // Runs on success, failure and abort, so no pool threads outlive the job and
                    // runningJob is cleared if it still refers to this job.
                    es.shutdownNow();
                    synchronized (SanityCheckService.this) {
                        if (SanityCheckService.this.runningJob == response) {
                            SanityCheckService.this.runningJob = null;
                        }
                    }
                }
            }
        }

        @Override
        public String getOwnerIdentifier() {
            return owner.getIdentifier();
        }

        @Override
        public void preExecute() {}

        @Override
        public SmartLogTail getLog() {
            SmartLogTail smartLogTail = new SmartLogTail();

            // Copies the list so that the running and finished counts come from the same set of
            // futures.
            List<Future<InfoMessages>> snapshot = new ArrayList<>(futures);
            long ended = snapshot.stream().filter(Future::isDone).count();

            // Tasks still waiting in the pool queue count as in progress, while detectors that
            // execute has not yet submitted appear in neither line.
            smartLogTail.appendLine("Detectors in progress: " + (snapshot.size() - ended));
            smartLogTail.appendLine("Finished detectors: " + ended);

            return smartLogTail;
        }
    }

    public static DKULogger logger = DKULogger.getLogger("dip.sanitycheck");
}
