/*
 * Pairs a Git process builder with the ssh-agent it may rely on, and stops that agent when closed.
 */
package com.daltetra.dip.transactions.git;

public class GitRemoteProcess implements AutoCloseable {
    private final ProcessBuilder processBuilder;
    private final String sshAgentPid;
    private final String sshAuthSock;

    public GitRemoteProcess(ProcessBuilder pb, String pid, String sock) {
        this.processBuilder = pb;
        this.sshAgentPid = pid;
        this.sshAuthSock = sock;
    }

    public ProcessBuilder getProcessBuilder() {
        return processBuilder;
    }

    @Override
    public void close() {
        // Runs ssh-agent -k against this agent's pid and socket and waits for it to finish; any
        // failure is swallowed, so close never throws.
        if (sshAgentPid != null && sshAuthSock != null) {
            try {
                ProcessBuilder kill = new ProcessBuilder("ssh-agent", "-k");
                kill.environment().put("SSH_AGENT_PID", sshAgentPid);
                kill.environment().put("SSH_AUTH_SOCK", sshAuthSock);
                kill.start().waitFor();
            } catch (Exception ex) {
            }
        }
    }
}
