/*
 * Resolves a named dataset of the project and hands it out as an additional input whose rows are
 * pulled as a full stream through a column factory with message storing on. Each
 * getAdditionalInput call replaces the shared sai field, and getColumnFactoryMessages reads that
 * factory's unknown-column buffer afterwards to build a warning. It returns null until an input
 * has been requested or while the buffer is empty.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.List;

import org.apache.log4j.Logger;

public class StreamedAdditionalInputAccessor implements AdditionalInputAccessor {
	
	
	private final AuthCtx authCtx;
	private final String projectKey;
	private final DatasetsDAO dao;

	public StreamedAdditionalInputAccessor(AuthCtx authCtx, String projectKey, DatasetsDAO dao) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.dao = dao;
	}

	public class StreamAdditionalInput implements AdditionalInput {
		
		Dataset dataset;
		StreamColumnFactory cf = new StreamColumnFactory();

		@Override
		public ColumnFactory getColumnFactory() {
			return cf;
		}

		@Override
		public RowInputStream getInput() throws Exception {
			// Each call starts a new pull of the full selection and passes in this input's cf, so
			// the accessor can read that factory's buffer afterwards.
			return UniversalSingleThreadPuller.pull(authCtx, dataset, StreamableDatasetSelection.full(), cf);
		}
		
	}
	
	/**
	 * Overwritten by every getAdditionalInput call, so only the latest input's factory is
	 * reported.
	 */
	private StreamAdditionalInput sai;
	
	@Override
	public StreamAdditionalInput getAdditionalInput(String name) throws Exception {
		SerializedDataset sd = dao.getMandatory(DatasetLocUtils.resolveSmart(projectKey, name));
		Dataset dataset = Dataset.fromSerialized(sd);
		sai = new StreamAdditionalInput();
		// Set before any pull so the unknown-column buffer can be read later by
		// getColumnFactoryMessages.
		sai.cf.storeMessages = true;
		sai.dataset = dataset;
		logger.info("Ready to read additional input");
		return sai;
	}
	
	public InfoMessage getColumnFactoryMessages() {
		if (sai == null) {
			return null;
		}
		if (sai.cf == null) {
			return null;
		}

		List<String> unknownInputColumnsBuffer = sai.cf.getUnknownInputColumnBuffer();
		if (unknownInputColumnsBuffer.isEmpty()) {
			return null;
		}

		StringBuilder detailsBuilder = new StringBuilder();
		// For ["a","b"] this builds "Input columns <b>a</b>, <b>b</b>, do not exist, this might
		// lead to erratic outcome."; for ["a"] it builds "Input column <b>a</b> does not exist,
		// ...".
		detailsBuilder.append(unknownInputColumnsBuffer.size() > 1 ? "Input columns " : "Input column ");
		detailsBuilder.append("<b>").append(unknownInputColumnsBuffer.get(0)).append("</b>");
		if (unknownInputColumnsBuffer.size() > 1) {
			for (int i = 1; i < unknownInputColumnsBuffer.size(); i++) {
				detailsBuilder.append(", <b>").append(unknownInputColumnsBuffer.get(i)).append("</b>");
			}
			detailsBuilder.append(",");
		}
		detailsBuilder
				.append(unknownInputColumnsBuffer.size() > 1 ? " do not exist, this might lead to erratic outcome."
						: " does not exist, this might lead to erratic outcome.");

		return InfoMessage.warning(ScriptStep.StepCodes.WARN_SCRIPTSTEP_UNKNOWN_INPUT_COLUMN, detailsBuilder.toString());
	}

	
	private static Logger logger = Logger.getLogger("dku.shaker.additional");

}
