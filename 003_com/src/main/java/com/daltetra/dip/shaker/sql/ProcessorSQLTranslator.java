/*
 * Contract for turning one processor step into changes on a SQL query chain. By default the
 * params-based translate forwards only the input chain to the deprecated overload, which throws
 * NotImplementedException, so an implementation must override at least one of the two.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;

public interface ProcessorSQLTranslator {

    class ProcessorSQLTranslateParams {
        public AuthCtx authCtx;
        public String contextProjectKey;
        public ShakerSQLTranslator.ShakerSQLTranslatorContext context;
        public SQLQueryWithSchema input;
        /**
         * Defaults to V2 unless the caller sets another version.
         */
        public SerializedDataset.TypeSystemVersion typeSystemVersion = SerializedDataset.TypeSystemVersion.V2;
        public boolean isDatasetManaged;
    }

    default SQLQueryWithSchema translate(ProcessorSQLTranslateParams translatorParams) {
        return translate(translatorParams.input);
    }

    @Deprecated
    default SQLQueryWithSchema translate(SQLQueryWithSchema input) {
        throw new NotImplementedException();
    }
}
