/*
 * Checks a Pig script by parsing and validating it with the Pig classes of a given class loader.
 * It reports success or an error message with its line and offset, along with the field schemas of
 * each named relation. Every Pig class is reached through the Reflector built in init, so init
 * must be called before checkCompile or close. checkCompile runs a local PigServer and a
 * GruntParser over the script, turns Pig failures into a ValidationResult and shuts the server
 * down in a finally block. close resets two static Pig values so that later checks on the same
 * classes start fresh.
 */
package com.daltetra.hproxy.sandbox.pig.checker;

import com.daltetra.hproxy.model.pig.FieldDescription;
import com.daltetra.hproxy.model.pig.ValidationResult;
import com.daltetra.hproxy.server.pig.checker.IPigCheckerImpl;
import com.daltetra.hproxy.utils.Reflector;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

public class PigCheckerImpl implements IPigCheckerImpl {
    private String pigScript;
    private Reflector reflect;

    public void init(ClassLoader pigClassLoader, String pigScript) {
        this.pigScript = pigScript;
        this.reflect = new Reflector(pigClassLoader);
        logger.info("New Pig validator for script :\n" + pigScript);
    }

    /**
     * Converts a Pig schema object into a tree of FieldDescription, recursing into the nested
     * schema of bag, tuple and map fields; a null schema or a null field list gives an empty list.
     */
    private List<FieldDescription> getFields(Object schema) throws Exception {
        List<FieldDescription> ret = new ArrayList<FieldDescription>();
        if (schema == null) {
            return ret;
        }
        Iterable it = (Iterable)reflect.call(schema, "getFields");
        if (it == null) {
            return ret;
        }
        for (Object fs : (Iterable) reflect.call(schema, "getFields")) {
            FieldDescription pf = new FieldDescription();
            pf.name = (String)reflect.getAttribute(fs, "alias");
            pf.type = (String)reflect.callStatic("org.apache.pig.data.DataType", "findTypeName", reflect.getAttribute(fs, "type"));
            if (reflect.getStaticAttribute("org.apache.pig.data.DataType", "BAG").equals(reflect.getAttribute(fs, "type"))
                || reflect.getStaticAttribute("org.apache.pig.data.DataType", "TUPLE").equals(reflect.getAttribute(fs, "type"))
                || reflect.getStaticAttribute("org.apache.pig.data.DataType", "MAP").equals(reflect.getAttribute(fs, "type"))) {
                pf.fields = getFields(reflect.getAttribute(fs, "schema"));
            }
            // A bag whose schema holds exactly one tuple is flattened: the tuple is returned in
            // place of the bag, renamed to the bag's alias and typed "bag-of-tuples". For example,
            // bag b holding tuple (x, y) yields one entry b whose fields are x and y.
            if ("bag".equals(pf.type) && pf.fields.size() == 1 && "tuple".equals(pf.fields.get(0).type)) {
                FieldDescription tuple = pf.fields.get(0);
                tuple.type = "bag-of-tuples";
                tuple.name = pf.name;
                ret.add(tuple);
            } else {
                ret.add(pf);
            }
        }
        return ret;
    }

    private Properties getProperties() {
        Properties pigProperties = new Properties();
        pigProperties.setProperty("mapred.output.compress", "true");
        pigProperties.setProperty("mapred.output.compression.codec", "org.apache.hadoop.io.compress.GzipCodec");
        return pigProperties;
    }

    /**
     * ok is true only when parsing and validation both finish. A Pig error raised inside a
     * reflective call fills errorMessage instead, plus errorLine and errorOffset when a location
     * is found. Relation schemas are gathered after either outcome, and any other exception
     * propagates once the server has been shut down.
     */
    public ValidationResult checkCompile() throws Exception {
        Object gp = null;
        ValidationResult ret = new ValidationResult();
        StopWatch sw_PigChecker = new StopWatch();
        sw_PigChecker.start();
        Object pigServer = reflect.newInstance("org.apache.pig.PigServer", "local");
        logger.info("PigServer instance created in " + sw_PigChecker.getTime() + "ms");
        try {
        // The inner try handles only Pig errors surfaced as InvocationTargetException; the outer
        // try shuts the PigServer down on every path.
        try {
            StopWatch sw_GruntParser = new StopWatch();
            sw_GruntParser.start();
            try {
                // Pig 0.13
                gp = reflect.newInstance("org.apache.pig.tools.grunt.GruntParser", new StringReader(pigScript), pigServer);
                logger.debug("Instanciated GruntParser using Pig 0.13 compatibility mode");
            } catch(Exception e) {
                logger.debug("Failed to instanciate GruntParser using Pig 0.13 compatibility mode");
            }
            // If both constructor forms fail, gp stays null and the setInteractive call below
            // fails. That failure is not an InvocationTargetException, so it leaves this method
            // once the PigServer has been shut down.
            if (gp == null) {
                try {
                    // Pig 0.10 to 0.12
                    gp = reflect.newInstance("org.apache.pig.tools.grunt.GruntParser", new StringReader(pigScript));
                    reflect.call(gp, "setParams", pigServer);
                    logger.debug("Instanciated GruntParser using Pig 0.10->0.12 compatibility mode");
                } catch(Exception e) {
                    logger.debug("Failed to instanciate GruntParser using Pig 0.10->0.12 compatibility mode");
                }
            }
            logger.info("GruntParser instance created in " + sw_GruntParser.getTime() + "ms");
            reflect.call(gp, "setInteractive", false);
            // Batch mode is on and parseOnly only parses, so the script builds the graph held in
            // currDAG without running it; validateQuery then checks that graph.
            reflect.call(pigServer, "setBatchOn");
            StopWatch sw_parseTime = new StopWatch();
            sw_parseTime.start();
            reflect.call(gp, "parseOnly");
            logger.info("Pig script parsed in " + sw_parseTime.getTime() + "ms");
            Object currDAG = reflect.getAttribute(pigServer, "currDAG");
            StopWatch sw_validateTime = new StopWatch();
            sw_validateTime.start();
            reflect.call(currDAG, "validateQuery");
            logger.info("Pig script validated in " + sw_validateTime.getTime() + "ms");
            ret.ok = true;
        } catch(InvocationTargetException wrappedException) {
            Throwable e = wrappedException.getCause();
            logger.error("Caught error", e);
            Object loc = tryToFindSourceLocation(e);
            if (loc != null) {
                logger.error("Found loc: " + (int)reflect.call(loc, "line") + " - " + (int)reflect.call(loc, "offset"));
                ret.errorLine = (int)reflect.call(loc, "line");
                ret.errorOffset = (int)reflect.call(loc, "offset");
            }
            String errMsg = e.getMessage();
            // Messages are joined with the outermost last, so error "A" caused by "B" caused by
            // "C" gives "C / B / A".
            for (Throwable nestedException = e.getCause(); nestedException != null; nestedException = nestedException.getCause()) {
                errMsg = nestedException.getMessage() + " / " + errMsg;
            }
            if (StringUtils.isBlank(errMsg)) {
                errMsg = "Unknown Pig error";
            }
            errMsg = javaCCCleanupPattern.matcher(errMsg).replaceAll(" ");
            int uglyPartIndex = errMsg.indexOf("Was expecting one of:");
            if (uglyPartIndex != -1) {
                errMsg = errMsg.substring(0, uglyPartIndex);
            }
            ret.errorMessage = errMsg;
        }
        // Add the schemas of the named relations to the output
        Object currDAG = reflect.getAttribute(pigServer, "currDAG");
        Map<String, Object> operators = (Map<String, Object>)reflect.call(currDAG, "getAliasOp");
        for (Map.Entry<String, Object> entry: operators.entrySet()) {
            FieldDescription out = new FieldDescription();
            out.name = entry.getKey();
            // An alias "1" is skipped while "A" is kept; null and empty aliases are skipped as
            // well.
            if (out.name == null || out.name.isEmpty() || (out.name.charAt(0) >= '0' && out.name.charAt(0) <= '9')) {
                continue;
            }
            out.type = "relation";
            Object relOp = entry.getValue();
            Object schema = reflect.call(relOp, "getSchema");
            if (schema != null) {
                out.fields = getFields(reflect.callStatic("org.apache.pig.newplan.logical.Util", "translateSchema", schema));
            }
            ret.relationSchemas.add(out);
        }

        // Cleanup 
        if (gp != null) {
            // quit is looked up as a declared method and made accessible, so its visibility does
            // not block the call.
            Class gruntParserClass = reflect.getClassForName("org.apache.pig.tools.grunt.GruntParser");
            Method quitMethod = gruntParserClass.getDeclaredMethod("quit");
            quitMethod.setAccessible(true);
            quitMethod.invoke(gp);
        }
        } finally {
            reflect.call(pigServer, "shutdown");
        }
        return ret;
    }

    private Object tryToFindSourceLocation(Throwable e) throws Exception {
        if (reflect.isInstanceOf(e, "org.apache.pig.impl.logicalLayer.FrontendException")) {
            for (Throwable cause = (Throwable)reflect.call(e, "getCause"); cause != null; cause = cause.getCause()) {
                if (reflect.isInstanceOf(cause, "org.apache.pig.parser.PigRecognitionException")) {
                    try {
                        return reflect.getAttribute(cause, "location");
                    } catch(Throwable t) {
                        logger.error("Failed to read error details", t);
                    }
                }
            }
        }
        CharSequence msg = (CharSequence) reflect.call(e, "getMessage");
        if (msg != null) {
            Matcher matcher = javaCCSourceLocPattern.matcher(msg);
            if (matcher.find()) {
                // Use the SourceLocation class from the same classloader..
                Object loc = reflect.newInstance("org.apache.pig.parser.SourceLocation", null, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                return loc;
            }
        }
        return null;
    }

    private static Pattern javaCCSourceLocPattern = Pattern.compile("line ([0-9]+), column ([0-9]+)");
    private static Pattern javaCCCleanupPattern = Pattern.compile("\\.?\\s*<\\s*line\\s*[0-9]+,\\s*column\\s*[0-9]+\\s*>\\s*");
    private static Logger logger = Logger.getLogger(PigCheckerImpl.class);

    /**
     * The two resets are tried separately, and a failure in one is only logged, so it never stops
     * the other. The new ContextClassLoader is built over the Reflector's class loader.
     */
    public void close() {
        // Replace PigContext's static classloader with a fresh one, via reflection
        try {
            Class pigContextClass = reflect.getClassForName("org.apache.pig.impl.PigContext");
            Class contextClassLoaderClass = reflect.getInnerClass(pigContextClass, "ContextClassLoader");
            Constructor constructor = contextClassLoaderClass.getDeclaredConstructor(ClassLoader.class);
            constructor.setAccessible(true);
            Object freshClassLoader = constructor.newInstance(reflect.getClassLoader());
            reflect.setStaticAttribute("org.apache.pig.impl.PigContext", "classloader", freshClassLoader);
        } catch (Exception e) {
            logger.error("Unable to reset the Pig classloader", e);
        }
        // Reset the static schema id counter
        try {
            // Set to 0 so that schema ids in a later check start again from zero.
            reflect.setStaticAttribute("org.apache.pig.EvalFunc", "nextSchemaId", 0);
        } catch (Exception e) {
            logger.error("Unable to reset schema id counter", e);
        }
    }

}
