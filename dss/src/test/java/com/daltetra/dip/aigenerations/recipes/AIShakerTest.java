/*
 * The tests call postValidate on generated recipe JSON and expect null when each StringTransformer
 * step is well formed, and an error message naming the problem when it is not.
 */
package com.daltetra.dip.aigenerations.recipes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AIShakerTest {

    @Test
    void generatedPrepareStepsAreCheckedBeforeTheRecipeIsOffered() {
        AIRecipe shaker = new AIShaker();
        // A null result means the steps passed, so TO_UPPER is an accepted mode.
        assertNull(shaker.postValidate("{\"steps\": [{\"type\": \"StringTransformer\", \"params\": {\"mode\": \"TO_UPPER\"}}]}"));
        // An unknown mode is reported with its value echoed back, so tests and callers can match
        // on the exact text.
        assertEquals("Invalid StringTransformer mode: SHOUT",
                shaker.postValidate("{\"steps\": [{\"type\": \"StringTransformer\", \"params\": {\"mode\": \"SHOUT\"}}]}"));
        // A step without a params object gets its own message rather than a mode error.
        assertEquals("StringTransformer must have a 'params' object",
                shaker.postValidate("{\"steps\": [{\"type\": \"StringTransformer\"}]}"));
    }
}
