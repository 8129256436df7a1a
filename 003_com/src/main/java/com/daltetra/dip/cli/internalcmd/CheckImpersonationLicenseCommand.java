/*
 * Checks from the command line whether the installed license grants multi-user security, and exits
 * with 0 if it does and 1 if not. execute parses the empty option set and builds a short-lived
 * Spring context with only the beans that the license lookup needs. It then reads the licensing
 * status through SpringUtils and tests one boolean license property. A NullPointerException while
 * reading that property is reported as a missing license instead of being propagated.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.license.BackendLicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.RemoteLicenseService;
import com.daltetra.dip.server.services.licensing.SAASInstanceService;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class CheckImpersonationLicenseCommand  extends CLICommand {
    
    @Override
    public String usageString() {
        return "__check-impersonation-license";
    }

    @Override
    public String description() {
        return "";
    }

    public Options opts() {
        Options options = new Options();
        return options; 
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, usageString(), true);
        // The context is closed by try-with-resources on each of the three return paths.
        try(AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {     
            appContext.register(SpringUtils.class);
            appContext.register(BackendLicenseStatusService.class);            
            appContext.register(SAASInstanceService.class);            
            appContext.register(FilesBasedUsersDAO.class);
            appContext.register(RemoteLicenseService.class);
            
            // refresh must come after every register call, so that the beans exist before the
            // status lookup below.
            appContext.refresh();
            
            LicenseStatusService.LicensingStatus ls = SpringUtils.getBean(LicenseStatusService.class).getLicensingStatus();

            try{
                // An absent key counts as false, so a license without it also gives exit code 1.
                boolean hasFeature = ls.properties.getBoolParam("features.security.multiUserSecurity", false);

                if (!hasFeature) {
                    System.err.println("[-] ****************************************");
                    System.err.println("[-] User isolation is not available");
                    System.err.println("[-] in your DSS license");    
                    System.err.println("[-] ****************************************");
                    return 1;
                }

            } catch (java.lang.NullPointerException e ) {
                System.err.println("[-] ****************************************");
                System.err.println("[-] Make sure you have a License ");
                System.err.println("[-] in your DSS installation");    
                System.err.println("[-] ****************************************");
                return 1;
            }
            return 0;
        }
    }
    
}
