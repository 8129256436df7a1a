package com.daltetra.gh.core.models.cache;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

/**
 * A back-reference field of a blueprint version, bound to one reference field it reflects: the
 * back-reference field fieldIdBackref of bpvBackref lists the artifacts whose field fieldIdRef,
 * in blueprint blueprintIdRef, points at the artifact. All four fields take part in equality.
 */
public class CachedBackreferenceDefinition {
    public BlueprintVersionId bpvBackref;
    public String fieldIdBackref;
    public String blueprintIdRef;
    public String fieldIdRef;

    public static CachedBackreferenceDefinition build(BlueprintVersionId bpvBackref, String fieldIdBackref, String blueprintIdRef, String fieldIdRef) {
        var c = new CachedBackreferenceDefinition();
        c.bpvBackref = bpvBackref;
        c.fieldIdBackref = fieldIdBackref;
        c.blueprintIdRef = blueprintIdRef;
        c.fieldIdRef = fieldIdRef;
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CachedBackreferenceDefinition that = (CachedBackreferenceDefinition) o;
        return Objects.equals(bpvBackref, that.bpvBackref) && Objects.equals(fieldIdBackref, that.fieldIdBackref)
                && Objects.equals(blueprintIdRef, that.blueprintIdRef) && Objects.equals(fieldIdRef, that.fieldIdRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bpvBackref, fieldIdBackref, blueprintIdRef, fieldIdRef);
    }
}
