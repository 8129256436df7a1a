/*
 * Keeps user sessions in a single JSON file under the global run folder, reached through a native
 * cache over the base folder. Each public method is synchronized, reads the whole SessionsFile,
 * changes or searches its tokens list, and writes the whole file back when it changed. Lookups by
 * access or identity token first drop sessions whose forced expiry has passed, so expired entries
 * vanish as a side effect of reads. A missing, empty or unreadable file counts as no sessions and
 * is replaced on the next addition.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.NativeCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class FileBasedSessionsDAO implements SessionsDAO {
    private static Logger logger = Logger.getLogger("dku.sessions.files");
    private final static RelFile dataFile = new RelFile(RelFile.global("run"), "user-sessions.json");
    private final ReadWriteFS cache;

    public FileBasedSessionsDAO() throws IOException {
        cache = NativeCache.build(ApplicationConfigurator.getBaseFolderF());
    }

    @Override
    public synchronized void addSession(String userLogin,
            UserSession ut) throws IOException {
        // Goes through readSessionsFile, so a corrupt file is replaced by a new list holding only
        // this session instead of failing.
        SessionsFile f = readSessionsFile();
        // The login is stamped onto the session here, overwriting any user already set on it.
        ut.user = userLogin;
        f.tokens.add(ut);
        cache.writeObject(dataFile, f);
    }

    @Override
    public synchronized void removeExistingSessionsForUser(String userLogin) throws IOException {
        if (!cache.isFile(dataFile)) return;
        // Reads the file directly, so a read error is not caught and logged here as it is in
        // readSessionsFile.
        SessionsFile f = cache.readObjectUnsafe(dataFile, SessionsFile.class);
        if (f == null) return;
        ListIterator<UserSession> utit = f.tokens.listIterator();
        while(utit.hasNext()) {
            UserSession userSession = utit.next();
            // A null login matches nothing, yet the file is still rewritten unchanged.
            if (userLogin != null && userLogin.equals(userSession.user)) {
                utit.remove();
            }
        }
        cache.writeObject(dataFile, f);
    }

    @Override
    public synchronized void removeSession(String accessToken) throws IOException {
        if (!cache.isFile(dataFile)) return;
        SessionsFile f = cache.readObjectUnsafe(dataFile, SessionsFile.class);
        if (f == null) return;
        ListIterator<UserSession> utit = f.tokens.listIterator();
        while(utit.hasNext()) {
            UserSession userSession = utit.next();
            // Every session with a matching access token is removed, not only the first.
            if (userSession.accessToken.equals(accessToken)) {
                utit.remove();
            }
        }
        cache.writeObject(dataFile, f);
    }

    @Override
    public synchronized UserSession getUserLoginWithSession(String accessToken) throws IOException {
        // Without the file there can be no session, so null is returned and no file is created.
        if (cache.isFile(dataFile)) {
            SessionsFile f = readSessionsFile();
            // Expired sessions are removed and saved before searching, so an expired token finds
            // nothing and returns null.
            cleanupExpired(f);
            for (UserSession ut : f.tokens) {
                if (ut.accessToken.equals(accessToken)) {
                    return ut;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized UserSession getUserLoginWithIdentity(String identityToken) throws IOException {
        if (cache.isFile(dataFile)) {
            SessionsFile f = readSessionsFile();
            cleanupExpired(f);
            for (UserSession ut : f.tokens) {
                // Same scan as the access-token lookup but matching identityToken; the first match
                // wins.
                if (ut.identityToken.equals(identityToken)) {
                    return ut;
                }
            }
        }
        return null;
    }

    private SessionsFile readSessionsFile() throws IOException {
        if (cache.isFile(dataFile)) {
            try {
                SessionsFile f = cache.readObjectUnsafe(dataFile, SessionsFile.class);
                if (f != null) {
                    return f;
                } else {
                    logger.warn("Found empty user-sessions.json file, will recreate");
                }
            } catch (Exception e) {
                logger.warn("Failed to read user-sessions.json file, will recreate", e);
            }
        }
        // Reached when the file is missing, empty or failed to parse; the caller gets an empty
        // list, and nothing is written until a caller saves.
        return new SessionsFile();
    }

    private synchronized void cleanupExpired(SessionsFile f) throws IOException {
        int nbBefore = f.tokens.size();

        long now = System.currentTimeMillis();
        ListIterator<UserSession> utit = f.tokens.listIterator();
        while (utit.hasNext()) {
            UserSession ut = utit.next();
            // A forcedExpire of 0 or less means no forced expiry; e.g. forcedExpire 1000 with now
            // 2000 is removed, while 0 is kept.
            if (ut.forcedExpire > 0L && ut.forcedExpire < now) {
                // Token has been explicitly expired
                logger.info("Expiring user session for " + ut.user + " (forced by token)");
                utit.remove();
            }
        }

        int nbAfter = f.tokens.size();

        // Writes only when something was removed, so ordinary lookups don't rewrite the file.
        if (nbAfter < nbBefore) {
            cache.writeObject(dataFile, f);
        }
    }

    /**
     * Shape of the JSON file: one list of sessions for all users.
     */
    public static class SessionsFile {
        public List<UserSession> tokens = new ArrayList<UserSession>();
    }
}
