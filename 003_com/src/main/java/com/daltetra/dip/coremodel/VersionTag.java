/*
 * Tracks a version counter together with the login and time of the last change, plus an optional
 * map of extended properties created lazily on first put. increment builds a new tag from an
 * existing one rather than mutating it, and ConflictCheckResult is a plain result holder for
 * conflict checks.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VersionTag implements Serializable  {
    private static final long serialVersionUID = -1;

    public long versionNumber;
    private VersionTagUser lastModifiedBy;
    private long lastModifiedOn;
    private Map<String, Object> extendedProperties;

    @UIModel
    public static class ConflictCheckResult {
        public boolean canBeSaved;
        public PublicUser lastModifiedBy;
        public long delta;
        public Long lastModifiedOn;
        public String message;
    }

    public static class VersionTagUser implements Serializable  {
        private static final long serialVersionUID = -1;
        String login;
    }

    /**
     * Stamps the new tag with the current system time in milliseconds.
     */
    public static VersionTag increment(VersionTag existingTag, String modifiedBy) {
    	return increment(existingTag, modifiedBy, System.currentTimeMillis());
    }
    
    /**
     * A null existing tag starts at version 0, otherwise the number goes up by one, e.g. #4
     * becomes #5; extended properties are not carried over.
     */
    public static VersionTag increment(VersionTag existingTag, String modifiedBy, long modifiedOn) {
    	long versionNumber = existingTag == null ? 0 : existingTag.versionNumber + 1;
    	return new VersionTag(modifiedBy, modifiedOn, versionNumber);
    }

    /**
     * Leaves lastModifiedBy null, so getLastAuthor returns null and toString prints "#0[null]".
     */
    public VersionTag() {

    }
    public VersionTag(String lastModifiedBy) {
    	this(lastModifiedBy, System.currentTimeMillis(), 0);
    }
    
    /**
     * checkNotNull throws NullPointerException for a null login.
     */
    public VersionTag(String lastModifiedBy, long modifiedOn, long versionNumber) {
        VersionTagUser vtu = new VersionTagUser();
        vtu.login = Preconditions.checkNotNull(lastModifiedBy);
        this.lastModifiedBy = vtu;
        this.versionNumber = versionNumber;
        this.lastModifiedOn = modifiedOn;
    }

    public void putExtendedProperty(String key, Object value) {
        if(extendedProperties == null) {
            extendedProperties = new HashMap<String, Object>();
        }
        extendedProperties.put(key, value);
    }

    /**
     * With nothing stored, returns a new empty map each time, so writes to it are lost; use
     * putExtendedProperty to add values.
     */
    public Map<String,Object>getExtendedProperties() {
        if(extendedProperties == null) {
            return new HashMap<String,Object>();
        } else {
            return extendedProperties;
        }
    }

    @Override
    public String toString() {
        return "#" + versionNumber + "[" + getLastAuthor() +"]";
    }

    public String getLastAuthor() {
        if (null == lastModifiedBy) return null;
        return lastModifiedBy.login;
    }

    public long getLastModifiedOn() {
        return lastModifiedOn;
    }
}
