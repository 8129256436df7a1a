/*
 * Around advice for methods annotated with AuditedCall. It maps parameter names to argument values
 * and lets the call run. Then, in a finally block, it builds a "generic" audit object from the
 * annotation's key/template pairs, so a record is emitted whether the call returns or throws.
 * Templates use ${name} placeholders resolved against the arguments, with sensitive names masked
 * and URL-bearing ones sanitized; an optional transformer then edits the object before it is
 * emitted.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(2)
public class AuditedCallAspect {
    @Autowired
    private AuditTrailService auditTrailService;

    @Around(value = "execution(* *(..)) && @annotation(auditedcall)", argNames = "pjp,auditedcall")
    public Object doCall(final ProceedingJoinPoint pjp, AuditedCall auditedCall) throws Throwable {

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        String[] parameterNames = signature.getParameterNames();
        Object[] parameterValues = pjp.getArgs();
        // Keys are the method's parameter names, so a template must name a parameter exactly.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < parameterNames.length; i++) {
            map.put(parameterNames[i], parameterValues[i]);
        }

        StrSubstitutor substitutor = new StrSubstitutor(new StrLookup() {
            // A null argument and a name with no matching parameter both resolve to the text
            // "null".
            public String lookup(String s) {
                Object value = map.get(s);
                if (value == null){
                    return "null";
                }
                String strValue = getStringRepresentation(value);
                // Names that match the sensitive pattern become "***" whatever their value;
                // URL-bearing names keep their value, but with its URLs sanitized.
                if (CallTracingAspectBase.SENSITIVE_FIELD.matcher(s).find()) {
                    return "***";
                }
                if (CallTracingAspectBase.SENSITIVE_URL_FIELDS.matcher(s).find()) {
                    return UrlRedactionUtils.sanitizeHttpUrls(strValue);
                }
                return strValue;
            }

            // Uses JSON when the type is jsonifiable, and falls back to toString if serialization
            // throws.
            private String getStringRepresentation(Object object) {
                if (DkuJsonForSpring.isJsonifiable(object.getClass())) {
                    try {
                        return JSON.json(object);
                    } catch (Exception e) {
                        // Swallow this exception and fall back to toString()
                        logger.error(e);
                    }
                }

                return object.toString();
            }
        });

        Object ret = null;
        Throwable thrown = null;
        try {
            ret = pjp.proceed();
            return ret;
        } catch (Throwable t) {
            thrown = t;
            // Rethrows the original exception unchanged; it is kept only so the finally block can
            // record it.
            throw t;
        } finally {

            AuditObj obj = new AuditObj("generic");

            // value() is read as consecutive pairs, e.g. {"project", "${projectKey}"} records key
            // project with the text of the projectKey argument.
            for (int i = 0; i < auditedCall.value().length; i += 2) {

                String key = auditedCall.value()[i];
                String bval = auditedCall.value()[i+1];

                String eval = substitutor.replace(bval);
                obj.with(key, eval);
            }

            // A new transformer is built for each call through its no-argument constructor. It
            // runs before the error fields are added, so it never sees errorType or errorMsg.
            if (!auditedCall.transformer().equals(AuditTransformer.NoopTransformer.class)) {
                AuditTransformer t = auditedCall.transformer().getDeclaredConstructor().newInstance();
                t.transform(obj);
            }

            if (thrown != null) {
                obj.with("errorType", thrown.getClass().getCanonicalName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(thrown));
                auditTrailService.emit(obj);

            } else {
                auditTrailService.emit(obj);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.aspect");
}
