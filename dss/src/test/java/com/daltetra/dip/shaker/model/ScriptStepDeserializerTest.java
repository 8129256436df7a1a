/*
 * Configures the app on a temporary home, loads ScriptStep, and parses one processor step's JSON
 * to check that its name field comes back unchanged.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A prepare script's steps as they are read back from the recipe's JSON */
class ScriptStepDeserializerTest {
    @Test
    void aProcessorStepKeepsTheNameTheUserGaveIt(@TempDir Path home) {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        ScriptStep.loadClass();
        // The step JSON carries metaType PROCESSOR, which the parse reads along with the processor
        // type and params.
        ScriptStep step = JSON.parse("{\"metaType\":\"PROCESSOR\",\"type\":\"StringTransformer\",\"name\":\"Upper names\","
                + "\"params\":{\"columns\":[\"name\"],\"mode\":\"TO_UPPER\"}}", ScriptStep.class);
        assertEquals("Upper names", step.name);
    }
}
