/*
 * Starts and supervises one job execution kernel, a separate process launched from the binary
 * named by DKUJEKBIN, and talks to it over HTTP on localhost. start launches the process, hands
 * its output to logging threads through a monitor thread, and polls until the kernel has
 * registered its port through onRegister and answers a ping. While a job is attached through
 * acquire, console lines and log calls are appended to that job's output.log; after release they
 * go to the logger. executeCommand posts JSON commands to the kernel and turns a dropped
 * connection into a ProcessDiedException carrying the saved exit code and log tail.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.exceptions.ExceptionWithDebuggingHint;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.kernels.DSSKernelManagerBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.InheritableNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StreamUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NoHttpResponseException;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.hproxy.model.PingResponse;
import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JobExecutionKernelHandle implements DSSKernelManagerBase.KernelHandle {
    private final String id;   // Kernel Id
    /**
     * Overall budget for waitStarted in milliseconds; the default 600000 is ten minutes.
     */
    private final int startTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.start.timeout.ms", 600000);
    /**
     * Connect and socket timeout for each ping, in milliseconds; 30000 by default.
     */
    private final int pingTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.ping.timeout.ms", 30000);

    /**
     * Zero until onRegister runs; waitStarted treats a non-zero value as the signal to start
     * pinging, and executeCommand builds its URL from it. Volatile so the polling loop sees the
     * value written from another thread.
     */
    private volatile int port;   // Port bound by the JEK process, communicated by registration thread
    private volatile int jvmPID;   // JVM PID of the JEK process, communicated by registration thread
    /**
     * Set by start and cleared to null by the monitor thread once the process exits; waitStarted
     * and ping read null as a dead process.
     */
    private Process process = null;   // JEK process object
    /**
     * Exit code stored by the monitor thread; executeCommand polls it after a dropped connection
     * to explain the failure.
     */
    private Integer savedReturnCode;
    private final HttpClient client;
    /**
     * Receives every console line, whether or not a job is attached, so a ProcessDiedException can
     * carry the recent output.
     */
    protected DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();

    /**
     * Set only on a non-zero exit; used as the cause when the process dies before start completes.
     */
    private Exception processExitException;
    private KernelMonitorThread thread;
    private LoggingThread stdoutThread;
    private LoggingThread stderrThread;
    /**
     * Destroys the process if the server JVM exits; removed once the process ends or is killed,
     * and nulled so removal happens at most once.
     */
    private Thread shutdownHook;
    private String currentJobProjectKey;
    private String currentJobId;
    
    /**
     * Path built from the jobs folder, project key and job id; only meaningful while a job is
     * attached through setJob.
     */
    private File getJobFolder() {
        assert currentJobProjectKey != null;
        return ApplicationConfigurator.getFile("jobs", currentJobProjectKey, currentJobId);
    }
    
    /**
     * Pid of the launched process as seen from this side, cast to int; distinct from the JVM pid
     * the kernel reports at registration.
     */
    public int getPid() {
        return (int) DKUtils.getPid(process);
    }
    
    public int getJvmPID() {
        return jvmPID;
    }

    /**
     * Synchronized on the handle, like the logging threads, so a line cannot interleave with
     * console output or race with setJob and release changing the target job. The file is reopened
     * in append mode for each line, and a failure falls back to the logger.
     */
    public synchronized void log(String line) {
        if (currentJobId == null) {
            logger.info(line);
        } else {
            // job context is compromized by concurrency but it is rather acceptable
            try (FileOutputStream fos = new FileOutputStream(new File(getJobFolder(), "output.log"), true);
                    Writer wr = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                // Unlike console lines, messages passed to log get a timestamp prefix.
                wr.append(DKUtils.isoFormatPretty(System.currentTimeMillis()) + ": " + line); // some extra date
                wr.append("\n");
            } catch (Exception e) {
                logger.warn("Failed to log", e);
                logger.info(line);
            }
        }
    }
    
    /**
     * Pumps one output stream of the process line by line into the current job log or the logger,
     * and into smartLogTailBuilder.
     */
    class LoggingThread extends Thread {
        private InputStream is;
        private Level level;

        public LoggingThread(InputStream is, Level level) {
            this.is = is;
            this.level = level;
        }

        public void run() {
            // The thread name carries the kernel id so its log lines can be traced to this kernel.
            Thread.currentThread().setName(id + "-log-" +  Thread.currentThread().getId());
            InheritableNDC.inheritNDC();
            String line = "";
            try {
                BufferedReader br = StreamUtils.readStream(is);
                while ((line = br.readLine()) != null) {
                    // Locks the outer handle so the target job cannot change mid-line and lines
                    // from stdout, stderr and log calls do not interleave within output.log.
                    synchronized (JobExecutionKernelHandle.this) {
                        // console content is compromized by concurrency but it is rather acceptable
                        if (currentJobId == null) {
                            logger.info(line);
                        } else try (FileOutputStream fos = new FileOutputStream(new File(getJobFolder(), "output.log"), true);
                                Writer wr = new OutputStreamWriter(fos, "utf8")) {
                                    wr.append(line);
                                    wr.append("\n");
                            } catch (IOException e) {
                                logger.warn("Failed to log line ", e);
                                logger.info(line);
                            }
                    }
                    
                    // Outside the lock; the tail gets the line whatever the job context.
                    smartLogTailBuilder.appendLine(line);
                }
            } catch (IOException e) {
                // A read error ends this thread, so the rest of the stream is no longer drained.
                logger.warn("Failed to log line ", e);
            }
        }
    }


    /**
     * Runs for the life of the process: starts both log pumps, waits for exit, publishes the exit
     * code, then waits for the pumps to drain and deletes the temporary folder.
     */
    class KernelMonitorThread extends Thread {
        public void run() {
            Thread.currentThread().setName(id + "-monitor-" + Thread.currentThread().getId());
            try {

                // Both streams must be read continuously, otherwise the child process can block
                // once its output pipe fills.
                stdoutThread = new LoggingThread(process.getInputStream(), Level.INFO);
                stderrThread = new LoggingThread(process.getErrorStream(), Level.INFO);
                stdoutThread.start();
                stderrThread.start();

                int rv = process.waitFor();
                
                logger.info("Process done with code " + rv);

                // A zero exit leaves processExitException null.
                if (rv != 0) {
                    processExitException = new IOException("Kernel process return code is " + rv);
                }

                // Under the handle lock so the null process, removed hook and saved return code
                // are published together; nulling process first makes ping and waitStarted fail
                // fast.
                synchronized (JobExecutionKernelHandle.this) {
                    process = null; // reduce window of doomed stuff
                    tryUnregisterHook();
                    savedReturnCode = rv;
                }
     
                // Joining the pumps before cleanup means the temporary folder is deleted only
                // after all output has been read.
                stdoutThread.join();
                stderrThread.join();
                stdoutThread = stderrThread = null;
                
                File processTmp = getTempDirectory();
                logger.debug("Cleaning up JEK temporary folder " + processTmp);
                try {
                    DKUFileUtils.forceDelete(processTmp);
                } catch (IOException e) {
                    logger.warn("Failed to cleanup JEK temporary folder " + processTmp);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the pump joins and folder cleanup are skipped in
                // that case.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Per-kernel scratch folder, passed to the process as DKU_JAVA_TMP_DIR and deleted by the
     * monitor thread after exit.
     */
    private File getTempDirectory() {
        return DKUApp.getFile("tmp", "jeks", id);
    }

    /**
     * Builds one HTTP client per handle, HTTPS when encrypted RPC is enabled, and registers the
     * shutdown hook before any process exists, which is why the hook checks for null.
     */
    public JobExecutionKernelHandle(String id) {
        this.id = id;
        
        if(EncryptedRPC.enabled()) {
            SSLContext sslContext;
            try {
                // Only the install's own certificate is trusted, the one the kernel serves
                sslContext = SSLContexts.custom()
                        .loadTrustMaterial(EncryptedRPC.getP12CertificateAndKeyFile(), EncryptedRPC.getP12CertificateAndKeyStorePassword().toCharArray()).build();
            } catch (Exception e) {
                // A failure to build the SSL context makes the handle impossible to construct.
                throw new RuntimeException("SSL failure", e);
            }
            
            // The kernel is reached at localhost, which that certificate need not name
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
            client = HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR).build();
        } else {
            // Plain HTTP uses a pooled connection manager with the same request interceptor as the
            // HTTPS branch.
            DefaultHttpClient defaultHttpClient =  new DefaultHttpClient(new PoolingClientConnectionManager());
            defaultHttpClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
            client = defaultHttpClient;
        }
        
        shutdownHook = new Thread(new Runnable() {
            public void run() {
                if (process != null) {
                    process.destroy();
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Called from the monitor thread and from killWithoutMercy; the null check makes the second
     * call a no-op. removeShutdownHook throws IllegalStateException if the JVM is already shutting
     * down, hence the broad catch.
     */
    private synchronized void tryUnregisterHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Throwable t) {
                logger.warn("Failed to remove shutdownHook", t);
            }
            shutdownHook = null;
        }
    }

    /**
     * Launches the process and blocks until it answers a ping, or throws on death, timeout or
     * interrupt. The command line is the absolute binary path, the kernel id and a comma-separated
     * flag list, e.g. [bin, id, "aws"] when an EC2 connection exists, or an empty third argument
     * when none does.
     */
    public void start() throws Exception {
        ProcessBuilder pb = new ProcessBuilder();
        String binary = System.getenv("DKUJEKBIN");
        if (binary == null) {
            // Thrown as an Error rather than an Exception, so callers catching Exception do not
            // absorb it.
            throw new Error("environment variable DKUJEKBIN not defined");
        }
        List<String> enabledPreloadFlags = new ArrayList<>();
        // Scans every configured connection; any one of type EC2 adds the aws flag.
        if(ConnectionsDAO.get().listUnsafe().values().stream().anyMatch(c -> "EC2".equals(c.type))) {
            enabledPreloadFlags.add("aws");
        }

        File binaryF = new File(binary);
        pb.command(Lists.newArrayList(binaryF.getAbsolutePath(), id, StringUtils.join(enabledPreloadFlags, ",")));

        if (HadoopLoader.isKerberosLoginEnabled()) {
            HadoopLoader.addTicketCacheEnvVar(pb.environment());
        }

        // The returned value is discarded here; executeCommand sends the secret with each request.
        SharedSecretUtils.getSharedSecret(true);
        
        File processTmp = getTempDirectory();
        // Created before launch because its path is handed to the process.
        DKUFileUtils.mkdirs(processTmp);
        
        pb.environment().put("DKU_JAVA_TMP_DIR", processTmp.getAbsolutePath());
        
        logger.info("Starting Kernel process for kernel  " + id);

        process = pb.start();
        logger.info("Kernel started on pid " + DKUtils.getPid(process));

        // The monitor starts right after launch so output is pumped while waitStarted polls.
        thread = new KernelMonitorThread();
        thread.start();

        // On interrupt, the process tree is killed before rethrowing so the half-started kernel is
        // not left running; other failures from waitStarted propagate without a kill.
        try {
            waitStarted();
        } catch(InterruptedException e) {
            logger.error("JEK aborted during start", e);
            try {
                killWithoutMercy();
            } catch(Exception e2) {
                logger.warn("JEK aborted, but cleanup failed", e2);
            }
            throw e;
        }
    }

    /**
     * Kills the whole process tree, drops the hook and waits for the monitor thread to finish its
     * cleanup. process is read once into a local because the monitor thread may null it
     * concurrently; if it is already null, only the log line runs.
     */
    public void killWithoutMercy() throws IOException, InterruptedException {
        Process p = process;
        logger.warn("Killing kernel " + getId() + " pid=" + DKUtils.getPid(p));
        if(p != null) {
            assert thread != null;
            DKUtils.killProcessTree(p);
            tryUnregisterHook();
            thread.join();
            thread = null;
        }
    }

    /**
     * Polls every 50 ms: fails at once if the monitor has seen the process exit, pings once a port
     * is registered, and returns on the first successful ping. The deadline is computed in long,
     * e.g. 600000 ms times 1_000_000 gives 600,000,000,000 ns, which would overflow an int.
     */
    private void waitStarted() throws Exception{
        int loops = 0;
        long start = System.nanoTime();
        while(System.nanoTime() - start < startTimeoutMs * 1_000_000L) {
            loops++;

            if (process == null) {
                logger.error("Job execution process died before start");
                throw new Exception("Job execution process died before start", processExitException);
            } else {
                if (port != 0) {
                    try {
                        ping();
                        return;
                    } catch(Exception e) {
                        // Kernel is not yet ready
                        logger.info("Kernel has registered but is not yet ready:" + e.getMessage());
                    }
                } else {
                    // With 50 ms sleeps this message appears roughly every 2.5 seconds.
                    if (loops % 50 == 0) {
                        logger.info("Job execution kernel has not yet registered");
                    }
                }
            }
            // The flag is tested without being cleared, and the wait ends with an
            // InterruptedException.
            if(Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Waiting for start of job kernel was interrupted");
            }
            DKUtils.unsafeSleep(50);
        }
        throw new Exception("Timeout reached when starting new kernel: " + startTimeoutMs + "ms");
    }
    
    <T> T executeCommand(String command, Object arg, Class<T> responseClazz, int timeout) throws IOException {
        // POSTs the argument as JSON to /kernel/pintercom/<command> on the registered port with
        // the shared secret header, and parses a 200 body into responseClazz. Only
        // NoHttpResponseException is turned into a death report; other IOExceptions propagate as
        // they are.
        try {
            HttpPost pm = null;
            if(EncryptedRPC.enabled()) {
                pm = new HttpPost("https://localhost:" + port + "/kernel/pintercom/" + command);
            } else {
                pm = new HttpPost("http://localhost:" + port + "/kernel/pintercom/" + command);
            }
            pm.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(true));
            if (arg != null) {
                pm.setEntity(JSON.toHttpEntity(arg));
            }

            // Both the connect timeout and the read timeout are set per request from the caller's
            // value.
            HttpConnectionParams.setConnectionTimeout(pm.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(pm.getParams(), timeout);

            HttpResponse resp = client.execute(pm);
            int code = resp.getStatusLine().getStatusCode();

            String ret;
            try {
                // The body is read fully before the connection is released back to the client.
                ret = new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8");
            } finally {
                pm.releaseConnection();
            }

            // On a non-200 code the body is first parsed as a SerializedError and rethrown as an
            // API error; if it is not valid JSON, an IOException with the code and body is thrown.
            if (code != 200) {
                logger.error("Received error to command " + command + " httpcode " + code);
                logger.error("Body " + ret);
                try {
                    SerializedError apiErr = JSON.parse(ret, SerializedError.class);
                    throw new APIError.SerializedErrorException(apiErr);
                } catch (JsonParseException e) {
                    throw new IOException("Method failed: " + code + "/" + ret);
                }
            }

            T ed = (T) JSON.parse(ret, responseClazz);
            return ed;

        } catch(NoHttpResponseException e) {
            // The job process may have died: give it a short time to report its return code
            Integer returnCode = null;
            // Up to 10 checks 100 ms apart, about one second, for the monitor thread to publish
            // savedReturnCode.
            for (int i = 0; i < 10; i++) {
                DKUtils.unsafeSleep(100);
                returnCode = savedReturnCode;
                if (returnCode != null) {
                    break;
                }
            }
            if (returnCode != null) {
                SmartLogTail tail = null;
                if (smartLogTailBuilder != null ) {
                    tail = smartLogTailBuilder.get();
                }
                // Exit code 137 is reported as a kill, 0 as a death without error code, and any
                // other value with its code.
                if (returnCode == 137) {
                    throw new ProcessDiedException("Job process died (killed - maybe out of memory ?)", tail,
                            ExceptionWithDebuggingHint.DebuggingHint.CHECK_JOB_LOG, returnCode);
                } else if (returnCode == 0) {
                    throw new ProcessDiedException("Job process died - without error code", tail, ExceptionWithDebuggingHint.DebuggingHint.CHECK_JOB_LOG, returnCode);
                } else {
                    throw new ProcessDiedException("Job process died (exit code: " + returnCode + ")", tail, ExceptionWithDebuggingHint.DebuggingHint.CHECK_JOB_LOG, returnCode);
                }
            } else {
                // No exit code appeared within the wait, so only the original exception is
                // attached.
                throw new ProcessDiedException("Job process seems to have died", e);
            }
        }
    }


    public String getId() {
        return id;
    }


    public void sentence() {
        throw new UnsupportedOperationException("should not arrive here (yet)");
    }

    /**
     * Attaches a job under the handle lock, so later log and console lines go to its output.log,
     * then writes the hello header lines there; a write failure is only logged.
     */
    private void setJob(String projectKey, String id) {
        synchronized (this) {
            this.currentJobId = id;
            this.currentJobProjectKey = projectKey;
            // The first log must be done after the assign of current file stuff, because logging is file-sensitive
            try (FileOutputStream fos = new FileOutputStream(new File(getJobFolder(), "output.log"), true);
                    Writer wr = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                
                for(String line: MainUtils.getHelloMessages("jek")) {
                    wr.append(line);
                    wr.append("\n");
                }
            } catch (Exception e) {
                logger.warn("Unable to write context info header in log", e);
            }
        }
    }

    /**
     * Detaches the job under the same lock; later lines go to the logger.
     */
    public void release() {
        synchronized (this) {
            this.currentJobId = null;
            this.currentJobProjectKey = null;
        }
    }
    
    /**
     * Carries no fields; ping only needs the call to succeed.
     */
    static class PingRequest {
    }

    /**
     * Fails without any network call once the monitor has cleared process; the parsed response is
     * discarded.
     */
    public void ping() throws IOException {
        if (process == null) {
            throw new IOException("Process has died");
        }
        executeCommand("ping", new PingRequest(), PingResponse.class, pingTimeoutMs);
    }


    public boolean isSentenced() {
        throw new IllegalArgumentException("JEK cannot be sentenced (yet)");
    }


    public void checkHealthAtEnd() {
        throw new IllegalArgumentException("JEK has not health check (yet)");
    }

    /**
     * All actions that must be performed before the kernel is actually returned to the caller
     */
    public void acquire(String jobId, AuthCtx authCtx, String projectKey) {
        // Attaching the job is the only step done here.
        setJob(projectKey, jobId);
    }


    /**
     * Called through the manager when the kernel process reports in; setting a non-zero port is
     * what lets waitStarted begin pinging.
     */
    public void onRegister(int port, int jvmPID) {
        logger.info("Registered kernel "+ id +" on port " + port);
        this.port = port;
        this.jvmPID = jvmPID;
    }


    static Logger logger = Logger.getLogger("dku.jobs.kernel");
}
