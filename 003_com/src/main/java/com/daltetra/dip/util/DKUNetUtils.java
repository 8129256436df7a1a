/*
 * Picks a random local TCP port that is free to bind, taking the range from application params,
 * from the fixed 32000–32767 range, or from the caller.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Random;

import org.apache.log4j.Logger;

public class DKUNetUtils {
    private static Logger logger = Logger.getLogger("dku.utils.net");

    private static final Random fgRandom = new Random(System.currentTimeMillis());
    public static int findUnusedPort() throws IOException {
        Params params = ApplicationConfigurator.getParams();
        // Range comes from params, falling back to 2000–65500 when unset.
        int low = params.getIntParam("dku.core.findUnusedPort.range.low", 2000);
        int high = params.getIntParam("dku.core.findUnusedPort.range.high", 65500);
        return findUnusedPort(low, high);
    }
    
    public static int findUnusedK8SPort() throws IOException {
        return findUnusedPort(32000, 32767);
    }
    
    public static int findUnusedPort(int low, int high) throws IOException {
        // Ten random attempts: a BindException (port taken) retries silently, other IOExceptions
        // are logged then retried, and after the tenth failure an IOException is thrown.
        for (int i = 0; i < 10; ++i) {
            // nextFloat is in [0,1), so the port lies in [low, high); e.g. 0.5 with 32000–32767
            // gives 383+32000 = 32383.
            int port = (int)(fgRandom.nextFloat() * (high - low)) + low;
            
            try {
                // Binding succeeds only if the port is free; closing at once releases it for the
                // caller.
                ServerSocket s = new ServerSocket(port);
                s.close();
                return port;
            } catch (BindException e) {
                // Try again
            } catch (IOException e) {
                logger.warn("Failure while finding unused port, will retry", e);
            }
        }
        throw new IOException("Failed to find a unused port after several attempts");
    }
}
