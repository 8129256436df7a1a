/*
 * Computes the lineage update shared by both fold processors: from a dataset pair's previous
 * lineage, the folded column names and the two output names, it builds a new lineage where each
 * folded column feeds the name and value columns and also relates to every other output column.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.ProcessorMeta;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class MultiColumnFoldMeta<T extends Processor, P extends StepParams>
        extends ProcessorMeta<T, P> {


    /**
     * Rejects blank output names with IllegalConfigurationException before touching lineage, and
     * works on a copy so the previous lineage stays as it was. Relations already on the name or
     * value column are dropped unless that column is itself folded, since its content is replaced.
     * Folded columns lose their relations at the end only when removal is TRUE; null or false
     * keeps them.
     */
    public DatasetPairLineage getUpdatedDatasetPairLineage(
					            DatasetPairLineage previousDatasetPairLineage,
							Collection<String> inputColumns,
							String foldNameColumn,
							String foldValueColumn,
					            Boolean foldRemoveFoldedColumns) {
	    if (StringUtils.isBlank(foldNameColumn)) {
		    throw new IllegalConfigurationException("Missing input name column information for lineage on the multi column fold processor.");
	    }
	    if (StringUtils.isBlank(foldValueColumn)) {
		    throw new IllegalConfigurationException("Missing input value column information for lineage on the multi column fold processor.");
	    }

	    // We use the input columns lineage to fill the folded name and value columns.
        DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
        if (!inputColumns.contains(foldNameColumn)) {
            updatedDatasetPairLineage.removeRelationsOnColumn(foldNameColumn);
        }
        if (!inputColumns.contains(foldValueColumn)) {
            updatedDatasetPairLineage.removeRelationsOnColumn(foldValueColumn);
        }
        
        // Folded columns and both output columns count as directly related and are skipped in the
        // inner loop.
        Set<String> directRelationColumns = new HashSet<>(inputColumns);
        directRelationColumns.add(foldNameColumn);
        directRelationColumns.add(foldValueColumn);
        
        for (String inputColumn: inputColumns) {
        	
			updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, foldNameColumn);
			updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, foldValueColumn);

            // Every other output column gets the three-argument relation from each folded column,
            // on top of the direct ones added above.
            for (String outputColumn: updatedDatasetPairLineage.getOutputColumns()) {
	            if (directRelationColumns.contains(outputColumn)) {
	            	continue;
	            }
	            // we did transformations on not-directly related columns. 
	            updatedDatasetPairLineage.addFactorizedColumnRelations(inputColumn, outputColumn, true);
            }
        }

        if (Boolean.TRUE.equals(foldRemoveFoldedColumns)) {
	        for (String inputColumn: inputColumns) {
	            updatedDatasetPairLineage.removeRelationsOnColumn(inputColumn);
	        }
        }

        return updatedDatasetPairLineage;
    }


}
