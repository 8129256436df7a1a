/*
 * Abstract base for the output of a grouping, mapped to type strings exactly as the corresponding
 * Grouping subclasses are. Callers read the number of groups and the filters for the groups. They
 * narrow a result to a concrete class through as or its typed shortcuts.
 */
package com.daltetra.dip.eda.compute.grouping;

import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@PolyJSON({
  @Mapping(value = AnumGrouping.AnumGroupingResult.class, type = "anum"),
  @Mapping(value = MultiAnumGrouping.MultiAnumGroupingResult.class, type = MultiAnumGrouping.TYPE),
  @Mapping(value = UnionGrouping.UnionGroupingResult.class, type = "union"),
  @Mapping(value = SubsetGrouping.SubsetGroupingResult.class, type = "subset"),
  @Mapping(value = BinnedGrouping.BinnedGroupingResult.class, type = "binned"),
  @Mapping(value = CrossGrouping.CrossGroupingResult.class, type = "cross"),
  @Mapping(value = MergeGrouping.MergeGroupingResult.class, type = "merge"),
  @Mapping(value = SubsampledGrouping.SubsampledGroupingResult.class, type = SubsampledGrouping.TYPE),
  @Mapping(value = TopNTimeGrouping.TopNTimeGroupingResult.class, type = TopNTimeGrouping.TYPE),
})
@UIModel
public abstract class GroupingResult extends ImmutableValueObject {
	// The multi-column result returns one filter per group, while the random and top-n subset
	// results throw IllegalStateException instead.
	public abstract List<Filter> listFilters();
	public abstract int size();
	
	public CrossGrouping.CrossGroupingResult asCross() {
		return as(CrossGrouping.CrossGroupingResult.class);
	}
	
	public AnumGrouping.AnumGroupingResult asAnum() {
		return as(AnumGrouping.AnumGroupingResult.class);
	}
	
	public UnionGrouping.UnionGroupingResult asUnion() {
		return as(UnionGrouping.UnionGroupingResult.class);
	}
	
	public BinnedGrouping.BinnedGroupingResult asBinned() {
		return as(BinnedGrouping.BinnedGroupingResult.class);
	}
	
	// Uses isInstance, so a subclass of clazz also passes. A mismatch, such as asCross on a
	// MultiAnumGroupingResult, throws a RuntimeException that names both classes.
	public <T extends GroupingResult> T as(Class<T> clazz) {
		if (clazz.isInstance(this)) {
			return clazz.cast(this);
		} else {
			throw new RuntimeException("Expected " + clazz.getName() + " but was " + this.getClass().getName());
		}
	}
}
