/*
 * Implements a GREL function that returns the zero-based position of the first array element
 * matching a given item, or -1 if none matches. The call method turns the first argument into a
 * list and scans it in order. For each element it asks compare, which converts that element to the
 * item's own Java type before testing equality. An exception raised during the scan becomes an
 * EvalError and is also logged.
 */
package com.google.refine.expr.functions.daltetra;

import com.daltetra.dip.utils.ExceptionUtils;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class ArrayIndexOf implements Function {
    /**
     * Converts the element at index to the class of val, then tests equality. Numeric items
     * convert the element through Number, so with val 2 (Integer) an element of 2.7 becomes 2 and
     * matches. A non-Number or null element throws for numeric items, and an unsupported item type
     * throws too.
     */
    private boolean compare(List<?> arr, Object val, int index) throws Exception {
        try {
            Object arrValue = arr.get(index);
            Object item;
            // Booleans are compared against the raw element with no conversion.
            if (val instanceof Boolean){
                item =  arrValue;
            } else if (val instanceof Double){
                item = ((Number)arrValue).doubleValue();
            } else if (val instanceof Integer){
                item = ((Number)arrValue).intValue();
            } else if (val instanceof Long){
                item =  ((Number)arrValue).longValue();
            } else if (val instanceof String){
                // A null element stays null here, so equals returns false instead of throwing.
                item =  arrValue == null ? null : arrValue.toString();
            } else {
                throw new Exception("type not found(" + val.getClass() + ")");
            }
            return val.equals(item);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public Object call(Properties bindings, Object[] args) {
        // A null array or null item is rejected here, so val is never null inside compare.
        if (args.length < 2 || args[0] == null || args[1] == null) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects two arguments");
        }

        Object v = args[0];
        // An error coming from an earlier expression is passed through unchanged rather than
        // searched.
        if (ExpressionUtils.isError(v)) {
            return v;
        }
        List<?> inputArray = DKUFormulaUtils.asList(v);
        int index = -1;
        try {
            for (int i = 0; i < inputArray.size(); i++) {
                // Stops at the first match, so duplicates report their lowest index.
                if (compare(inputArray, args[1], i)) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            logger.warn("arrayIndexOf fail:" + ExceptionUtils.getMessageWithCauses(e));
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " failed: " + ExceptionUtils.getMessageWithCauses(e));
        }

        // The value is still -1 when nothing matched or the list was empty.
        return index;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("Returns the index (starting from 0) of <code>item</code> in <code>a</code>, or -1 if the item is not found in the array.")
                .withParams("array a", "item")
                .withReturns("int")
                .withCategory("Array functions")
                .withExample(Example.with("[1,0]", "2")
                        .returns("-1"));
    }

    private final static Logger logger = Logger.getLogger("dku.formula.arrayIndexOf");
}
