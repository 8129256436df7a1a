package com.daltetra.fm.security.model;

/**
 * What a user may do on its tenant, as granted by its groups.
 */
public class Permissions {
    public boolean admin;
    public boolean write;
    public boolean read;

    public Permissions withAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

    public Permissions withWrite(boolean write) {
        this.write = write;
        return this;
    }

    public Permissions withRead(boolean read) {
        this.read = read;
        return this;
    }

    /**
     * A permission is granted when either side grants it.
     */
    public Permissions union(Permissions other) {
        return new Permissions().withAdmin(admin || other.admin).withWrite(write || other.write).withRead(read || other.read);
    }
}
