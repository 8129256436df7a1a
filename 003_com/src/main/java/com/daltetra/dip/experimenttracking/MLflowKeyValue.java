/*
 * Base for the key/value pairs of runs and models; the PolyJSON mapping ties each of the four
 * subclasses to a type name for polymorphic JSON.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@PolyJSON({
        @Mapping(value = ModelTag.class, type = "model_tag"),
        @Mapping(value = RunTag.class, type = "run_tag"),
        @Mapping(value = ModelParam.class, type = "model_param"),
        @Mapping(value = RunParam.class, type = "run_param")
})
@UIModel
public abstract class MLflowKeyValue {
    public String key;
    public String value;

    // Compares key and value only, so for subclasses that do not override it (ModelTag,
    // ModelParam) model_id is ignored, and a ModelTag equals a ModelParam with the same pair.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof MLflowKeyValue tag) {
            return Objects.equals(this.key, tag.key) && Objects.equals(this.value, tag.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
