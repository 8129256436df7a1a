/*
 * Loads a labeling task or its metadata dataset. When a transaction is already attached to the
 * current context, the lookup runs inside it. Otherwise a read transaction is opened just for the
 * lookup and closed when the method returns.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LabelingService {

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private LabelingTasksDAO labelingTasksDAO;

    public LabelingTask getLabelingTask(String projectKey, String labelingTaskId) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
        }
        // The try-with-resources closes this read transaction on return or on exception; the
        // returned task is used by the caller after the transaction has ended.
        try (Transaction t = transactionService.beginRead()) {
            return labelingTasksDAO.getMandatory(projectKey, labelingTaskId);
        }
    }

    public Dataset getMetadataDataset(LabelingTask labelingTask) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            // getMetadataLoc reads the first item of the task's "metadata" input, so a task
            // without that input fails here rather than inside the dataset service.
            return datasetAccessService.getMandatory(labelingTask.getMetadataLoc());
        }
        try (Transaction t = transactionService.beginRead()) {
            return datasetAccessService.getMandatory(labelingTask.getMetadataLoc());
        }
    }
}
