/*
 * Turns JSON objects into expression tree nodes. It reads each object's "type" attribute, maps it
 * to a registered Expr subclass, parses the object as that class with JSON.parse and validates the
 * result with check(). Loading the enum registers the built-in type names. It also installs the
 * single instance with JSON as the adapter for both Expr and TableLike.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.queries.QueryAst.CaseExpr;
import com.daltetra.dip.sql.queries.QueryAst.Column;
import com.daltetra.dip.sql.queries.QueryAst.Comment;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryAst.InlineQuery;
import com.daltetra.dip.sql.queries.QueryAst.ListExpr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QueryAst.SelectQuery;
import com.daltetra.dip.sql.queries.QueryAst.Table;
import com.daltetra.dip.sql.queries.QueryAst.TableLike;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public enum ExprDeserializer implements JsonDeserializer<Expr> {
    INSTANCE;

    /**
     * Shared by every caller and filled in the static block; registerType can add more names
     * afterwards.
     */
    private static Map<String, Class<? extends Expr>> typesMap = new HashMap<>();

    static {
        registerType("TABLE", Table.class);
        registerType("QUERY", SelectQuery.class);
        registerType("INLINE_QUERY", InlineQuery.class);
        registerType("COLUMN", Column.class);
        registerType("OPERATOR", OperatorExpr.class);
        registerType("CONSTANT", ConstExpr.class);
        registerType("INLINE_EXPRESSION", InlineExpr.class);
        registerType("CASE", CaseExpr.class);
        registerType("LIST", ListExpr.class);
        registerType("COMMENT", Comment.class);
        
        JSON.registerAdapter(Expr.class, INSTANCE);
        JSON.registerAdapter(TableLike.class, INSTANCE);
    }

    public static void registerType(String type, Class<? extends Expr> clazz) {
        // Duplicate names are only caught when assertions are enabled; otherwise a later
        // registration replaces the earlier class.
        assert typesMap.containsKey(type) == false;
        typesMap.put(type, clazz);
    }

    private Class<? extends Expr> getExprType(JsonObject jsonObj) {
        // A missing type, or one that is JSON null, is rejected before any lookup with the error
        // built by ErrorContext.iae.
        if (!jsonObj.has("type") || jsonObj.get("type").isJsonNull()) {
            throw ErrorContext.iae("Invalid expression element ('type' attibute is required): " + JSON.pretty(jsonObj));
        }

        String exprTypeName = jsonObj.get("type").getAsString();
        if (!typesMap.containsKey(exprTypeName))
            throw ErrorContext.iae("Invalid expression type: " + exprTypeName);
        Class<? extends Expr> exprType = typesMap.get(exprTypeName);
        // Reached only for a name that was registered with a null class.
        if (exprType == null) {
            throw ErrorContext.iae("Unknown expression type: " + exprTypeName);
        }
        logger.info("TypeName: " + exprTypeName + ". Type: " + exprType.getName());

        return exprType;
    }
    
    private static Logger logger = Logger.getLogger("dku.sqlgeneration.serde");

    @Override
    public Expr deserialize(JsonElement jsonElement, Type t, JsonDeserializationContext jdc) {
        // Input that is not an object, such as an array or a primitive, fails here, before the
        // try, so it is not logged.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        try {
            // The cast holds because every registered class extends Expr; check() then validates
            // the parsed node before it is returned.
            Expr expr = (Expr) JSON.parse(jsonObj, getExprType(jsonObj));
            expr.check();
            return expr;
        } catch (Exception e) {
            // Logs the offending JSON and rethrows the same exception, so callers still see the
            // original failure.
            logger.error("Failed to parse expression: " + JSON.pretty(jsonObj));
            throw e;
        }
    }
}
