/*
 * Abstract base that fixes the input type for a family of text placeholders over a relationship
 * description. Each nested subclass renders one aspect: a side's name, the relationship type, a
 * side's time index column or a side's participant index. Two private helpers hold the shared
 * time-index and index-to-text logic.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams.InputDesc;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder.TextPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput.Text;

public abstract class DataRelationshipPlaceHolder implements TextPlaceholder<DataRelationshipFullDesc> {

	@Override
	public Class<DataRelationshipFullDesc> getInputType() {
		return DataRelationshipFullDesc.class;
	}

	public static class LeftName extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			return PlaceholderOutputFactory.makeTextOutputMaybeNull(relationship.nameLeft);
		}
	}

	public static class RightName extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			return PlaceholderOutputFactory.makeTextOutputMaybeNull(relationship.nameRight);
		}
	}

	public static class Type extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			// Stays empty when the description or its type is missing, so the placeholder prints
			// nothing instead of failing.
			String typeString = "";
			if((relationship.relationshipDesc != null) && (relationship.relationshipDesc.type != null)) {
				// Lowercases the enum name and turns underscores into hyphens: a constant named
				// ONE_TO_MANY would print as "one-to-many".
				typeString = relationship.relationshipDesc.type.name().toLowerCase().replace('_', '-');
			}
			return new Text(typeString);
		}
	}

	private static Text getTimeIndexOutput(InputDesc virtualInput) throws PlaceholderExpectedException {
		// A missing input description gives an empty string. A present description passes its
		// column through as is, even when it is null, for the maybe-null factory to handle.
		String timeIndexString = (virtualInput != null) ? virtualInput.timeIndexColumn : "";
		return PlaceholderOutputFactory.makeTextOutputMaybeNull(timeIndexString);
	}

	public static class RightTimeIndex extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			return getTimeIndexOutput(relationship.rightVirtualInput);
		}
	}

	public static class LeftTimeIndex extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			return getTimeIndexOutput(relationship.leftVirtualInput);
		}
	}

	private static Text participantIndexOutput(int virtualIndex) throws PlaceholderExpectedException {
		// Index 0 prints as "primary" and any other index as its number, e.g. 2 gives "2".
		String placeholderString = (virtualIndex == 0) ? "primary" : Integer.toString(virtualIndex);
		return new Text(placeholderString);
	}

	public static class LeftParticipantIndex extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			// Unlike Type, this reads relationshipDesc without a null check, so the description
			// must be present.
			return participantIndexOutput(relationship.leftVirtualInputIndex());
		}
	}

	public static class RightParticipantIndex extends DataRelationshipPlaceHolder {

		@Override
		public Text resolve(FlowDocumentContext flowDocumentContext, DataRelationshipFullDesc relationship)
				throws PlaceholderExpectedException {
			return participantIndexOutput(relationship.rightVirtualInputIndex());
		}
	}
}
