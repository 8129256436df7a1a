package com.daltetra.dip.security.ldap;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.LoginProcessExtensionHookService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.LdapUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LDAP sign-in behind the license check: the connection factory against an in-memory directory */
class LdapAuthenticationTest {
    static InMemoryDirectoryServer directory;
    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        SpringUtils.kill();
        context = new AnnotationConfigApplicationContext(SpringUtils.class, LoginProcessExtensionHookService.class);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: uid=alice,dc=example,dc=com", "objectClass: posixAccount", "uid: alice",
                "cn: Alice Martin", "mail: alice@example.com", "userPassword: secret");
        directory.add("dn: uid=bob,dc=example,dc=com", "objectClass: posixAccount", "uid: bob", "cn: Bob", "userPassword: pw");
        directory.add("dn: cn=analysts,dc=example,dc=com", "objectClass: posixGroup", "cn: analysts", "memberUid: alice");
        directory.startListening();
    }

    @AfterAll
    static void stop() {
        directory.shutDown(true);
        context.close();
        SpringUtils.kill();
    }

    static LdapSettings settings() {
        LdapSettings settings = new LdapSettings();
        settings.enabled = true;
        settings.authenticationEnabled = true;
        settings.url = "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=com";
        return settings;
    }

    @Test
    void checksPasswordsAndReadsUsersWithTheirGroups() throws Exception {
        try (LdapUtils.Connection connection = new LDAPConnectionFactory(null).connect(settings())) {
            LdapUtils.LdapUser alice = connection.lookupUser("alice", "secret");
            assertEquals("Alice Martin", alice.displayName);
            assertEquals("alice@example.com", alice.email);
            assertEquals(Set.of("analysts"), alice.groups);
            assertNull(connection.lookupUser("alice", "wrong"));
            assertNull(connection.lookupUser("carol"));
        }
    }

    @Test
    void refusesUsersOutsideTheAuthorizedGroups() throws Exception {
        LdapSettings settings = settings();
        settings.authorizedGroups = "analysts";
        try (LdapUtils.Connection connection = new LDAPConnectionFactory(null).connect(settings)) {
            assertNull(connection.lookupUser("bob", "pw"));
            assertEquals("alice", connection.lookupUser("alice", "secret").username);
        }
    }

    @Test
    void rejectsInvalidSettingsAndAsksNothingWithoutLicense() {
        LdapSettings noBaseDn = settings();
        noBaseDn.url = "ldap://127.0.0.1:" + directory.getListenPort();
        assertThrows(IllegalArgumentException.class, () -> new LDAPConnectionFactory(null).connect(noBaseDn));

        DkuLicenseEnforcementService unlicensed = new DkuLicenseEnforcementService() {
            @Override public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus() { return null; }
            @Override public void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException {
                throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to enable LDAP authentication");
            }
        };
        LdapCredentialsAuthenticatorAndSupplier authenticator = new LdapCredentialsAuthenticatorAndSupplier(new LDAPConnectionFactory(null), unlicensed) {};
        authenticator.ldapSettings = settings();
        ServerAuthenticationFailure refused = assertThrows(ServerAuthenticationFailure.class, () -> authenticator.authenticate("alice", "secret"));
        assertTrue(refused.getMessage().contains("license"));
    }
}
