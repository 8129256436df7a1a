/*
 * Builds the single registry of the formula language's built-in controls and functions, the one
 * the Parser resolves names against. The only instance is created when the class is initialised.
 * Its private constructor runs registerFunctions at once, so getInstance always returns a registry
 * whose tables are already full. Controls are entered first, then functions. Within each table,
 * the entry order is the order that callers of getFunctionMapping, getControlMapping and
 * listFunctionAndControlNames see. Names are exact, case-sensitive map keys.
 */
package com.google.refine.grel;

import com.google.refine.expr.functions.AsDate;
import com.google.refine.expr.functions.Get;
import com.google.refine.expr.functions.Jsonize;
import com.google.refine.expr.functions.ToNumber;
import com.google.refine.expr.functions.ToString;
import com.google.refine.expr.functions.arrays.ArgsToArray;
import com.google.refine.expr.functions.arrays.ArrayContains;
import com.google.refine.expr.functions.arrays.ArrayLen;
import com.google.refine.expr.functions.arrays.Join;
import com.google.refine.expr.functions.booleans.AsBool;
import com.google.refine.expr.functions.booleans.IsTrue;
import com.google.refine.expr.functions.booleans.Not;
import com.google.refine.expr.functions.daltetra.ArrayIndexOf;
import com.google.refine.expr.functions.daltetra.Numval;
import com.google.refine.expr.functions.daltetra.ObjectFilter;
import com.google.refine.expr.functions.daltetra.Rand;
import com.google.refine.expr.functions.daltetra.Strval;
import com.google.refine.expr.functions.daltetra.Val;
import com.google.refine.expr.functions.date.DatePart;
import com.google.refine.expr.functions.date.DateTrunc;
import com.google.refine.expr.functions.date.Diff;
import com.google.refine.expr.functions.date.Inc;
import com.google.refine.expr.functions.date.Now;
import com.google.refine.expr.functions.geo.GeoBuffer;
import com.google.refine.expr.functions.geo.GeoContains;
import com.google.refine.expr.functions.geo.GeoDistance;
import com.google.refine.expr.functions.geo.GeoEnvelope;
import com.google.refine.expr.functions.geo.GeoMakeValid;
import com.google.refine.expr.functions.geo.GeoSimplify;
import com.google.refine.expr.functions.math.Abs;
import com.google.refine.expr.functions.math.Avg;
import com.google.refine.expr.functions.math.Ceil;
import com.google.refine.expr.functions.math.Combin;
import com.google.refine.expr.functions.math.Cos;
import com.google.refine.expr.functions.math.Dec2Hex;
import com.google.refine.expr.functions.math.Degrees;
import com.google.refine.expr.functions.math.Exp;
import com.google.refine.expr.functions.math.Fact;
import com.google.refine.expr.functions.math.Floor;
import com.google.refine.expr.functions.math.Gcd;
import com.google.refine.expr.functions.math.Hex2Dec;
import com.google.refine.expr.functions.math.Lcm;
import com.google.refine.expr.functions.math.Ln;
import com.google.refine.expr.functions.math.Log;
import com.google.refine.expr.functions.math.Max;
import com.google.refine.expr.functions.math.Min;
import com.google.refine.expr.functions.math.Mod;
import com.google.refine.expr.functions.math.Pi;
import com.google.refine.expr.functions.math.Pow;
import com.google.refine.expr.functions.math.Radians;
import com.google.refine.expr.functions.math.Round;
import com.google.refine.expr.functions.math.Sin;
import com.google.refine.expr.functions.math.Sqrt;
import com.google.refine.expr.functions.math.Sum;
import com.google.refine.expr.functions.strings.Concat;
import com.google.refine.expr.functions.strings.Contains;
import com.google.refine.expr.functions.strings.Match;
import com.google.refine.expr.functions.strings.ToLowercase;
import com.google.refine.grel.controls.Filter;
import com.google.refine.grel.controls.ForEach;
import com.google.refine.grel.controls.ForEachIndex;
import com.google.refine.grel.controls.ForNonBlank;
import com.google.refine.grel.controls.ForRange;
import com.google.refine.grel.controls.If;
import com.google.refine.grel.controls.IsBlank;
import com.google.refine.grel.controls.IsError;
import com.google.refine.grel.controls.IsNonBlank;
import com.google.refine.grel.controls.IsNotNull;
import com.google.refine.grel.controls.IsNull;
import com.google.refine.grel.controls.IsNumeric;
import com.google.refine.grel.controls.Switch;
import com.google.refine.grel.controls.With;

/**
 * The functions and controls of the formula language. Plugins add theirs at load time.
 */
public class GrelControlFunctionRegistry extends ControlFunctionRegistry {

    /**
     * Created during class initialisation, which the JVM runs once under its own lock, so
     * concurrent first calls to getInstance see the same fully registered object.
     */
    private static final GrelControlFunctionRegistry INSTANCE = new GrelControlFunctionRegistry();

    public static GrelControlFunctionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The constructor is private, so no other registry of this class can be made.
     * registerFunctions runs before INSTANCE is assigned.
     */
    private GrelControlFunctionRegistry() {
        registerFunctions();
    }

    /**
     * Calling this again re-puts every name with fresh instances, replacing the table entries. The
     * old instances keep their entries in the shared name map.
     */
    @Override
    public void registerFunctions() {
        // Parser.makeCall tries the control table before the function table, so a name entered
        // here would hide a function of the same name.
        registerControl("if", new If());
        registerControl("switch", new Switch());
        registerControl("with", new With());
        registerControl("filter", new Filter());
        registerControl("forEach", new ForEach());
        registerControl("forEachIndex", new ForEachIndex());
        registerControl("forNonBlank", new ForNonBlank());
        registerControl("forRange", new ForRange());
        // objectFilter goes into the control table, so the Parser passes it unevaluated arguments
        // and runs its checkArguments while parsing.
        registerControl("objectFilter", new ObjectFilter());
        registerControl("isNull", new IsNull());
        registerControl("isNotNull", new IsNotNull());
        registerControl("isBlank", new IsBlank());
        registerControl("isNonBlank", new IsNonBlank());
        registerControl("isError", new IsError());
        registerControl("isNumeric", new IsNumeric());

        // From here on, each entry goes into the function table and also into the shared identity
        // map that getFunctionName reads for error messages.
        registerFunction("not", new Not());
        registerFunction("isTrue", new IsTrue());
        registerFunction("asBool", new AsBool());
        // The Parser turns a[i] and a[i, j] into calls to get, so this name must stay registered
        // for indexes and slices to parse.
        registerFunction("get", new Get());
        // The Parser turns array literals such as [1, 2] into calls to argsToArray, so renaming
        // this entry breaks them.
        registerFunction("argsToArray", new ArgsToArray());
        registerFunction("toString", new ToString());
        registerFunction("toNumber", new ToNumber());
        registerFunction("asDate", new AsDate());
        // These are two separate AsDate instances, so getFunctionName returns asDate for one and
        // asDatetimeTz for the other.
        registerFunction("asDatetimeTz", new AsDate());
        registerFunction("jsonize", new Jsonize());
        registerFunction("concat", new Concat());
        // Contains, Match and ToLowercase build their error texts from the names given here, so
        // contains(1) reports "contains expects two strings".
        registerFunction("contains", new Contains());
        registerFunction("match", new Match());
        registerFunction("toLowercase", new ToLowercase());
        registerFunction("arrayContains", new ArrayContains());
        registerFunction("arrayLen", new ArrayLen());
        registerFunction("join", new Join());
        registerFunction("arrayIndexOf", new ArrayIndexOf());
        registerFunction("val", new Val());
        registerFunction("strval", new Strval());
        registerFunction("numval", new Numval());
        registerFunction("rand", new Rand());
        // The key is upper-case and lookups are exact, so PI() resolves while pi() fails to parse
        // as an unknown function.
        registerFunction("PI", new Pi());
        registerFunction("sum", new Sum());
        registerFunction("min", new Min());
        registerFunction("max", new Max());
        registerFunction("abs", new Abs());
        registerFunction("ceil", new Ceil());
        registerFunction("floor", new Floor());
        // The math classes that extend NumericFunction take their message names from here, so
        // round(1, 2) gives "round expects 1 number".
        registerFunction("round", new Round());
        registerFunction("mod", new Mod());
        registerFunction("pow", new Pow());
        registerFunction("sqrt", new Sqrt());
        registerFunction("sin", new Sin());
        registerFunction("cos", new Cos());
        registerFunction("log", new Log());
        registerFunction("ln", new Ln());
        registerFunction("exp", new Exp());
        registerFunction("avg", new Avg());
        registerFunction("gcd", new Gcd());
        registerFunction("lcm", new Lcm());
        registerFunction("degrees", new Degrees());
        registerFunction("radians", new Radians());
        registerFunction("combin", new Combin());
        registerFunction("fact", new Fact());
        registerFunction("dec2hex", new Dec2Hex());
        registerFunction("hex2dec", new Hex2Dec());
        registerFunction("now", new Now());
        registerFunction("inc", new Inc());
        // The formula name is trunc, not the class name DateTrunc, and formulas must use trunc.
        registerFunction("trunc", new DateTrunc());
        registerFunction("datePart", new DatePart());
        registerFunction("diff", new Diff());
        registerFunction("geoBuffer", new GeoBuffer());
        registerFunction("geoContains", new GeoContains());
        registerFunction("geoDistance", new GeoDistance());
        registerFunction("geoEnvelope", new GeoEnvelope());
        registerFunction("geoMakeValid", new GeoMakeValid());
        // geoSimplify is the last function entry. listFunctionAndControlNames lists every function
        // before any control, so if follows it there.
        registerFunction("geoSimplify", new GeoSimplify());
    }
}
