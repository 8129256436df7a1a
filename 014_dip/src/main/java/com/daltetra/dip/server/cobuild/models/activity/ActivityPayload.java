/*
 * Payloads attached to ActivityEnded, serialized by PolyJSON using a type string per subclass.
 * Sealed to three direct subtypes, with description-based payloads grouped under
 * WithDescriptionPayload; each subtype defines its own validity.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Base sealed type for payloads attached to {@link ActivityEnded}.
 */
@UIModel
@PolyJSON({
    // Each mapping pairs the serialized type string with the class to instantiate when reading it
    // back.
    @Mapping(type = DescriptionPayload.TYPE, value = DescriptionPayload.class),
    @Mapping(type = "reasoning", value = ReasoningPayload.class),
    @Mapping(type = SemanticModelQueryPayload.TYPE, value = SemanticModelQueryPayload.class),
    @Mapping(type = "webapp-diff", value = WebAppDiffPayload.class),
})
public abstract sealed class ActivityPayload
    permits
    ReasoningPayload,
    SemanticModelQueryPayload,
    WithDescriptionPayload {
    protected ActivityPayload() {}

    /**
     * Whether this payload is well-formed.
     */
    public abstract boolean isValid();
}
