/*
 * Records per-login timestamps of session activity and of successful and failed logins in one JSON
 * map stored through the native cache. Each update reads the whole map, sets one field of one
 * entry to the current time in milliseconds, and writes the whole map back. The two updaters are
 * synchronized so their read-modify-write cycles don't interleave. Readers get the same map, or a
 * new empty one when the file is absent.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.NativeCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class UsersActivityDAO {
    private static final Logger logger = Logger.getLogger("dku.users.informative_last_activity.files");

    /**
     * Single file holding the entries of every user.
     */
    private static final RelFile dataFile = new RelFile(RelFile.global("run"), "user-last-activity.json");
    private final ReadWriteFS cache;

    public UsersActivityDAO() throws IOException {
        cache = NativeCache.build(ApplicationConfigurator.getBaseFolderF());
    }

    public synchronized void updateUserLastSessionActivity(String userLogin) {
        try {
            UserLastActivityFile f = readSessionsFile(true);
            // A login seen for the first time gets a new entry whose timestamps are all zero.
            UserLastActivity userLastActivity = f.getOrDefault(userLogin, new UserLastActivity(userLogin));
            userLastActivity.lastSessionActivity = System.currentTimeMillis();
            f.put(userLogin, userLastActivity);
            // Read or write failures end in the catch below and are logged, not thrown to the
            // caller.
            cache.writeObject(dataFile, f);
        } catch (Exception e) {
            logger.error("Failed to read user-last-activity.json file", e);
        }
    }

    public synchronized void updateUserLastLogin(String userLogin, Boolean success) {
        try {
            UserLastActivityFile f = readSessionsFile(true);
            UserLastActivity userLastActivity = f.getOrDefault(userLogin, new UserLastActivity(userLogin));
            // A null success flag throws on unboxing, which the catch below logs.
            if (success) {
                userLastActivity.lastSuccessfulLogin = System.currentTimeMillis();
            } else {
                userLastActivity.lastFailedLogin = System.currentTimeMillis();
            }
            f.put(userLogin, userLastActivity);
            cache.writeObject(dataFile, f);
        } catch (Exception e) {
            logger.error("Failed to read user-last-activity.json file", e);
        }
    }

    public UserLastActivity getUserLastActivity(String userLogin) throws IOException {
        // Passing false lets the read error of a corrupt file reach the caller; a missing file
        // still yields a default entry.
        UserLastActivityFile f = readSessionsFile(false);
        return f.getOrDefault(userLogin, new UserLastActivity(userLogin));
    }

    public Map<String, UserLastActivity> getAllUsersActivity(boolean recreateOnError) throws IOException {
        return readSessionsFile(recreateOnError);
    }

    private UserLastActivityFile readSessionsFile(boolean recreateOnError) throws IOException {
        if (cache.isFile(dataFile)) {
            try {
                // A null result is handled like a missing file.
                UserLastActivityFile f = cache.readObjectUnsafe(dataFile, UserLastActivityFile.class);
                if (f != null) {
                    return f;
                } else {
                    logger.warn("Found empty or incorrect user-last-activity.json file, will recreate");
                }
            } catch (Exception e) {
                // Updaters pass true, so a corrupt file is replaced by their next write instead of
                // stopping every update.
                if (recreateOnError) {
                    logger.warn("Failed to read user-last-activity.json file, will recreate", e);
                } else {
                    throw e;
                }
            }
        }
        return new UserLastActivityFile();
    }

    public static class UserLastActivityFile extends HashMap<String, UserLastActivity> {
    }

}
