package com.daltetra.fm.cloud;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;
import java.util.Random;

/**
 * Common static methods for the classes implementing
 * {@link CloudNetworkService}.
 * 
 */
public class CloudNetworkServiceUtils {

    /**
     * The B and C bounds are shared with nextInt below, where the upper bound is exclusive, so 200
     * itself is never drawn.
     */
    private static final int FIRST_B = 150;
    private static final int LAST_B = 200;
    private static final int FIRST_C = 150;
    private static final int LAST_C = 200;

    /**
     * Find - at random - an available private CIDR of the form 10.XX.YY.0/24,
     * with XX and YY in the range 150-199.
     */
    public static String findUniqueCIDR(DatabaseAccessService dbService) {
        Random rand = new Random();
        while (true) {
            // nextInt(200 - 150) yields 0..49, so b is 150..199. With c the same, there are 50 *
            // 50 = 2500 possible CIDRs.
            int b = FIRST_B + rand.nextInt(LAST_B - FIRST_B);
            int c = FIRST_C + rand.nextInt(LAST_C - FIRST_C);
            String cidr = "10." + b + "." + c + ".0/24";

            List<VirtualNetwork> results = dbService.listResults(VirtualNetwork.class,
                    "SELECT vn FROM virtualnetwork vn where vn.managedCidr = ?1", cidr);
            // Each draw is independent, so a CIDR already seen as taken can be drawn again. The
            // loop only ends once a CIDR matches no virtual network.
            if (results.size() == 0) {
                return cidr;
            } else {
                logger.warnV("CIDR %s already used, trying again", cidr);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.cloud.network");
}
