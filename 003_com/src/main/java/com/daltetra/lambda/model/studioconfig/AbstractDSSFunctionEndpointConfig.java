/*
 * Base for design-side endpoints that run user code: the code, the function name to call, managed
 * folder references and test queries. Implementing ParamsWithSelectableCodeEnv lets
 * LambdaService.collectCodeEnvUsers pick up every subclass.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDSSFunctionEndpointConfig extends DSSLambdaEndpointConfig implements ParamsWithSelectableCodeEnv {
    public List<ApiEndpointQuery> testQueries = new ArrayList<>();
    
    public List<ManagedFolderRef> inputFolderRefs = new ArrayList<>();
    
    public String userFunctionName;

    public String code;

    public static class ManagedFolderRef {
        public String ref;
    }
}
