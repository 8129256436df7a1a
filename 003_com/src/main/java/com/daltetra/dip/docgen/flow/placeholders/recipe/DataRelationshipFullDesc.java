/*
 * Immutable holder pairing one relationship description with the display name and input
 * description of each of its two sides; the relationship placeholders and the join-condition
 * iterable take it as input. The index accessors read relationshipDesc directly, so they need it
 * to be non-null.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.InputDesc;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.RelationshipDesc;

public class DataRelationshipFullDesc {
	public final RelationshipDesc relationshipDesc;
	public final String nameLeft;
	public final InputDesc leftVirtualInput;
	public final String nameRight;
	public final InputDesc rightVirtualInput;

	public DataRelationshipFullDesc(RelationshipDesc relationshipDesc, String nameLeft, InputDesc leftVirtualInput,
			String nameRight, InputDesc rightVirtualInput) {
		this.relationshipDesc = relationshipDesc;
		this.nameLeft = nameLeft;
		this.leftVirtualInput = leftVirtualInput;
		this.nameRight = nameRight;
		this.rightVirtualInput = rightVirtualInput;
	}

	/**
	 * Index 0 is what the participant-index placeholders render as "primary".
	 */
	public int leftVirtualInputIndex() {
		return relationshipDesc.table1;
	}

	public int rightVirtualInputIndex() {
		return relationshipDesc.table2;
	}
}
