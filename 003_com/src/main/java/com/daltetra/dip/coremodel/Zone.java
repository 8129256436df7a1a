/*
 * Models a flow zone as a taggable object identified by id within projectKey, with a name, color,
 * two sets of object references (items and shared) and an optional position and size in the flow
 * view. Every add and remove goes through normalizeFlowRef first, so GENAI_EVALUATION_STORE
 * references are stored and removed under MODEL_EVALUATION_STORE. Position queries read the
 * nullable fields of a NodePosition that is replaced, not nulled, when cleared, and the coordinate
 * and dimension setters delegate to it.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class Zone extends TaggableObjectsService.TaggableObject {
    public static final String DEFAULT_ZONE_ID = "default";
    private static final String DEFAULT_ZONE_NAME = "Default";
    private static final String DEFAULT_ZONE_COLOR = "#D1D8DA";

    /**
     * Uses the id and name that isDefaultZone checks, so a zone built here is recognised as
     * default until renamed.
     */
    public static Zone newDefaultZone(String projectKey) {
        return new Zone(DEFAULT_ZONE_ID, DEFAULT_ZONE_NAME, DEFAULT_ZONE_COLOR, projectKey);
    }

    @JSON.FileTransient
    private String id;
    private String name;
    private String color;

    /**
     * Membership relies on SmartObjectRef equality; after normalization, two refs differing only
     * in the evaluation-store type collapse to one entry.
     */
    private Set<SmartObjectRef> items = new HashSet<>();
    private Set<SmartObjectRef> shared = new HashSet<>();

    @JSON.FileTransient
    private String projectKey;

    /**
     * Position and size of the zone in the flow view, if any.
     */
    private NodePosition position = new NodePosition();

    public Zone(String id, String name, String color, String projectKey, NodePosition position) {
        this(id, name, color, projectKey);
        this.position = position;
    }

    public Zone(String id, String name, String color, String projectKey) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.projectKey = projectKey;
    }

    public Zone() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.FLOW_ZONE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Both name and id must match, so a default zone renamed from "Default" no longer counts as
     * default.
     */
    public boolean isDefaultZone() {
        return Objects.equals(name, DEFAULT_ZONE_NAME) && Objects.equals(id, DEFAULT_ZONE_ID);
    }

    /**
     * Returns the live set; adding to it directly skips normalization.
     */
    public Set<SmartObjectRef> getItems() {
        return items;
    }

    public void addItem(SmartObjectRef smartObjectRef) {
        var normalizedRef = normalizeFlowRef(smartObjectRef);
        items.add(normalizedRef);
    }

    public void removeItem(SmartObjectRef smartObjectRef) {
        var normalizedRef = normalizeFlowRef(smartObjectRef);
        items.remove(normalizedRef);
    }

    public Set<SmartObjectRef> getShared() {
        return shared;
    }

    public void addZoneShared(SmartObjectRef smartObjectRef) {
        var normalizedRef = normalizeFlowRef(smartObjectRef);
        shared.add(normalizedRef);
    }

    public void removeZoneShared(SmartObjectRef smartObjectRef) {
        var normalizedRef = normalizeFlowRef(smartObjectRef);
        shared.remove(normalizedRef);
    }

    /**
     * Null refs and refs with a null type are returned unchanged, as is any other type; only
     * GENAI_EVALUATION_STORE gets a new ref with the same project key and object id.
     */
    public static SmartObjectRef normalizeFlowRef(SmartObjectRef ref) {
        if (ref != null && ref.objectType != null) {
            if (ref.objectType == ITaggingService.TaggableType.GENAI_EVALUATION_STORE) {
                return new SmartObjectRef(ref.projectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, ref.objectId);
            }
        }
        return ref;
    }

    public @Nullable Double getX() {
        return this.position.x;
    }

    /**
     * x plus width, e.g. x 100 and width 250 give 350; null if either is missing.
     */
    public @Nullable Double getRightMostX() {
        if (this.position.x == null || this.position.width == null) {
            return null;
        }
        return this.position.x + this.position.width;
    }

    public @Nullable Double getY() {
        return this.position.y;
    }

    public @Nullable Double getWidth() {
        return this.position.width;
    }

    public @Nullable Double getHeight() {
        return this.position.height;
    }

    /**
     * Needs both x and y, while hasPosition is true if any of the four fields is set, so a zone
     * can have a position without valid coordinates.
     */
    public boolean hasValidCoordinates() {
        return this.position.x != null && this.position.y != null;
    }

    public boolean hasPosition() {
        return this.position.x != null || this.position.y != null || this.position.height != null
                || this.position.width != null;
    }

    /**
     * Compares with a 1e-6 tolerance, e.g. a stored height of 40.0000001 equals 40; a missing
     * height or width always gives false.
     */
    public boolean dimensionsEquals(double height, double width) {
        var epsilon = 1e-6;
        if (this.position.height == null || this.position.width == null) {
            return false;
        }

        return Math.abs(height - this.position.height) < epsilon
                && Math.abs(width - this.position.width) < epsilon;
    }

    /**
     * A fresh NodePosition rather than null keeps the getters usable after clearing.
     */
    public void clearPosition() {
        this.position = new NodePosition();
    }

    /**
     * Returns the live position object, so edits to it change this zone.
     */
    public NodePosition getPosition() {
        return this.position;
    }

    /**
     * Returns whatever NodePosition.setCoordinates reports; setDimensions below does the same for
     * height and width.
     */
    public boolean setCoordinates(@NonNull Double x, @NonNull Double y) {
        return this.position.setCoordinates(x, y);
    }

    public boolean setDimensions(@NonNull Double height, @NonNull Double width) {
        return this.position.setDimensions(height, width);
    }
}
