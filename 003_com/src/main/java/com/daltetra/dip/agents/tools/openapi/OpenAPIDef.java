/*
 * Plain data holders describing one OpenAPI operation: its HTTP method, path template, path
 * variable names, parameters and optional request body. Parameters and the request body each carry
 * a JsonSchemaElement giving the shape of their value. The path variable and parameter lists start
 * empty, so callers can append without null checks, while tags may stay null.
 */
package com.daltetra.dip.agents.tools.openapi;

import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;

import java.util.ArrayList;
import java.util.List;

public class OpenAPIDef {
    public static class OpenAPIOperationSpec {
        /** Name of the sub tool for this operation */
        public String subtoolName;
        public String method;
        public String pathTemplate;
        public String operationKey;
        public String summary;
        public String description;
        public List<String> tags;
        public List<String> pathVariableNames = new ArrayList<>();
        public List<OpenAPIParameterSpec> parameters = new ArrayList<>();
        public OpenAPIResolvedSchema requestBody;
    }

    public static class OpenAPIParameterSpec {
        public String name;
        public String in;
        public boolean required;
        /**
         * Boxed, so null can stand apart from an explicit true or false.
         */
        public Boolean explode;
        public JsonSchemaElement schema;
        public String description;
    }

    public static class OpenAPIResolvedSchema {
        public String contentType;
        public boolean required;
        public JsonSchemaElement schema;
        public String description;
    }
}
