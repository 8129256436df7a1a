/*
 * Keeps per-login lists of won achievements in one global JSON file that is read and written
 * through the transaction layer. getforUser reads the file through the transaction already
 * attached to the caller and pads the user's list with an unwon entry for each enum value missing
 * from it. win hands work to a single background thread that opens a write transaction as the
 * given user, appends the achievement if it is absent, writes the whole file back, publishes an
 * event and commits; it only submits that work when isEnabled returns true. resetSessionTimer
 * separately tracks per-token session start and refresh times in memory, under the instance lock.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.AchievementEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AchievementsService {
    @Autowired private PubSubService pubSub;
    @Autowired private TransactionService transactionService;

    /**
     * A single thread runs win tasks one after another, so two read-modify-write cycles on the
     * achievements file started by this service never run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("AchievementsService-%d").build());

    /**
     * Constants are stored in the file by their toString name, so renaming one leaves entries
     * written under the old name, and getforUser then adds a fresh unwon entry under the new name.
     */
    public static enum AchievementId {
        LETS_GET_COOKING,
        APPRENTICE_BARTENDER,
        NOT_QUITE_PARKINSON,
        OH_NOES_JOB_FAILED,
        MY_FIRST_JOB,
        STING_OF_THE_BEE,
        ALL_ON_BOARD,
        SLOW_SHAKE_1,
        SLOW_SHAKE_2,
        SLOW_SHAKE_3,
        CODE_SAMPLE_WIZZARD,
        LIGHT_THE_SPARK,
        IT_HAD_TO_BE_DONE,
        TEAM_PLAYER,
        COLORS_OF_THE_WIND,
        WE_ARE_ALCHEMISTS,
    }

    /**
     * Both fields are epoch milliseconds from System.currentTimeMillis.
     */
    static class SessionTimer {
        long started;
        long refreshed;
    }

    /**
     * Keyed by session token; this is a plain HashMap, so its thread safety depends on
     * resetSessionTimer being synchronized.
     */
    private Map<String, SessionTimer> sessionLastActive = new HashMap<>();

    /**
     * The first call for a token creates a timer with both times set to now. Example: a call
     * 100000 ms after the last refresh exceeds 90000 and starts a new session; a call 60000 ms
     * after the refresh and 200000 ms after the start moves refreshed; a call 400000 ms after the
     * start leaves refreshed unchanged, so the next gap is measured from the older refresh.
     */
    public synchronized void resetSessionTimer(final AuthCtx user, final String token) throws IOException {
        long now = System.currentTimeMillis();
        SessionTimer timer = sessionLastActive.get(token);
        if (timer == null) {
            timer = new SessionTimer();
            timer.refreshed = now;
            timer.started = now;
            sessionLastActive.put(token, timer);
        }

        if (now - timer.refreshed > 90000) {
            // New session
            timer.started = now;
            timer.refreshed = now;
        } else if (now - timer.started <= 1800000 && now - timer.started <= 300000) {
            timer.refreshed = now;
        }
    }

    /**
     * One file holds every user's data, so each win rewrites the whole map.
     */
    private static final RelFile achievementsFile = RelFile.global("achievements.json");


    /**
     * wonOn stays 0 in the placeholder entries that getforUser adds for achievements not yet won.
     */
    static class Achievement {
        public String id;
        public long wonOn;
    }

    public static class UserAchievements {
        public List<Achievement> achievements = new ArrayList<>();

        UserAchievements() {
        }
    }

    /**
     * Top-level shape of the stored file; getforUser looks entries up by the login it is given,
     * while win keys them by the transaction user's associated login.
     */
    public static class AchievementsFile {
        public Map<String, UserAchievements> won = new HashMap<>();
    }

    public AchievementsService() throws IOException {
    }

    /**
     * Reads through whatever transaction is attached to the calling thread, so callers must begin
     * one first; in win the write transaction opened just before serves.
     */
    private AchievementsFile read() throws IOException {
        final TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectDefault(achievementsFile, AchievementsFile.class);
    }

    private void write(RWTransaction t, AchievementsFile file) throws IOException {
        t.writeObject(achievementsFile, file);
    }

    /**
     * Stored entries come first, then placeholders in enum order; entries in the file that match
     * no enum value are kept. Example: a user who has won only MY_FIRST_JOB gets at least 16
     * entries back, of which only that one has a nonzero wonOn.
     */
    public UserAchievements getforUser(String login) throws IOException {
        final AchievementsFile data = read();
        UserAchievements ua = data.won.get(login);
        if (ua == null) {
            ua = new UserAchievements();
        }
        for (AchievementId id : AchievementId.values()) {
            boolean found = false;
            for (Achievement a : ua.achievements) {
                if (a.id.equals(id.toString())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                final Achievement notWon = new Achievement();
                notWon.id = id.toString();
                ua.achievements.add(notWon);
            }
        }
        return ua;
    }

    private boolean isEnabled() {
        return false;
    }

    /**
     * Returns at once; the work runs later on the executor and its failures only reach the log.
     */
    public void win(final AuthCtx usr, final AchievementId id) {
        if (isEnabled()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(usr)) {
                        final AchievementsFile data = read();
                        // The map key is taken from the transaction's user, not from usr directly.
                        UserAchievements ua = data.won.get(t.getUser().getAssociatedDSSUserMand());
                        if (ua == null) {
                            ua = new UserAchievements();
                            data.won.put(t.getUser().getAssociatedDSSUserMand(), ua);
                        }
                        for (Achievement a : ua.achievements) {
                            if (a.id.equals(id.toString())) {
                                // Returning here closes the transaction through try-with-resources
                                // without a commit, so nothing is written or published.
                                return; // already got it
                            }
                        }

                        Achievement won = new Achievement();
                        won.wonOn = System.currentTimeMillis();
                        won.id = id.toString();
                        ua.achievements.add(won);
                        // The whole map goes back through the same transaction it was read from.
                        write(t, data);
                        pubSub.publish(new AchievementEvent(t.getUser().getAssociatedDSSUserMand(), id));
                        t.commit("Won achievement!");
                    } catch (Exception e) {
                        // Catches every exception so that a failed award is logged and the caller
                        // is never told.
                        logger.error("Failed to win achievement", e);
                    }
                }
            });
        }
    }

    private static Logger logger = Logger.getLogger("dip.services.achievements");
}
