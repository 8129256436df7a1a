/*
 * Checks that a plugin probe whose descriptor sets handlesManagedFolder yields a computer that
 * accepts a managed folder target.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.MetricTargetType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The Python computer of a plugin probe takes the targets that the plugin declares. */
class CustomPythonProbeTypeTest {
    @Test
    void probeDeclaringManagedFoldersIsRunOnAManagedFolder() {
        CustomPythonProbeDesc desc = new CustomPythonProbeDesc();
        desc.handlesManagedFolder = true;
        CustomPythonProbeType type = new CustomPythonProbeType(new LoadedPythonProbe("e", "p", "py_plugin_p_e", desc), null);
        // The metric's first argument equals the probe's third constructor argument, so the metric
        // refers to the same loaded probe.
        CustomPythonProbeType.CustomPythonMetric primer = new CustomPythonProbeType.CustomPythonMetric("py_plugin_p_e", "__primer__", Type.STRING, "probe", "e");

        // Every handles argument except the metric and the target type is null; the test counts a
        // non-null result as acceptance.
        assertNotNull(type.getComputers(null).get(0).handles(null, null, primer, null, MetricTargetType.MANAGED_FOLDER, null));
    }
}
