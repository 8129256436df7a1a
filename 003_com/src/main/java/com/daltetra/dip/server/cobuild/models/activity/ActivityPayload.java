/*
 * Abstract root of activity payloads, sealed to reasoning payloads and description-carrying
 * payloads; the annotation pairs the three concrete payload types with their tags, and each
 * subclass decides its own validity.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PolyJSON({
    @Mapping(type = DescriptionPayload.TYPE, value = DescriptionPayload.class),
    @Mapping(type = ReasoningPayload.TYPE, value = ReasoningPayload.class),
    @Mapping(type = WebAppDiffPayload.TYPE, value = WebAppDiffPayload.class)
})
public abstract sealed class ActivityPayload permits ReasoningPayload, WithDescriptionPayload {

  protected ActivityPayload() {}

  public abstract boolean isValid();
}
