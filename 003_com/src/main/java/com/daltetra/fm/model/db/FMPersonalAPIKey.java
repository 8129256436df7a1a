package com.daltetra.fm.model.db;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.PasswordUtils;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A personal API key: calls made with it act as its user. Only a hash of the secret is stored.
 */
@Entity(name="fmpersonalapikey")
public class FMPersonalAPIKey {
    @Id
    private String keyId;

    @ManyToOne
    private FMUser user;

    private String hashedSecret;

    public String getKeyId() {
        return keyId;
    }

    public FMUser getUser() {
        return user;
    }

    /**
     * A stored hash that cannot be read throws a CodedException.
     */
    public boolean verifySecret(String secret) throws CodedException {
        return PasswordUtils.verifyPassword(secret, hashedSecret);
    }
}
