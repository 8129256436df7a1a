/*
 * Translates a parsed GREL expression tree into a query ExpressionBuilder, or lists the columns it
 * references. Both public entry points first call preprocessExpression, which sets root and
 * isFullyTranslated, then recurse from root, dispatching on the node's class. Operator, function
 * and control calls all go through buildOperatorExpression, which asks the GrelMapping for a
 * dynamic translation first and otherwise for a fixed operator type with remapped arguments.
 * Variables become column references, typed from the optional schema or from the original
 * expression. translateFully, root and isFullyTranslated are fields overwritten on every call.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.refine.expr.Evaluable;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.ast.ControlCallExpr;
import com.google.refine.grel.ast.FieldAccessorExpr;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.LiteralExpr;
import com.google.refine.grel.ast.OperatorCallExpr;
import com.google.refine.grel.ast.VariableExpr;

import java.util.ArrayList;
import java.util.List;

public class GrelToQueryTranslator extends GrelTranslator {
	/**
	 * Stateless builder factory shared by every instance.
	 */
	private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
	/**
	 * Null when built with the first or third constructor; column references are then created
	 * without a schema type.
	 */
	private Schema schema;

	public GrelToQueryTranslator(GrelMapping mapping) {
		super(mapping);
	}

	public GrelToQueryTranslator(GrelMapping mapping, Schema schema) {
		super(mapping);
		this.schema = schema;
	}

	public GrelToQueryTranslator(GrelMapping mapping, ControlFunctionRegistry registry) {
		super(mapping, registry);
	}

	private ExpressionBuilder evaluableToExpression(OperatorCallExpr ev) {
		String grelName = ev._op;
		return buildOperatorExpression(grelName, ev._args);
	}

	private void gatherUsedColumns(OperatorCallExpr ev, List<String> lst) {
		String grelName = ev._op;
		gatherUsedColumnsOperatorExpression(grelName, ev._args, lst);
	}

	private ExpressionBuilder evaluableToExpression(FunctionCallExpr ev) {
		// Function, operator and control calls are all mapped to a GREL name and translated by
		// buildOperatorExpression.
		String grelName = getGrelName(ev._function);
		return buildOperatorExpression(grelName, ev._args);
	}
	
	private void gatherUsedColumns(FunctionCallExpr ev, List<String> lst) {
		String grelName = getGrelName(ev._function);
		gatherUsedColumnsOperatorExpression(grelName, ev._args, lst);
	}
	
	private ExpressionBuilder evaluableToExpression(ControlCallExpr ev) {
		String grelName = getGrelName(ev._control);
		return buildOperatorExpression(grelName, ev._args);
	}
	
	private void gatherUsedColumns(ControlCallExpr ev, List<String> lst) {
		String grelName = getGrelName(ev._control);
		gatherUsedColumnsOperatorExpression(grelName, ev._args, lst);
	}
	
	/**
	 * Dynamic ops take precedence and receive both the raw GREL nodes and their translations, so
	 * they can inspect literal arguments.
	 */
	private ExpressionBuilder buildOperatorExpression(String grelName, Evaluable[] evaluableArgs) {
		GrelMapping.DynamicOp dynamicOp = mapping.getDynamicOp(grelName);
        if(dynamicOp != null) {
            ExpressionBuilder[] args = new ExpressionBuilder[evaluableArgs.length];
            for(int i=0; i<evaluableArgs.length; i++) {
                args[i] = evaluableToExpression(evaluableArgs[i]);
            }
            return dynamicOp.translate(grelName, evaluableArgs, args);
        }
        
		// The argument nodes are passed too, so the chosen operator may depend on the arguments.
		QueryUtils.OperatorType dssOpType = mapping.getOperatorDssName(grelName, evaluableArgs);
		
		if(dssOpType == null) {
			// Thrown for any name the mapping does not know, which aborts the whole translation.
			throw new IllegalArgumentException("Function or operator \"" + grelName + "\" is not supported.");
		}
	    ExpressionBuilder[] args = new ExpressionBuilder[evaluableArgs.length];
        for(int i=0; i<evaluableArgs.length; i++) {
            args[i] = evaluableToExpression(evaluableArgs[i]);
        }
        // The mapping may reorder, drop or wrap the translated arguments before the operator is
        // built.
        ExpressionBuilder[] dssArgs = mapping.getOperatorDssArgs(grelName, args);
        ExpressionBuilder opExpr = ef.op(dssOpType, dssArgs);
        // The output type is derived from the operator and from both the original and the remapped
        // arguments.
        opExpr.expr.outputType.dssType = QueryUtils.getKnownOutputType(dssOpType, args, dssArgs);
        return opExpr;
	}

	/**
	 * Descends into every argument without consulting the mapping, so unsupported functions do not
	 * stop column gathering.
	 */
	private void gatherUsedColumnsOperatorExpression(String grelName, Evaluable[] evaluableArgs, List<String> lst) {
		for(Evaluable evaluableArg : evaluableArgs) {
			gatherUsedColumnsRec(evaluableArg, lst);
		}
	}
	
	private ExpressionBuilder evaluableToExpression(LiteralExpr ev) {
		return ef.cst(ev._value);
	}

	private void gatherUsedColumns(LiteralExpr ev, List<String> lst) {
	    //Do nothing
	}
	
	private ExpressionBuilder evaluableToExpression(VariableExpr ev) {
		// The name is normalised by the original expression, so the column matches the name used
		// in the dataset.
		String columnName = originalExpression.makeAcceptable(ev._name);

       ExpressionBuilder eb;
       // With a schema, an unknown column gets a null type instead of failing.
       if(schema != null) {
            SchemaColumn column = schema.getColumn(columnName);
            eb = ef.col(columnName, column != null ? column.getType() : null);
        } else {
            eb = ef.col(columnName);
        }
        //Set output type
        SchemaColumn sc = originalExpression.getSchemaColumnIfKnown(ev._name);
        if(sc != null) {
            eb.expr.outputType.dssType = sc.getType();
        }
        return eb;
	}

	private void gatherUsedColumns(VariableExpr ev, List<String> lst) {
	    String columnName = originalExpression.makeAcceptable(ev._name);
        lst.add(columnName);
	}
	

	private ExpressionBuilder evaluableToExpression(FieldAccessorExpr ev) {
		// Only the table.column form is supported: the table name is used as written, while the
		// field name is normalised.
		if(ev._inner instanceof VariableExpr) {
			String tableName = ((VariableExpr) ev._inner)._name;
			String columnName = originalExpression.makeAcceptable(ev._fieldName);
			return ef.col(tableName, columnName);
		} else {
			throw new NotImplementedException();		
		}
	}

	private void gatherUsedColumns(FieldAccessorExpr ev, List<String> lst) {
        // Only the field name is recorded, not the table, and other inner forms contribute nothing
        // instead of throwing.
        if(ev._inner instanceof VariableExpr) {
            String columnName = originalExpression.makeAcceptable(ev._fieldName);
            lst.add(columnName);
        }
    }
	

	/**
	 * An unrecognised node class returns null, with the assertion firing only when assertions are
	 * enabled.
	 */
	protected ExpressionBuilder evaluableToExpression(Evaluable ev) {
		if(ev instanceof OperatorCallExpr) {
			return evaluableToExpression((OperatorCallExpr) ev);
		} else if(ev instanceof LiteralExpr) {
			return evaluableToExpression((LiteralExpr) ev);
		} else if(ev instanceof VariableExpr) {
			return evaluableToExpression((VariableExpr) ev);
		} else if(ev instanceof FunctionCallExpr) {
			return evaluableToExpression((FunctionCallExpr) ev);
		} else if(ev instanceof ControlCallExpr) {
			return evaluableToExpression((ControlCallExpr) ev);
		} else if(ev instanceof FieldAccessorExpr) {
			return evaluableToExpression((FieldAccessorExpr) ev);
		} else {
			assert false;
			return null;
		}
	}
	
	/**
	 * Mirrors the dispatch above but only collects names, so it covers the same node kinds.
	 */
	protected void gatherUsedColumnsRec(Evaluable ev, List<String> lst) {
		if(ev instanceof OperatorCallExpr) {
			gatherUsedColumns((OperatorCallExpr) ev, lst);
		} else if(ev instanceof LiteralExpr) {
			gatherUsedColumns((LiteralExpr) ev, lst);
		} else if(ev instanceof VariableExpr) {
			gatherUsedColumns((VariableExpr) ev, lst);
		} else if(ev instanceof FunctionCallExpr) {
			gatherUsedColumns((FunctionCallExpr) ev, lst);
		} else if(ev instanceof ControlCallExpr) {
			gatherUsedColumns((ControlCallExpr) ev, lst);
		} else if(ev instanceof FieldAccessorExpr) {
			gatherUsedColumns((FieldAccessorExpr) ev, lst);
		} else {
			assert false;
		}
	}
	
	public TranslationResult<String> translateToString(Expression expression, boolean translateFully) {
		TranslationResult<ExpressionBuilder> query = translateToQuery(expression, translateFully);
		String translation = null;
		// A null query result leaves the string null, while the fully-translated flag is still
		// passed through.
		if(query.result != null) {
			translation = mapping.translateToString(query.result.expr);
		}
		return new TranslationResult<String>(translation, query.isFullyTranslated);
	}
	
	public TranslationResult<ExpressionBuilder> translateToQuery(Expression expression, boolean translateFully) {
		this.translateFully = translateFully;
        isFullyTranslated = preprocessExpression(expression);
        
        // A null root after preprocessing gives a null result carrying the flag, not an exception.
        if(root == null) {
	        	return new TranslationResult<ExpressionBuilder>(null, isFullyTranslated);
	    }
		ExpressionBuilder queryExpression = evaluableToExpression(root);
		return new TranslationResult<ExpressionBuilder>(queryExpression, isFullyTranslated);
	}
	
	/**
	 * Every reference is appended in traversal order, so a column used twice appears twice, and
	 * nothing is checked against the mapping.
	 */
	public List<String> getUsedColumns(Expression expression, boolean translateFully) {
		List<String> ret = new ArrayList<>();
		this.translateFully = translateFully;
		isFullyTranslated = preprocessExpression(expression);
		if(root == null) {
			return ret;
		}
		gatherUsedColumnsRec(root, ret);
		return ret;
	}

}
