/*
 * Rejects any model whose smOrigin is set, reporting it as exported; a null smOrigin lets validate
 * return normally.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;

import java.io.IOException;

public class LeaderboardValidator implements ModelValidator {
    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        if(model.smOrigin != null) {
            throw new IOException("the model is an exported model, it is not associated to any leaderboard");
        }
    }
}
