/*
 * Starts the document-extraction kernel process as a RegularProcess of type ML_KERNEL. On Linux,
 * startMLKernelProcess first has addCGroupStartupGateOnLinux wrap the command in a shell that
 * waits for one line on stdin, then releases it by writing a newline once start() has returned.
 * Any IOException during start or release goes through killProcessAfterStartupFailure before it is
 * rethrown.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class DocumentExtractionProcessLauncher {
    private DocumentExtractionProcessLauncher() {}

    static RegularProcess startMLKernelProcess(ProcessBuilder processBuilder,
                                               File workingDirectory,
                                               AuthCtx authCtx,
                                               String projectKey) throws IOException {
        boolean hasCGroupStartupGate = addCGroupStartupGateOnLinux(processBuilder);
        final RegularProcess process = new RegularProcess(processBuilder, workingDirectory,
                GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL, authCtx, projectKey);
        try {
            process.start();
            // The gate must be released here, or the wrapped child stays blocked on its read
            // forever; a failed write also ends in the catch below.
            if (hasCGroupStartupGate) {
                process.getOutputStream().write('\n');
                process.getOutputStream().flush();
            }
            return process;
        } catch (IOException e) {
            killProcessAfterStartupFailure(process, e);
            throw e;
        }
    }

    static boolean addCGroupStartupGateOnLinux(ProcessBuilder processBuilder) {
        // The match is exact apart from case, so other Unix systems run the command unwrapped.
        if (!"Linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            return false;
        }

        // Wrap the command so that the child waits for a line on stdin before exec'ing the real command
        List<String> gatedCommand = new ArrayList<>(processBuilder.command().size() + 4);
        gatedCommand.add("/bin/sh");
        gatedCommand.add("-c");
        gatedCommand.add("read -r dku_cgroup_startup_gate && exec \"$@\"");
        gatedCommand.add("dku-cgroup-startup-gate");
        gatedCommand.addAll(processBuilder.command());
        // This mutates the caller's builder, and each call wraps the command again, so it must run
        // once per builder.
        processBuilder.command(gatedCommand);
        return true;
    }

    private static void killProcessAfterStartupFailure(RegularProcess process, IOException startupFailure) {
        // Best-effort cleanup is appropriate only when a process actually started.
        if (process.getPidIfAvailable() <= 0) {
            return;
        }
        try {
            process.evilKillWholeTree();
        } catch (IOException killFailure) {
            // Kill errors are attached to the startup exception so the caller still receives the
            // original failure.
            startupFailure.addSuppressed(killFailure);
        }
    }
}
