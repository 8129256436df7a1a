/*
 * Describes a plugin-provided guardrail: its component metadata, how its Python kernel is run,
 * which pipeline flags it declares and the parameter form it shows. Each of the four flags is
 * either set outright by its boolean or, when the boolean is false and a parameter name is given,
 * set only when the element's config holds the paired value under that name.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class CustomGuardrailDesc {
    @JSON.FileTransient
    public String id;

    public CustomGuardrailDesc() {

    }

    public CustomGuardrailDesc(String id, DkuComponentMetadataWithCategory meta) {
        this.id = id;
        this.meta = meta;
    }

    public DkuComponentMetadataWithCategory meta;

    /**
     * With impersonate false, CustomGuardrailRunner runs the kernel under an internal admin
     * identity. With crossProjectKernel true, the kernel's key and cluster do not depend on the
     * calling project.
     */
    public boolean impersonate = true;
    public boolean crossProjectKernel = false;

    public boolean operatesOnQueries;
    public String operatesOnQueriesBasedOnParameterName;
    public String operatesOnQueriesBasedOnParameterValue;
    public boolean operatesOnResponses;
    public String operatesOnResponsesBasedOnParameterName;
    public String operatesOnResponsesBasedOnParameterValue;

    public boolean mayRequestRetryOnResponses;
    public String mayRequestRetryOnResponsesBasedOnParameterName;
    public String mayRequestRetryOnResponsesBasedOnParameterValue;

    public boolean mayRespondDirectlyToQueries;
    public String mayRespondDirectlyToQueriesBasedOnParameterName;
    public String mayRespondDirectlyToQueriesBasedOnParameterValue;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;

    public List<ParamDesc> params = new ArrayList<>();
}
