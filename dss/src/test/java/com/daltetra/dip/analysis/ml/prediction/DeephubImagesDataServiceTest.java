/*
 * Runs the object-detection derived-columns computer on a single in-memory row that holds one
 * detection, an empty ground truth and an empty pairing. The test then checks the filter flag and
 * the enriched filtered column that the computer writes back into the same row.
 */
package com.daltetra.dip.analysis.ml.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.analysis.ml.prediction.DeephubImagesDataService.ObjectDetectionDerivedColumnsComputer;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import org.junit.jupiter.api.Test;

/** The predicted images of an object detection model, listed without a filter, keep every detection. */
public class DeephubImagesDataServiceTest {
    @Test
    public void detectionsListedWithoutAFilterStayValid() throws Exception {
        SingleTargetPredictionMLTask.DeepHubPredictionMLTask task = new SingleTargetPredictionMLTask.DeepHubPredictionMLTask();
        // The target column name must match the column the row fills below.
        task.targetVariable = "target";
        MemTable table = new MemTable();
        Row row = table.row()
                .with(table.column("target"), "[]")
                .with(table.column(DeephubImagesDataService.DETECTION_COLUMN_NAME), "[{\"category\":\"cat\",\"bbox\":[0,0,2,2],\"confidence\":0.9}]")
                .with(table.column(DeephubImagesDataService.PAIRING_COLUMN_NAME), "[]");

        // compute writes its derived columns into the row it is given, which is why the assertions
        // read them back from that row.
        new ObjectDetectionDerivedColumnsComputer(null, task).compute(row, table);

        // The filter column is read as a double and expected to be 1 for this row.
        assertEquals(1, (int) row.getAsDoubleOrNaN(table.column(ObjectDetectionDerivedColumnsComputer.FILTER_COLUMN)));
        // For this row the enriched filtered column holds an empty JSON array.
        assertEquals("[]", row.get(table.column(DeephubImagesDataService.ENRICHED_FILTERED_COLUMN_NAME)));
    }
}
