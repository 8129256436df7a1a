/*
 * Runs several prompts of one prompt studio and gathers their results into a single
 * PromptComparisonResponse. For each prompt id, in order, it builds a PromptExecutionEngine. The
 * first prompt whose mode can use a dataset fetches the records, and every later such prompt is
 * forced to use those same records. Each prompt's responses and stats are added, and the template
 * inputs from all prompts are accumulated. At the end, each record row becomes a map from input
 * name to that row's value.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PromptComparisonEngine {
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;

    private final AuthCtx authCtx;
    private final PromptStudio promptStudio;
    private final List<String> promptIds;

    public PromptComparisonEngine(AuthCtx authCtx, PromptStudio promptStudio, List<String> promptIds) {
        this.authCtx = authCtx;
        this.promptStudio = promptStudio;
        this.promptIds = promptIds;
        // The engine is created with new rather than by Spring, so autowire fills the @Autowired
        // DAO and service fields here.
        SpringUtils.getInstance().autowire(this);
        logger.info("PCE initialized");
    }

    public PromptComparisonResponse respond() throws Exception {
        PromptComparisonResponse pcr = new PromptComparisonResponse();


        MemTable records = null;

        int i = 0;
        for (String promptId : promptIds) {
            logger.info("Running comparison on prompt: " + promptId);

            // A prompt id that is not in the studio stops the whole comparison with
            // IllegalArgumentException.
            PromptStudio.PromptStudioPrompt prompt = promptStudio.prompts.stream().filter(p -> p.id.equals(promptId)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("can't find prompt id"));


            PromptExecutionEngine pee = new PromptExecutionEngine(authCtx, promptStudio, prompt);

            // Records are looked up only on the first prompt that can use a dataset; later prompts
            // reuse them, so every prompt is compared on the same rows.
            if (prompt.prompt.promptMode.canUseDataset) {
                if (records == null) {
                    // when no records were collected yet, make use of the default records lookup
                    records = pee.getRecordsForPromptTemplate();
                    // The records just fetched are forced back into this engine, so the first
                    // prompt uses the same rows that later prompts reuse.
                    pee.setForcedRecordsForPromptTemplate(records);
                } else {
                    // afterwards, force the records lookup with the records collected earlier
                    pee.setForcedRecordsForPromptTemplate(records);
                }
            }

            PromptResponse response = pee.respond();

            PromptComparisonResponse.PromptComparisonPromptResponse pcpr = new PromptComparisonResponse.PromptComparisonPromptResponse();
            pcpr.promptId = promptId;
            pcpr.llmId = prompt.llmId;
            pcpr.responses = response.responses;
            pcpr.stats = response.stats;
            // Inputs are accumulated from every prompt, so the record maps below cover the inputs
            // of all prompts, not only the first.
            pcr.mainPromptTemplateInputs.addAll(response.mainPromptTemplateInputs);
            pcr.promptsResponses.add(pcpr);

            i++;
        }

        // fill up records
        if (records != null) {
            for (MemRow row : records.rows) {
                PromptComparisonResponse.PromptComparisonRecord record = new PromptComparisonResponse.PromptComparisonRecord();
                for (PromptStudio.PromptTemplateInput input : pcr.mainPromptTemplateInputs) {
                    // Columns are looked up by input name, so each record maps an input name to
                    // that row's value in the matching column.
                    MemColumn mc = records.getColumn(input.name);
                    record.mainInputs.put(input.name, row.get(mc));
                }
                pcr.records.add(record);
            }
        }


        return pcr;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.promptstudio.engine");

}
