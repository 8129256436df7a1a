/*
 * Abstract root of the grouping specifications, with no members of its own. The PolyJSON
 * annotation pairs each concrete subclass with a type string. GroupingResult uses the same strings
 * for the matching result classes, so adding a grouping needs an entry in both lists.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

@PolyJSON({
    @Mapping(value = AnumGrouping.class, type = "anum"),
    @Mapping(value = MultiAnumGrouping.class, type = MultiAnumGrouping.TYPE),
    @Mapping(value = UnionGrouping.class, type = "union"),
    @Mapping(value = SubsetGrouping.class, type = "subset"),
    @Mapping(value = BinnedGrouping.class, type = "binned"),
    @Mapping(value = CrossGrouping.class, type = "cross"),
    @Mapping(value = MergeGrouping.class, type = "merge"),
    @Mapping(value = SubsampledGrouping.class, type = SubsampledGrouping.TYPE),
    @Mapping(value = TopNTimeGrouping.class, type = TopNTimeGrouping.TYPE),
})
@UIModel
public abstract class Grouping extends ImmutableValueObject {

}
