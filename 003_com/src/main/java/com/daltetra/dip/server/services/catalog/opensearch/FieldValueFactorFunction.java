package com.daltetra.dip.server.services.catalog.opensearch;

import com.daltetra.dss.shadelib.org.apache.lucene.index.DocValues;
import com.daltetra.dss.shadelib.org.apache.lucene.index.LeafReaderContext;
import com.daltetra.dss.shadelib.org.apache.lucene.index.SortedNumericDocValues;

import java.io.IOException;
import java.util.Objects;

/**
 * Scores a document by the numeric value of one of its fields, times a factor: the field is read
 * from the doc values that an indexed IntField or LongField carries, and a document without it
 * counts as the missing value.
 */
public class FieldValueFactorFunction {
    public enum Modifier {
        /** The value as is. */
        NONE;

        double apply(double value) {
            return value;
        }
    }

    private final String field;
    private final float boostFactor;
    private final Modifier modifier;
    private final Double missing;

    public FieldValueFactorFunction(String field, float boostFactor, Modifier modifier, Double missing) {
        this.field = field;
        this.boostFactor = boostFactor;
        this.modifier = modifier;
        this.missing = missing;
    }

    /**
     * The score of the documents of one segment, read in increasing document order.
     */
    interface LeafScore {
        double score(int doc) throws IOException;
    }

    LeafScore getLeafScore(LeafReaderContext context) throws IOException {
        SortedNumericDocValues values = DocValues.getSortedNumeric(context.reader(), field);
        return doc -> {
            double value;
            if (values.advanceExact(doc)) {
                // A multi-valued field counts by its smallest value
                value = values.nextValue();
            } else if (missing != null) {
                value = missing;
            } else {
                throw new IllegalStateException("Missing value for field [" + field + "]");
            }
            return modifier.apply(value * boostFactor);
        };
    }

    @Override
    public String toString() {
        return "field_value_factor(" + modifier + "(doc['" + field + "'].value?:" + missing + " * factor=" + boostFactor + "))";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FieldValueFactorFunction)) return false;
        FieldValueFactorFunction other = (FieldValueFactorFunction) o;
        return field.equals(other.field) && boostFactor == other.boostFactor && modifier == other.modifier && Objects.equals(missing, other.missing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, boostFactor, modifier, missing);
    }
}
