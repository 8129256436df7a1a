/*
 * Loads a labeling task's metadata dataset through the data service and returns it either as a
 * sample table or as a chunk of rows. Both methods build a fresh script tied to the task's project
 * key, fetch the table with an empty filter request, then serialize the result. Each call fetches
 * the data again; nothing is kept between calls.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LabelingImageService {

    @Autowired private DataService dataService;
    @Autowired private LabelingService labelingService;

    public LabelingImageService() {

    }

    public SerializedMemTableV2 refreshImagesDataSample_NT(LabelingTask labelingTask, int nbRows, AuthCtx user) throws Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        // A new script on each call carries only the project key as context, so no other script
        // state shapes the fetched table.
        final SerializedShakerScript sss = new SerializedShakerScript();
        sss.contextProjectKey = labelingTask.projectKey;
        MemScriptRunner.TableWithReport twr = dataService.get_NOTRANSACTION(metadataDataset, sss, null, new FilterRequest(), true, user);
        SerializedMemTableV2 result = new SerializedMemTableV2();
        result.fill(twr, sss, nbRows, Integer.MAX_VALUE);
        return result;
    }


    public SerializedTableChunk getImagesMetadataChunk_NT(LabelingTask labelingTask, AuthCtx user, int nbRows, int offset) throws Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        final SerializedShakerScript sss = new SerializedShakerScript();
        sss.contextProjectKey = labelingTask.projectKey;
        MemScriptRunner.TableWithReport dataTable = dataService.get_NOTRANSACTION(metadataDataset, sss, null, new FilterRequest(), true, user);

        SerializedTableChunk stc = new SerializedTableChunk(offset, nbRows, 0, dataTable.table.columnsList.size());
        // Coloring and column selection come from the fresh script built above, not from any state
        // stored on the task.
        stc.fill(dataTable.table, dataTable.filters, sss.coloring, sss.columnsSelection);
        return stc;
    }
}
