/*
 * Builds the forbidden-terms set for a guardrail from one column of the dataset named in its
 * settings. It first resolves the dataset inside a read transaction, then streams every row and
 * keeps each non-null value of that column, lowercased with the English locale. Since the result
 * is a HashSet, duplicates and case variants collapse into one entry. An empty dataset or column
 * yields an empty set, so the guardrail then denies nothing.
 */
package com.daltetra.dip.llm.governance.forbiddenterms;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
/**
 * Backend implementation of the forbidden terms retrieval: the terms are read from a column
 * of the dataset configured in the guardrail settings.
 */
public class BackendForbiddenTermsService implements IForbiddenTermsService {
	private static final DKULogger logger = DKULogger.getLogger("dku.llm.governance.forbiddenterms.service");

	@Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetsDAO datasetsDAO;

	@Override
	public Set<String>  getForbiddenTerms_NoCheck(AuthCtx authCtx, ForbiddenTermsDetectionGuardrail.Params settings) throws Exception {
	    // Read dataset from DB
	    Dataset dataset;
	    // The transaction covers only the settings check and the metadata lookup; it closes before
	    // the rows are pushed below, so streaming does not run inside it.
	    try(Transaction t = transactionService.retrieveOrBeginRead()) {
	    	// A blank project or dataset name fails here with IllegalArgumentException, before any
	    	// lookup is attempted.
	    	if (StringUtils.isBlank(settings.datasetProject) || StringUtils.isBlank(settings.datasetName)) {
	    		throw new IllegalArgumentException("This LLM connection uses a Forbidden terms detector that is missing a dataset in its settings");
	    	}

	    	SerializedDataset sd = datasetsDAO.getMandatory(settings.datasetProject, settings.datasetName);
	    	dataset = Dataset.fromSerialized(sd);
	    }

	    logger.info("Collecting forbidden terms from " + dataset.getFullName());

	    // Open up the dataset, and push all its rows into a set
	    Set<String> forbiddenTerms = new HashSet<String>();
	    // The column handle comes from the same factory that is handed to the pusher, so
	    // row.get(c) resolves against the rows that pusher builds.
	    StreamColumnFactory scf = new StreamColumnFactory();
	    Column c = scf.column(settings.datasetColumn);
	    StreamRowFactory srf = new StreamRowFactory();
	    // push calls emitRow with each dataset row; the end, cancel and memory callbacks do
	    // nothing because only the filled set matters.
	    UniversalSingleThreadPusher.push(authCtx, dataset, new ProcessorOutput() {
	        @Override
	        public void emitRow(Row row) throws Exception {
	            // The cell is cast to String. Null cells are dropped, so the values "Foo", "foo"
	            // and null give the set {"foo"}.
	            String v = (String) row.get(c);
	            if (v != null) {
	            	forbiddenTerms.add(v.toLowerCase(Locale.ENGLISH)); // lowercased so that matching can be case-insensitive
	            }
	        }

	        @Override
	        public void lastRowEmitted() throws Exception { }
			@Override
			public void cancel() throws Exception { }
			@Override
			public void setMaxMemoryUsed(long max_memory_used) { }
	    }, scf, srf);

	    logger.info("Collected " + forbiddenTerms.size() + " forbidden terms");
	    return forbiddenTerms;
	}


}
