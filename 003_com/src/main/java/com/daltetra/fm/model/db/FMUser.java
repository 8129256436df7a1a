package com.daltetra.fm.model.db;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.PasswordUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

/**
 * A user of a tenant, known by its email address within that tenant. LOCAL users log in with the
 * password stored here, hashed; LOCAL_SSO users through the single sign-on of the fleet manager.
 */
@Entity(name="fmuser")
public class FMUser {
    public enum UserSourceType {
        LOCAL,
        LOCAL_SSO
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "fmuser_sequence")
    @SequenceGenerator(name = "fmuser_sequence", sequenceName = "fmuser_sequence")
    private int id;

    /**
     * Read with the user, so that the tenant of a logged-in user is the entity itself rather than a
     * lazy proxy whose fields stay unset.
     */
    @ManyToOne
    private Tenant tenant;

    private String emailAddress;
    private String displayName;

    @Enumerated(EnumType.STRING)
    private UserSourceType sourceType;

    private String password;
    private String createdBy;
    private long creationDate;

    /**
     * Read with the user, as the permissions of a session are the union of those of its groups.
     */
    @ManyToMany(fetch=FetchType.EAGER)
    private Set<FMGroup> groups = new HashSet<>();

    @OneToMany(mappedBy="user", cascade=CascadeType.REMOVE)
    private List<FMUserSession> sessions;

    public int getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public UserSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(UserSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public Set<FMGroup> getGroups() {
        return groups;
    }

    public void setGroups(Set<FMGroup> groups) {
        this.groups = groups;
    }

    public List<FMUserSession> getSessions() {
        return sessions;
    }

    public void setSessions(List<FMUserSession> sessions) {
        this.sessions = sessions;
    }

    /**
     * Stores the password hashed, never in clear.
     */
    public void setSecurePassword(String password) {
        this.password = PasswordUtils.encryptPassword(password);
    }

    /**
     * False when no password is stored, as for LOCAL_SSO users.
     */
    public boolean verifyPassword(String password) throws CodedException {
        return PasswordUtils.verifyPassword(password, this.password);
    }
}
