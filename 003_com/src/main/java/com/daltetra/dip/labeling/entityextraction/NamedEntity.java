/*
 * A named entity is a categorized span of text, located by a start offset and an end offset that
 * validation treats as exclusive. checkFormat checks that the required fields are present and
 * non-negative, and validate checks that the span agrees with the text. equals and hashCode
 * compare all four fields, so identical entities from different answers group together.
 */
package com.daltetra.dip.labeling.entityextraction;

import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.classification.ClassificationAnnotation;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class NamedEntity extends ClassificationAnnotation {
    public String text;
    /**
     * Boxed so that a missing index can be detected as null by checkFormat.
     */
    public Long beginningIndex, endIndex;

    public NamedEntity(
            String category,
            String text, long beginningIndex, long endIndex
    ) {
        super(category);
        this.text = text;
        this.beginningIndex = beginningIndex;
        this.endIndex = endIndex;
    }

    /**
     * Collects every missing field before throwing, so one message names them all, for example
     * "missing attributes: text, endIndex".
     */
    public void checkFormat() {
        List<String> missingAttributes = new ArrayList<>();
        if (Strings.isNullOrEmpty(category)) {
            missingAttributes.add("category");
        }
        if (Strings.isNullOrEmpty(text)) {
            missingAttributes.add("text");
        }
        if (beginningIndex == null) {
            missingAttributes.add("beginningIndex");
        }
        if(endIndex == null) {
            missingAttributes.add("endIndex");
        }

        if(!missingAttributes.isEmpty()) {
            throw new IllegalArgumentException("Invalid annotation format, missing attributes: " + String.join(", ", missingAttributes));
        }

        // Reached only when both indices are non-null, so unboxing here cannot fail.
        if(beginningIndex < 0) {
            throw new IllegalArgumentException("Invalid beginningIndex, unexpected negative number: " + beginningIndex);
        }
        if(endIndex < 0) {
            throw new IllegalArgumentException("Invalid endIndex, unexpected negative number: " + endIndex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires an exact class match, so a subclass instance never equals a NamedEntity.
        if (getClass() != o.getClass()) return false;
        NamedEntity entity = (NamedEntity) o;
        return Objects.equals(category, entity.category)
                && Objects.equals(beginningIndex, entity.beginningIndex)
                && Objects.equals(endIndex, entity.endIndex)
                && Objects.equals(text, entity.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, text, beginningIndex, endIndex);
    }

    @Override
    public void validate(LabelingTask task) {
        super.validate(task);
        if (text.length() <= 0)
            throw ErrorContext.iae("Empty labeled text");
        // The text length must equal endIndex - beginningIndex, so endIndex is exclusive: the text
        // "Paris" starting at 10 needs endIndex 15.
        if (beginningIndex < 0 || endIndex < 0 || beginningIndex >= endIndex
            || text.length() != endIndex - beginningIndex)
            throw ErrorContext.iae("Invalid indices for entity");
    }
}
