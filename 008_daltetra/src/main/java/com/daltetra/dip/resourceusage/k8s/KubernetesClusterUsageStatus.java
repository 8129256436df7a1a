/*
 * Holds a snapshot of one cluster's pods: a cluster id plus a status object whose list of pod
 * descriptions starts empty rather than null.
 */
package com.daltetra.dip.resourceusage.k8s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KubernetesClusterUsageStatus {
    public String clusterId;

    public KubernetesClusterPodsStatus podsStatus;

    public static class KubernetesClusterPodsStatus {
        List<PodDescription> pods = new ArrayList<>();
    }

    static class PodDescription {
        String name;
        String namespace;
        Map<String, String> labels = new HashMap<>();
        Map<String, String> annotations = new HashMap<>();

        String phase;
        String hostIP; // node

        /**
         * These request, limit and current-usage fields are boxed Integer or Long, so each can
         * stay null when no value was set, unlike a primitive that would read as zero.
         */
        Integer cpuRequestMillis;
        Integer memoryRequestMB;
        Integer cpuLimitMillis;
        Integer memoryLimitMB;

        Integer cpuCurrentMillis;
        Long memoryMB;

    }
}
