/*
 * Redirects root log4j output into a SmartLogTail for the life of a try-with-resources block. The
 * constructor registers the tail as the current thread's tail and attaches an appender to the root
 * logger. That appender reuses the root's pattern layout. Close clears the tail and detaches the
 * appender.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.SmartLogTail;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class AutoSmartLogTailRedirect implements AutoCloseable {

    private final CurrentSmartLogTail cslt;
    private final SmartLogTailAppender appender;
    
    public AutoSmartLogTailRedirect(SmartLogTail slt) {
        cslt = new CurrentSmartLogTail(slt);

        appender = new SmartLogTailAppender(slt);
        // This default is kept when no root appender has a PatternLayout; if several have one, the
        // last enumerated wins.
        String pattern = "%-4r [%t] %-5p %c %x - %m%n";
        @SuppressWarnings("unchecked")
        Enumeration<Appender> enumeration = Logger.getRootLogger().getAllAppenders();
        while (enumeration.hasMoreElements()) {
            Appender a = enumeration.nextElement();
            if (a.getLayout() != null && a.getLayout() instanceof PatternLayout) {
                PatternLayout pl = (PatternLayout) a.getLayout();
                pattern = pl.getConversionPattern();
            }
        }

        appender.setLayout(new PatternLayout(pattern));
        Logger.getRootLogger().addAppender(appender);
    }
    
    @Override
    public void close() throws Exception {
        cslt.close();
        Logger.getRootLogger().removeAppender(appender);
    }
}
