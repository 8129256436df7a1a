/*
 * Identifies a blueprint version by the pair of blueprint id and version id, compared by value so
 * it can serve as a map or set key. build is the validating factory; the fields are public, so
 * instances set up directly skip its checks.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.visitors.IBlueprintVersionIdVisitor;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BlueprintVersionId {
    public String blueprintId;
    public String versionId;

    /**
     * Double dispatch: the visitor picks its overload for this type.
     */
    public void accept(IBlueprintVersionIdVisitor blueprintVersionIdVisitor) {
        blueprintVersionIdVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlueprintVersionId)) {
            return false;
        }
        BlueprintVersionId that = (BlueprintVersionId) o;
        return Objects.equals(blueprintId, that.blueprintId)
            && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, versionId);
    }

    @Override
    public String toString() {
        // For ids "bp1" and "v2" this gives "{blueprintId: bp1, versionId: v2}".
        return "{blueprintId: " + blueprintId + ", versionId: " + versionId + "}";
    }

    /**
     * Rejects null, empty or whitespace-only ids, checking blueprintId first; for example
     * build("bp1", " ") throws ValidationException with "versionId is required".
     */
    public static BlueprintVersionId build(String blueprintId, String versionId) {
        //noinspection Duplicates
        if (StringUtils.isBlank(blueprintId)) {
            throw new ValidationException("blueprintId is required");
        }
        if (StringUtils.isBlank(versionId)) {
            throw new ValidationException("versionId is required");
        }
        BlueprintVersionId blueprintVersionId = new BlueprintVersionId();
        blueprintVersionId.blueprintId = blueprintId;
        blueprintVersionId.versionId = versionId;
        return blueprintVersionId;
    }
}
