package com.daltetra.common.krb;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handle all logins to kerberos using keytab
 * Allows avoiding to relogin all the time, as the refresh logic is handled by the Krb5KeytabLoginContext
 */
public class Krb5KeytabLoginContextCache {
    /**
     * A single instance for the process. Building it starts the cleanup timer.
     */
    private final static Krb5KeytabLoginContextCache INSTANCE = new Krb5KeytabLoginContextCache();

    private class Krb5KeytabLoginContextCloser implements RemovalListener<String,Krb5KeytabLoginContext> {
        @Override
        public void onRemoval(RemovalNotification<String, Krb5KeytabLoginContext> removed) {
            Krb5KeytabLoginContext context = removed.getValue();
            try {
                context.close();
            } catch (LoginException e) {
                logger.warn("Failed to logout from kerberos", e);
            }
        }
    }

    private Krb5KeytabLoginContextCache() {
        // A daemon timer, so it never keeps the JVM alive.
        Timer cacheExpirationTimer = new Timer("Kerberos logins cache timer", true);
        // every five minutes, cleanup the logged sessions
        long delay = 5*60*1000;
        cacheExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("Perform routine cleanup on Kerberos logins cache ("+contexts.size()+" logins active)");
                // Guava evicts expired entries only during other cache operations. Forcing cleanUp
                // lets idle contexts be removed and their listener run even when nobody calls get.
                contexts.cleanUp();
            }
        }, delay, delay);
    }

    /**
     * Null and blank parts both become empty. For example, principal "a" with keytab null gives
     * "a/", and null with " " gives "/".
     */
    private static String makeKey(String principal, String keytab) {
        return StringUtils.defaultIfBlank(principal, "") + "/" + StringUtils.defaultIfBlank(keytab, "");
    }

    private Cache<String,Krb5KeytabLoginContext> contexts = CacheBuilder.
            newBuilder().
            // keep for 5 minutes, to avoid having to re-login all the time, and remove the context otherwise
            // to avoid having too many logins
            expireAfterAccess(5, TimeUnit.MINUTES).
            removalListener(new Krb5KeytabLoginContextCloser()).
            build();

    public static Krb5KeytabLoginContext get(final String principal, final String keytab) throws Exception {
        // Guava runs the loader at most once per key, even under concurrent calls. Loader failures
        // reach the caller wrapped in ExecutionException. No login happens here; it happens on the
        // first getSubject.
        return INSTANCE.contexts.get(makeKey(principal, keytab), new Callable<Krb5KeytabLoginContext>() {
            @Override
            public Krb5KeytabLoginContext call() throws Exception {
                return new Krb5KeytabLoginContext(principal, keytab);
            }
        });
    }

    private static Logger logger = Logger.getLogger("dip.krb.login.cache");
}
