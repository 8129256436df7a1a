package com.daltetra.dip.security.process;

import com.daltetra.dip.resourceusage.WithMaybePid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared interface for processes run directly or through an exec wrapper
 */
public interface IsolableProcess extends WithMaybePid {
    public void start() throws IOException;
    public void niceKill() throws IOException;
    public void evilKill() throws IOException;
    /**
     * Tries a soft stop first and escalates to a hard kill only if the process outlives it.
     */
    /** Kills the process and its descendants */
    public void evilKillTree() throws IOException;
    public void evilKillWholeTree() throws IOException;
    public void niceThenEvilKill() throws IOException;
    public int waitFor() throws InterruptedException;
    public OutputStream getOutputStream() throws IOException;
    public InputStream getInputStream() throws IOException;
    public InputStream getErrorStream() throws IOException;

    /**
     * PID of the process doing the work, which for a wrapped run is reported by the wrapper.
     */
    public int getWorkingPid();
}
