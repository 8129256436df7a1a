/*
 * Abstract base of the filter tree. The PolyJSON mappings tie each concrete subclass to a type
 * tag. The optional name is fixed at construction. Every subclass must supply column prefix
 * trimming, which changes its column fields in place or forwards to its child filters.
 */
package com.daltetra.dip.eda.compute.filtering;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@PolyJSON({
    @Mapping(value = AllFilter.class, type = "all"),
    @Mapping(value = NotFilter.class, type = "not"),
    @Mapping(value = AndFilter.class, type = "and"),
    @Mapping(value = AnumFilter.class, type = "anum"),
    @Mapping(value = MissingValueFilter.class, type = "missing"),
    @Mapping(value = IntervalFilter.class, type = "interval"),
})
@UIModel
public abstract class Filter extends ImmutableValueObject {
    
    public final @Nullable String name;
    
    public Filter and(Filter other) {
        // Default conjunction wraps this and other in a new unnamed AndFilter; AllFilter overrides
        // it to return other, and AndFilter overrides it to flatten.
        return new AndFilter(null, this, other);
    }
    
    public Filter() {
        this.name = null;
    }
    
    public Filter(String name) {
        this.name = name;
    }
    
    public abstract void trimColumnNamePrefix(String prefix);
}
