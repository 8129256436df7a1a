/*
 * Starts a local history future whose computation throws, then waits on it by its id and checks
 * that the computation's error is raised. DKUApp is set up on a temporary folder before the
 * service is created.
 */
package com.daltetra.dip.futures;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.DSSAuthCtx;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Waiting on a history future that fails gives its error, not a response without a result. */
class FutureHistoryServiceTest {
    @TempDir
    Path home;

    @Test
    void waitingOnAFailedLocalFutureRaisesItsError() throws Exception {
        // Both arguments point at the same temporary folder that the test gets.
        DKUApp.configureNoConfig(home.toString(), home.toString());
        FutureHistoryService service = new FutureHistoryService();
        // The future is registered under the id "failing", which is the id later given to
        // waitForFinalResponse.
        service.startLocalFuture("failing", new FutureHistoryService.HistoryFutureThread<String>(DSSAuthCtx.newNone()) {
            @Override
            protected String compute() {
                // The assertion looks for this exact message in the raised error, so the two must
                // stay the same.
                throw new IllegalStateException("the input is not usable");
            }

            @Override
            public FuturePayload getPayload() {
                // No payload is given, because only the failure is checked.
                return null;
            }
        });
        APIError.SerializedErrorException e = assertThrows(APIError.SerializedErrorException.class,
                () -> service.waitForFinalResponse("failing"));
        assertTrue(e.getMessage().contains("the input is not usable"));
    }
}
