/*
 * Calls the private isPodUnschedulable by reflection on a pod JSON shaped like kubectl output. The
 * pod is Pending but has a PodScheduled condition set True two minutes ago.
 */
package com.daltetra.dip.containers.exec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The cluster monitoring's pod count: which pods, as kubectl lists them, count as unschedulable. */
class KubernetesClusterServiceTest {

    @Test
    void aScheduledPodStillPullingItsImagesIsNotUnschedulable() throws Exception {
        Method unschedulable = KubernetesClusterService.class.getDeclaredMethod("isPodUnschedulable", JsonObject.class);
        unschedulable.setAccessible(true);
        JsonObject pod = JsonParser.parseString("{\"status\":{\"phase\":\"Pending\",\"conditions\":[{\"type\":\"PodScheduled\",\"status\":\"True\","
                + "\"lastTransitionTime\":\"" + Instant.now().minusSeconds(120) + "\"}]}}").getAsJsonObject();

        // A pod that is scheduled but still starting must give false.
        assertFalse((Boolean) unschedulable.invoke(new KubernetesClusterService(), pod));
    }
}
