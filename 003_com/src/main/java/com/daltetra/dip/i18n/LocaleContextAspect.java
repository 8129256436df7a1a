/*
 * Spring aspect around every method annotated with UserLocaleAware that makes the calling user's
 * language the thread's locale for the call. Lookups that read LocaleContextHolder, such as
 * BackendTranslationService.translate, therefore use it. The locale is set only when a servlet
 * request is bound to the thread, and it is cleared when the method finishes.
 */
package com.daltetra.dip.i18n;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(2)
public class LocaleContextAspect {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private UIAuthService authService;

    @Around("@annotation(userLocaleAware)")
    public Object setLocaleContext(ProceedingJoinPoint pjp, UserLocaleAware userLocaleAware) throws Throwable {
        try {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = null;
            if (attributes != null) {
                request = attributes.getRequest();
            }
            if (request != null) {
                // The user and their language setting are read inside a read transaction; the
                // locale is set as inheritable, so threads started during the call see it too.
                try (Transaction t = transactionService.beginRead(IsolationLevel.YOLO)) {
                    AuthCtx user = authService.getMandatoryUser(request);
                    LocaleContextHolder.setLocale(Locale.forLanguageTag(userSettingsService.getLangForUser(user.getIdentifier())), true);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the method still runs with whatever locale the
            // thread already had.
            logger.error("Setting locale based on user failed", e);
        }

        try {
            return pjp.proceed();
        } finally {
            // Clears the thread's locale context even when this aspect did not set it, so a reused
            // thread does not carry it into later work.
            LocaleContextHolder.resetLocaleContext();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(LocaleContextAspect.class);

}
