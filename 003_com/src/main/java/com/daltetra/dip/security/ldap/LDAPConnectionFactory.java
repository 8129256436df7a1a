package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Opens bound connections to the LDAP server of some LDAP settings.
 */
@Service
public class LDAPConnectionFactory {
    private final PasswordEncryptionService cryptoService;

    /**
     * The crypto service is taken lazily: it needs the whole context, and this factory is made early.
     */
    @Autowired
    public LDAPConnectionFactory(@Lazy PasswordEncryptionService cryptoService) {
        this.cryptoService = cryptoService;
    }

    /**
     * Invalid settings fail with IllegalArgumentException. The settings are copied first, since
     * reading them decrypts the bind password in place.
     */
    public LdapUtils.Connection connect(LdapSettings settings) throws IOException {
        LdapSettings copy = JSON.parse(JSON.json(settings), LdapSettings.class);
        return new LdapUtils.Connection(new LdapUtils.ConnectionParams(copy, cryptoService));
    }
}
