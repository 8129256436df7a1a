/*
 * Checks and warnings over shaker script steps that involve Python processors. Permission checks
 * walk the script's top-level steps and the children of group steps. They raise
 * UnauthorizedException for any Python step the user may not run. The deprecation pass walks the
 * same structure and builds each processor to find its code environment. It adds a warning when
 * that environment's interpreter is deprecated.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.udf.AbstractPythonUDF;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import com.daltetra.dip.shaker.processors.udf.PythonUDF;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;

public class ShakerUtils {
    private static void checkPermission(AuthCtx liu, ScriptStep step) throws UnauthorizedException {
        // Check group or single processor
        if (step instanceof ProcessorScriptStep) {
            // Only Python UDF steps are restricted, and every other processor type passes
            // unchecked. Kernel mode, a real Python process, needs safe-code rights, while Jython
            // mode needs unsafe-code rights.
            if (PythonUDF.META.getName().equals(((ProcessorScriptStep)step).type)) {
                if (((PythonParameter)((ProcessorScriptStep)step).params).useKernel) {
                    liu.failIfNoSafeCode("execute a Python processor");
                } else {
                    // Both branches require unsafe-code rights. This only picks the message: users
                    // who could write safe code are pointed toward the real Python process mode.
                    final boolean canSafeCode = ((DSSAuthCtx)liu).getPermissions().mayWriteSafeCode();
                    if (canSafeCode) {
                        liu.failIfNoUnsafeCode("execute a Python processor in Jython mode. Switch to 'Use a real Python process'");
                    } else {
                        liu.failIfNoUnsafeCode("execute a Python processor"); 
                    }
                }
            }
        } else if (step instanceof GroupScriptStep) {
            for (ProcessorScriptStep child: ((GroupScriptStep)step).steps) {
                checkPermission(liu, child);
            }
        } else {
            // A step that is neither a processor nor a group is rejected rather than passed.
            throw new NotImplementedException();
        }
    }
    
    public static void checkScriptCodePermission(AuthCtx liu, SerializedShakerScript script) throws UnauthorizedException{
        // A user allowed unsafe code skips every per-step check.
        if (!liu.isUnsafeCodeAllowed()) {
            for (ScriptStep step: script.steps) {
                checkPermission(liu, step);
            }
        }
    }

    public static void warnDeprecatedPythonVersion(final WarningsContext warnContext, final String projectKey,
                                                   final ScriptStep step) {
        if(step instanceof ProcessorScriptStep) {
            final ProcessorScriptStep psstep = (ProcessorScriptStep) step;
            try {
                // The fake context suffices because the processor is built only to read its Python
                // settings and is then dropped.
                final Processor proc = BaseProcessorsFactory.build(psstep,
                        BaseProcessorsFactory.PipelineContext.fakePipelineContext());
                if(proc instanceof AbstractPythonUDF) {
                    final AbstractPythonUDF pyproc = (AbstractPythonUDF) proc;
                    final String envName = pyproc.getCodeEnvName(projectKey);
                    final StandardPythonInterpreter pythonInterpreter = SpringUtils.getBean(CodeEnvResolutionService.class)
                            .getPythonInterpreterVersion(envName, projectKey);
                    // Only kernel-mode steps are warned about; a null interpreter from the lookup
                    // means no warning.
                    if(pyproc.getUseKernel() && pythonInterpreter != null && pythonInterpreter.isDeprecated()) {
                        warnContext.addWarning(WarningsContext.WarningType.DEPRECATED_PYTHON_INTERPRETER,
                                String.format("Code-env '%s' uses '%s' which is deprecated " +
                                        "and will soon be removed.", envName, pythonInterpreter), logger);
                    }
                }
            } catch (final Exception e) {
                // Failures are logged per step and swallowed, so one bad step neither stops the
                // others nor fails the caller.
                logger.warn(String.format("Evaluation of python interpreter deprecation status failed " +
                        "for step of type %s with error: ", psstep.type), e);
            }
        } else if(step instanceof GroupScriptStep) {
            for (ProcessorScriptStep child: ((GroupScriptStep)step).steps) {
                warnDeprecatedPythonVersion(warnContext, projectKey, child);
            }
        }
    }

    public static void warnDeprecatedPythonVersion(final WarningsContext warnContext, final String projectKey,
                                                   final List<ScriptStep> steps) {
        // Each top-level step is handled independently, in list order.
        for(ScriptStep step : steps) {
            warnDeprecatedPythonVersion(warnContext, projectKey, step);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker");
}
