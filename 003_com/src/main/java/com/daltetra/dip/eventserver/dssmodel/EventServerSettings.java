/*
 * Holds the event server's configuration: the output targets, a queue size, and two separate
 * authentication gates, one for event submission and one for stats calls, each with its own flag
 * and list of accepted keys. encryptFields and decryptFields walk the targets and both key lists,
 * giving each key a settings path so the secret context knows which setting it belongs to.
 * checkEventCallAuth and checkStatsCallAuth read a key from the request through APIAuthUtils and
 * compare it with the matching list. They return when the flag is off or a key matches, and throw
 * UnauthorizedException otherwise.
 */
package com.daltetra.dip.eventserver.dssmodel;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.APIAuthUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

public class EventServerSettings {
    public List<ConnectionPathTargetProcessorSettings> targets = new ArrayList<ConnectionPathTargetProcessorSettings>();
    public int queueSize = 5000;
    /**
     * When false, checkEventCallAuth accepts every request without reading any key and returns
     * null.
     */
    public boolean requireAuthenticationForEvents = false;

    /**
     * One accepted API key, whose key string is plain or encrypted depending on which of its two
     * methods ran last.
     */
    public static class EventServerAuthKey {
        public String key;

        public EventServerAuthKey() {}

        public EventServerAuthKey(String key) {
            this.key = key;
        }

        /**
         * field is the settings path recorded in the secret context, and each caller passes a
         * different path for each key list.
         */
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService, String field) {
            key = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).category(DKUSecretAccessCtx.Category.DSS_CORE).field(field).build(), key);
        }

        public void decryptFields(PasswordEncryptionService passwordEncryptionService, String field) {
            // Decryption runs under the internal admin auth context with HIDDEN visibility, so it
            // needs no caller AuthCtx, unlike encryption.
            key = passwordEncryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().category(DKUSecretAccessCtx.Category.DSS_CORE).field(field).build(), key);
        }
    }
    public List<EventServerAuthKey> eventsAuthenticationKeys = new ArrayList<EventServerAuthKey>();

    public boolean requireAuthenticationForStats = false;
    public List<EventServerAuthKey> statsAuthenticationKeys = new ArrayList<EventServerAuthKey>();

    /**
     * Targets are encrypted first, then events keys, then stats keys. The two key lists use
     * distinct field paths so their secrets are told apart.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
        targets.forEach(t -> t.encryptFields(authCtx, passwordEncryptionService));
        eventsAuthenticationKeys.forEach(k -> k.encryptFields(authCtx, passwordEncryptionService, "generalSettings.eventServerSettings.eventsAuthenticationKeys.key"));
        statsAuthenticationKeys.forEach(k -> k.encryptFields(authCtx, passwordEncryptionService, "generalSettings.eventServerSettings.statsAuthenticationKeys.key"));
    }

    public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
        targets.forEach(t -> t.decryptFields(passwordEncryptionService));
        eventsAuthenticationKeys.forEach(k -> k.decryptFields(passwordEncryptionService, "generalSettings.eventServerSettings.eventsAuthenticationKeys.key"));
        statsAuthenticationKeys.forEach(k -> k.decryptFields(passwordEncryptionService, "generalSettings.eventServerSettings.statsAuthenticationKeys.key"));
    }

    public List<ConnectionPathTargetProcessorSettings> getTargets() {
        return targets;
    }

    /** Returns null if no user */
    public String checkEventCallAuth(HttpServletRequest req) throws DKUSecurityException {
        if (requireAuthenticationForEvents) {
            String apiKey = APIAuthUtils.getKeyStr(req);
            for (EventServerAuthKey possibleKeys : eventsAuthenticationKeys) {
                // A request with no key gives a null apiKey, and String.equals(null) is false, so
                // such a request falls through to the exception.
                if (possibleKeys.key.equals(apiKey)) {
                    return apiKey;
                }
            }
            // Also reached when the list is empty, so turning the flag on with no keys rejects
            // every event call.
            throw new UnauthorizedException("Invalid authentication", "invalid-auth");
        } else {
            return null;
        }
    }

    public void checkStatsCallAuth(HttpServletRequest req) throws DKUSecurityException {
        // Same check as checkEventCallAuth, but against statsAuthenticationKeys, and nothing is
        // returned on success.
        if (requireAuthenticationForStats) {
            String apiKey = APIAuthUtils.getKeyStr(req);
            for (EventServerAuthKey possibleKeys : statsAuthenticationKeys) {
                if (possibleKeys.key.equals(apiKey)) {
                    return;
                }
            }
            throw new UnauthorizedException("Invalid authentication", "invalid-auth");
        }
    }

}
