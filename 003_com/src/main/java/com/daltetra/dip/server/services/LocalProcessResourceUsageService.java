/*
 * Looks up the CPU and resident memory of one local process in the machine-wide snapshot last kept
 * by the reporting service. The snapshot is scanned process group by process group. The first
 * process whose pid matches is returned as a Snapshot. An empty Optional means the service is
 * absent, the pid is not positive, no snapshot exists, or no process matched.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.resourceusage.MachineResourceUsageMonitor;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalProcessResourceUsageService {

    /**
     * Optional bean. When it is missing the field stays null, and every lookup returns empty.
     */
    @Autowired(required = false)
    private MachineResourceUsageReportingService reportingService;

    public Optional<Snapshot> getSnapshotForPid(int pid) {
        // A pid of 0 or below is never matched.
        if (pid <= 0 || reportingService == null) {
            return Optional.empty();
        }

        MachineResourceUsageMonitor.MachineSnapshot machineSnapshot = reportingService.getLastSnapshot();
        // No fresh sample is taken. The result is only as recent as the last snapshot stored by
        // the reporting service.
        if (machineSnapshot == null || machineSnapshot.processGroups() == null) {
            return Optional.empty();
        }

        for (MachineResourceUsageMonitor.ProcessGroupSnapshot group : machineSnapshot.processGroups()) {
            // Null groups, null process lists and null processes are skipped, not treated as
            // errors.
            if (group == null || group.processes == null) {
                continue;
            }
            for (MachineResourceUsageMonitor.ProcessSnapshot process : group.processes) {
                if (process == null) {
                    continue;
                }
                if (process.pid() != pid) {
                    continue;
                }
                // CPU is user plus system time. For example, cpuUser 1.5 and cpuSystem 0.5 give
                // 2.0. Memory is the RSS in MB, unchanged.
                return Optional.of(new Snapshot(process.cpuUser() + process.cpuSystem(), process.vmRssMB()));
            }
        }
        return Optional.empty();
    }

    public static class Snapshot {
        private final double cpu;
        private final long memoryRSSMB;

        public Snapshot(double cpu, long memoryRSSMB) {
            this.cpu = cpu;
            this.memoryRSSMB = memoryRSSMB;
        }

        public double cpu() {
            return cpu;
        }

        public long memoryRSSMB() {
            return memoryRSSMB;
        }
    }
}
