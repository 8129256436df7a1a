/*
 * Runs an OS process from a ProcessBuilder in a given directory. start launches the process,
 * records its pid and calls the subclass hook. It then starts one background thread that blocks
 * until the process exits and stores the exit code. The process counts as running while that
 * thread is alive, and waitFor joins the thread and returns the stored code. On Windows, a run
 * directory whose absolute path is longer than 250 characters is reached through a junction under
 * DIP_HOME/tmp/shortpath, which the waiting thread deletes after exit. The kill and stream methods
 * use the Process that start sets, so start must come first.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.InheritableNDC;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.log4j.Logger;

public abstract class AbstractIsolableProcess implements IsolableProcess {
    /**
     * start overwrites only the working directory of this builder. The command, environment and
     * other settings are left as the caller gave them.
     */
    private final ProcessBuilder def;
    private final File runDir;
    private final Thread waitingThread;
    /**
     * Assigned in start before the waiting thread is started, so the thread sees it. It is also
     * read by the kill and stream methods.
     */
    private Process p;
    /**
     * The junction that start created, or null if there is none or it has been deleted. A failed
     * delete leaves it set.
     */
    private File linkedDirToCleanUp;

    
    /**
     * Stays 0 until start has launched the process.
     */
    private int pid = 0;
    /**
     * Stays -1 until the process exits, and also if the wait is interrupted. A timed waitFor that
     * returns early therefore yields -1.
     */
    private int returnCode = -1;

    /** How much the process's start is logged: SILENT for processes that are run over and over, such as polls. */
    public enum Chattiness {
        NORMAL,
        SILENT
    }

    private Chattiness chattiness = Chattiness.NORMAL;

    public void setChattiness(Chattiness chattiness) {
        this.chattiness = chattiness;
    }

    public AbstractIsolableProcess(ProcessBuilder def, File runDir) {
        this.def = def;
        this.runDir = runDir;
        // Created here but started only at the end of start. A Thread can be started once, so a
        // second start on the same instance fails.
        this.waitingThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("RegularExec-" + Thread.currentThread().getId());
                    InheritableNDC.inheritNDC();
                    returnCode = p.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Unexpected interruption!!!!", e);
                } finally {
                    // This runs however the wait ends, so the junction is removed after exit or
                    // interruption. The thread ends only after this step, so isRunning stays true
                    // until cleanup is done.
                    if (linkedDirToCleanUp != null) {
                        logger.info("Deleting junction: " + linkedDirToCleanUp.getAbsolutePath());
                        if(linkedDirToCleanUp.delete()) {
                            linkedDirToCleanUp = null;
                        } else {
                            logger.error("Failed to delete junction: " + linkedDirToCleanUp.getAbsolutePath());
                        }
                    }
                }
            }
        };
    }

    @Override
    public void start() throws IOException {
        // On Windows, run the process through a short junction when the run directory path is too long.
        if (DKUtils.isOsWindows() && runDir != null && runDir.getAbsolutePath().length() > 250) {
            File shortPath = new File(System.getenv("DIP_HOME") + "/tmp/shortpath/");
            if(!shortPath.exists()) {
                shortPath.mkdirs();
            }
            boolean shouldCreateJunction = false;
            File linkedDir = new File(shortPath, SecretKeyGenerator.generate(12));
            // An existing entry is reused only if its real path equals runDir. Otherwise it is
            // deleted and the junction is recreated.
            if(linkedDir.exists()) {
                Path realPath = linkedDir.toPath().toRealPath();
                if(realPath.compareTo(runDir.toPath()) != 0) {
                    linkedDir.delete();
                    shouldCreateJunction = true;
                }
            } else {
                shouldCreateJunction = true;
            }
            if(shouldCreateJunction) {
                DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();

                try {
                    logger.info("Creating junction: " + linkedDir.getAbsolutePath());
                    // mklink /J needs cmd.exe. Both paths are quoted so spaces survive. The
                    // command output is collected in logBuilder, and its tail becomes the message
                    // of the IOException on failure.
                    DKUtils.execAndLogThrows(new String[] { "cmd.exe", "/c", "mklink /J \"" + linkedDir.getAbsolutePath() + "\" \"" + runDir.getAbsolutePath() + "\"" }, null, logBuilder);
                    // Set only after the junction is created. A reused entry is never recorded, so
                    // it is not deleted afterwards.
                    linkedDirToCleanUp = linkedDir;
                } catch (InterruptedException | IOException e) {
                    throw new IOException("An error occurred when trying to create a symbolic link: " + String.join("\n", logBuilder.get().lines));
                }
            }
            this.def.directory(linkedDir);
        } else {
            this.def.directory(runDir);
        }
        if (chattiness != Chattiness.SILENT) logger.info("Starting process (regular)");
        try {
            p = def.start();
        } catch (IOException e) {
            // If the launch fails, the waiting thread never starts and its cleanup never runs, so
            // the new junction is deleted here.
            if (linkedDirToCleanUp != null && linkedDirToCleanUp.delete()) {
                linkedDirToCleanUp = null;
            }
            throw e;
        }
        pid = (int) DKUtils.getPid(p);
        if (chattiness != Chattiness.SILENT) logger.info("Process started with pid=" + pid);
        try {
            // The finally block starts the waiting thread even if the hook throws. This way
            // isRunning and waitFor still follow the live process, while the hook's exception
            // still leaves start.
            preStartHook(pid);
        } finally {
            waitingThread.start();
        }
    }

    /** Called with the pid once the process is started, before the waiting thread is started */
    public abstract void preStartHook(int pid) throws IOException;

    @Override
    public int getWorkingPid() {
        return pid;
    }

    @Override
    public int getPidIfAvailable() {
        return pid;
    }

    @Override
    public void niceKill() throws IOException {
        DKUtils.niceKill(p);
    }

    @Override
    public void evilKill() throws IOException {
        DKUtils.evilKill(p);
    }

    @Override
    public void evilKillTree() throws IOException {
        DKUtils.killProcessTree(p);
    }

    /**
     * For a process started here its tree is all there is to kill.
     */
    @Override
    public void evilKillWholeTree() throws IOException {
        DKUtils.killProcessTree(p);
    }

    @Override
    public void niceThenEvilKill() throws IOException {
        // Before start the waiting thread is not alive, so nothing is killed.
        if (isRunning()) {
            logger.info("Process is still running, sending SIGINT...");
            niceKill();
            
            try {
                // The code returned by the timed join is ignored, and isRunning is checked again
                // instead. The process gets 15 s after the nice kill and 5 s after the hard kill.
                waitFor(15 * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("Unexpected interruption", e);
            }
            if (isRunning()) {
                logger.info("Process is still running after 15000ms, sending SIGKILL...");
                evilKill();
                try {
                    waitFor(5 * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Unexpected interruption", e);
                }
                if (isRunning())
                    logger.info("Process is still alive after SIGINT and SIGKILL. Too strong for us...");
                else
                    logger.info("Process has been abruptly killed. Cleanup may be incomplete.");
            } else {
                logger.info("Process has been nicely interrupted!");
            }
        }
    }

    private boolean isRunning() {
        return waitingThread.isAlive();
    }

    /**
     * Uses Thread.join semantics, so a timeout of 0 waits without limit.
     */
    public int waitFor(long timeout) throws InterruptedException {
        waitingThread.join(timeout);
        return returnCode;
    }

    @Override
    public int waitFor() throws InterruptedException {
        waitingThread.join();
        return returnCode;
    }

    @Override
    public OutputStream getOutputStream() {
        return p.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return p.getInputStream();
    }

    @Override
    public InputStream getErrorStream() throws IOException {
        return p.getErrorStream();
    }

    private static Logger logger = Logger.getLogger("dku.security.process");
}
