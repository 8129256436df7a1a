/*
 * Names a dataset together with an optional column selection and role. Equality compares only the
 * dataset name and the column list and ignores role, and every instance shares one constant hash
 * code.
 */
package com.daltetra.dip;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

/*
 * A dataset dependency: a <columnNames, datasetSM> tuple
*/
public class DatasetDependency {
    public String datasetSM; // dataset smart name
    public List<String> columnNames; // column selection
    public String role;

    public DatasetDependency() {}
    public DatasetDependency(String datasetSM) {
        // checkNotNull rejects only null, with a NullPointerException; an empty string is accepted
        // despite the message.
        this.datasetSM = Preconditions.checkNotNull(datasetSM, "Empty dataset name");
    }
    public DatasetDependency(@NonNull String datasetSM, List<String> columnNames, String role) {
    	this(datasetSM);
        this.columnNames = columnNames;
        this.role = role;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DatasetDependency o) {
            return Objects.equals(o.columnNames, this.columnNames) && Objects.equals(o.datasetSM, this.datasetSM);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A constant is trivially consistent with equals, but it places every instance in the same
        // hash bucket.
        return 0;
    }

}
