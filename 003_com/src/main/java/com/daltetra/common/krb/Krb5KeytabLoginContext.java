/*
 * Logs in to Kerberos from a keytab through a vendor-specific JAAS login module and keeps the
 * resulting tickets in one Subject per instance. getSubject checks needsRefresh and only then
 * calls login, which rebuilds that Subject's principals and credentials in place, so callers
 * always get the same Subject object. A refresh happens when the keytab's modification time
 * changes, when no initial ticket is held, or once the ticket is past half its lifetime. A static
 * helper calls a reflectively found impersonate method to get credentials on behalf of another
 * user from a logged-in Subject.
 */
package com.daltetra.common.krb;

import java.io.File;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

public class Krb5KeytabLoginContext {
    private static Logger logger = Logger.getLogger("dip.krb.login");

    /**
     * True only for an IBM vendor with a 1.7 or 1.8 specification version; matches() must cover
     * the whole string, so "1.8" matches while "11" or "17" do not. This flag picks both the login
     * module and the extended credential class.
     */
    private static boolean isIBMJavaSec
            = System.getProperty("java.vendor").contains("IBM")
            && System.getProperty("java.specification.version").matches("1.[78]");

    private static Method gssImpersonateMethod;
    static {
        String extendedGSSCredentialClassName = isIBMJavaSec
                ? "com.ibm.security.jgss.ExtendedGSSCredential" : "com.sun.security.jgss.ExtendedGSSCredential";
        try {
            gssImpersonateMethod = Class
                    .forName(extendedGSSCredentialClassName)
                    .getMethod("impersonate", GSSName.class);
        } catch (Throwable e) {
            // If the class or method cannot be found, gssImpersonateMethod stays null and
            // getImpersonatedCredential throws instead of impersonating.
            logger.warn("Impersonation not available, java8 needed", e);
        }
    }

    public Krb5KeytabLoginContext(String principal, String keytab) {
        this.principal = principal;
        this.keytab = keytab;
    }

    /**
     * Throws IllegalArgumentException when the keytab path does not exist, so both login and every
     * refresh check fail on a removed keytab; the returned time is what needsRefresh compares
     * against.
     */
    private long checkKeytabAndGetKeytabLastModified() {
        File keytabFile = new File(keytab);
        if (!keytabFile.exists()) {
            throw new IllegalArgumentException("Keytab file doesn't exist");
        }
        return keytabFile.lastModified();
    }

    public void close() throws LoginException {
    }

    private void login() throws LoginException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        logger.info("Logging in to Kerberos, principal=" + principal + " keytab=" + keytab);
        // Recorded before the module reads the keytab, so a keytab rewritten during login is seen
        // as changed on the next check.
        keytabLastModified = checkKeytabAndGetKeytabLastModified();
        Map<String,String> options = new HashMap<>();
        String krb5LoginModuleName;
        if(isIBMJavaSec) {
            krb5LoginModuleName = "com.ibm.security.auth.module.Krb5LoginModule";
            // The IBM module takes the keytab as a file URL built from the absolute path, whereas
            // the other module takes the raw path together with doNotPrompt, so neither relies on
            // the null callback handler.
            options.put("useKeytab", "file://" + new File(keytab).getAbsolutePath());
            options.put("principal", principal);
            options.put("credsType", "both");
        } else {
            krb5LoginModuleName = "com.sun.security.auth.module.Krb5LoginModule";
            options.put("doNotPrompt", "true");
            options.put("useKeyTab", "true");
            options.put("keyTab", keytab);
            options.put("principal", principal);
        }
        // Setting DKU_JAAS_DEBUG to "true", in any letter case, adds the module's debug option.
        if ("true".equalsIgnoreCase(System.getenv("DKU_JAAS_DEBUG"))) {
            options.put("debug", "true");
        }
        LoginModule krb5Module = (LoginModule) Class
                .forName(krb5LoginModuleName)
                .newInstance();
        CallbackHandler callbackHandler = null;
        Map<String,?> sharedState = new HashMap<>();

        // The module writes into the shared subject field; a fresh sharedState map is used for
        // each login.
        krb5Module.initialize(subject, callbackHandler, sharedState, options);
        if (!krb5Module.login()) {
            throw new LoginException("Krb5 login failed");
        }

        // Cleanup principals, private and public credentials
        subject.getPrincipals().clear();
        subject.getPublicCredentials().clear();
        subject.getPrivateCredentials().clear();

        // The clearing above runs after a successful login but before commit, so a failed login
        // leaves the previous tickets in the Subject, while commit adds the new principal and
        // tickets to an emptied Subject instead of beside old ones.
        if (!krb5Module.commit()) {
            throw new LoginException("Login from keytab failed for principal " + principal);
        }
        if (logger.isInfoEnabled()) {
            KerberosTicket tgt = getTGT();
            logger.info("Successfully logged subject = " + subject.getPrincipals() + ", TGT end time = " + (tgt == null ? "<null>" : tgt.getEndTime()));
        }
    }

    /**
     * Returns the first private KerberosTicket flagged as initial, that is the ticket-granting
     * ticket, or null when none is held, as before the first login.
     */
    private KerberosTicket getTGT() {
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (ticket.isInitial()) {
                return ticket;
            }
        }
        return null;
    }

    private boolean needsRefresh() {
        // Check keytab
        if (checkKeytabAndGetKeytabLastModified() != keytabLastModified) {
            return true;
        }
        // Check ticket
        KerberosTicket tgt = getTGT();
        if (tgt == null) {
            return true;
        }
        long start = tgt.getStartTime().getTime();
        long end = tgt.getEndTime().getTime();
        // Refreshes once more than half the lifetime has passed: a ticket valid for 10 hours is
        // renewed after 5 hours, or sooner if isCurrent reports it no longer valid.
        return !tgt.isCurrent() || System.currentTimeMillis() > start + (end-start) / 2;
    }

    /**
     * Synchronized so the check-and-login on the shared Subject runs for one caller at a time; on
     * the first call no ticket is held, so login always runs.
     */
    public synchronized Subject getSubject() throws Exception {
        if (needsRefresh()) {
            login();
        }
        return subject;
    }

    // Retrieve impersonated credential on behalf of userPrincipal, using the credentials of the doAs subject
    public static GSSCredential getImpersonatedCredential(Subject doAs, String userPrincipal) throws Exception {
        if (gssImpersonateMethod == null) {
            throw new Exception("Kerberos constrained delegation requires Java 8");
        }
        logger.info("Retrieving impersonated Kerberos credentials for " + userPrincipal);
        GSSManager manager = GSSManager.getInstance();
        // The credential is created inside Subject.doAs so the default initiator credential comes
        // from the doAs subject's Kerberos tickets.
        GSSCredential gssCred = Subject.doAs(doAs, new PrivilegedExceptionAction<GSSCredential>() {
            public GSSCredential run() throws GSSException {
                return manager.createCredential(GSSCredential.INITIATE_ONLY);
            }
        });
        GSSName user = manager.createName(userPrincipal, GSSName.NT_USER_NAME);
        // Use reflection to call impersonate on the vendor-specific extended credential
        return (GSSCredential) gssImpersonateMethod.invoke(gssCred, user);
    }

    private String principal;
    private String keytab;

    private long keytabLastModified;

    /**
     * Final, so the same Subject object is reused across every relogin.
     */
    private final Subject subject = new Subject();
}
