/*
 * Registers an instance by installing a verified license and creating its first administrator, and
 * turns pasted license text into JSON. Both registration paths check the licensing mode and
 * current status, verify the license signature and allowed hosts, write config/license.json,
 * invalidate the cached license instance id, and record the instance id in instance-id.txt. They
 * then rebuild the admin account from fillLoginDetails, clear the FIRST project timeline and set
 * the just-after-register flag. setOfflineLicense repeats the verify-and-write steps without
 * touching users or checking status.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegistrationService {
    
    private static Logger logger = Logger.getLogger("dss.saas");


    /**
     * Result returned to the registration caller; initialPassword is set to null before return
     * when displayPassword is false, so a password meant to stay hidden is not sent back.
     */
    public static class RegistrationStatus{
        boolean community;
        String initialLogin;
        String initialPassword;
        boolean displayPassword; 
        String initialPasswordHint;

        RegistrationStatus() {}
    }
    



	@Autowired private UsersDAO usersDAO;

	/* Fills in the initial admin login and password, and whether the password may be shown to the user so that he can change it immediately, or kept secret (sysadmin will have to change it themselves) */
	private void fillLoginDetails(RegistrationStatus status) {
	    status.initialLogin = "admin";
        status.initialPassword =  ApplicationConfigurator.getParams().getParam("dku.registration.initialPassword", "admin");
        // displayPassword defaults to true only while the password is still the default "admin";
        // setting dku.registration.initialPassword alone therefore turns display off unless
        // dku.registration.displayPassword is also set.
        status.displayPassword = ApplicationConfigurator.getParams().getBoolParam("dku.registration.displayPassword", status.initialPassword.equals("admin"));
        // With no configured hint the field stays null.
        status.initialPasswordHint =  ApplicationConfigurator.getParams().getParam("dku.registration.initialPasswordHint", null);
	}
	
	   @Autowired private UsersService usersService; 
	    @Autowired private TimelinesInternalDB timelinesDB;

	    @Autowired private LicenseStatusService licenseStatusService;

	    
        /**
         * Registers with a community license; allowed only in ON_PREMISE_DISCONNECTED mode with no
         * license installed yet, otherwise it throws "already registered". The instanceId is
         * written exactly as passed in, not read from the license.
         */
        public RegistrationStatus initialRegisterCommunity(
	            String userFirstname, 
	            String userLastname, 
	            String userEmail, 
	            String instanceId, 
	            License license) throws Exception { 
	        
	        if (ApplicationConfigurator.getLicensingMode() == DKUApp.LicensingMode.ON_PREMISE_DISCONNECTED &&
	                !licenseStatusService.getLicensingStatus().hasLicense) {
	            
	            // verify throws on an invalid license, so nothing is written to disk until both
	            // the signature check and the allowed-node check pass.
	            LicenseUtils.verify(license);            
	            if (!LicenseUtils.verifyNode(license.content.allowedNodes)) {
	                throw new IllegalArgumentException("The community license is not allowed on your host");
	            }
	            
	            JSON.prettyToFile(license, ApplicationConfigurator.getFile("config/license.json"));
	            // Invalidated only after the new license file is written, so the next read sees
	            // the new license rather than a cached instance id.
	            ApplicationConfigurator.invalidateCachedLicenseInstanceId();
	            DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("instance-id.txt"), instanceId);
	            
	            RegistrationStatus rs = new RegistrationStatus();
	            rs.community = true;
	            
                // Both built-in accounts are removed first so the admin created below starts
                // without leftover state.
                usersDAO.forceDeleteUser("admin");
                usersDAO.forceDeleteUser("viewer");
	            fillLoginDetails(rs);
	            usersDAO.forceDeleteUser(rs.initialLogin);
	            
	            // The new admin joins the group returned by getDefaultAdminGroup(true) and is
	            // named after the person registering.
	            UsersDAO.User u = usersDAO.addUser(rs.initialLogin, rs.initialPassword);
	            u.groups.add(usersDAO.getDefaultAdminGroup(true).name);
	            u.displayName = userFirstname + " " + userLastname;
	            u.userProfile = "DESIGNER";
	            u.email = userEmail;
	            
	            UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildInstanceInit();
	            usersService.saveUser(u, true, usc, null);
	            
	            // Clearing the FIRST project's timeline is best effort: any exception is swallowed
	            // so registration still completes.
	            try {
	                timelinesDB.deleteForProject("FIRST");
	            } catch (Exception e) {}
	            
	            GeneralSettingsService.setJustAfterRegister(true);

	            if (!rs.displayPassword) {
	                rs.initialPassword = null;
	            }
	            return rs;
	        } else {
	            throw new IllegalArgumentException("DSS is already registered");
	        }
	        
	    }
	
        /**
         * Installs a full license; accepted in ON_PREMISE_DISCONNECTED mode when there is no
         * license or only a community one, so a community instance can be upgraded. Any other mode
         * throws "cannot be registered".
         */
        public RegistrationStatus postInitialRegisterLicensed(License license) throws Exception {
            if (ApplicationConfigurator.getLicensingMode() == DKUApp.LicensingMode.ON_PREMISE_DISCONNECTED) {

                LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
                
                if (!ls.hasLicense || ls.community) {
                    // premier register OK
                } else {
                    throw new IllegalArgumentException("DSS is already registered");
                }
                
                LicenseUtils.verify(license);            
                if (!LicenseUtils.verifyNode(license.content.allowedNodes)) {
                    throw new IllegalArgumentException("The community license is not allowed on your host");
                }
                
                JSON.prettyToFile(license, ApplicationConfigurator.getFile("config/license.json"));
                ApplicationConfigurator.invalidateCachedLicenseInstanceId();
                
                // instance-id.txt is overwritten only when the license carries an instance id;
                // otherwise the existing file is kept.
                if (license.content.instanceId != null) {
                    DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("instance-id.txt"), license.content.instanceId);
                }
                
                // Create admin user
                RegistrationStatus rs = new RegistrationStatus();
                fillLoginDetails(rs);
                    
                // The admin account is rebuilt only when the license names a licensee with a first
                // name; otherwise existing users stay untouched and the returned status still
                // carries the configured login details.
                if (license.content.licensee != null && license.content.licensee.firstName != null) {
                    // Uses deleteUser rather than forceDeleteUser as the community path does, and
                    // leaves the viewer account alone.
                    usersDAO.deleteUser(rs.initialLogin);
                    UsersDAO.User u = usersDAO.addUser(rs.initialLogin, rs.initialPassword);
                    u.groups.add(usersDAO.getDefaultAdminGroup(true).name);
                    u.displayName = license.content.licensee.firstName + " " + license.content.licensee.lastName;
                    u.email = license.content.licensee.email;
                    
                    UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildInstanceInit();
                    usersService.saveUser(u, true, usc, null);
                    try {
                        timelinesDB.deleteForProject("FIRST");
                    } catch (Exception e) {}
                }
                    
                GeneralSettingsService.setJustAfterRegister(true);

                if (!rs.displayPassword) {
                    rs.initialPassword = null;
                }
                return rs;

            } else {
                throw new IllegalArgumentException("DSS cannot be registered");
            }
                
            
        }

        /**
             Verifies a license provided offline and installs it as the instance license
         */
        public void setOfflineLicense(License license) throws Exception {
            // Has no mode or status guard, so it can replace an installed license. Here
            // instance-id.txt is written before the license file, the reverse of the registration
            // paths.
            LicenseUtils.verify(license);            
            if (!LicenseUtils.verifyNode(license.content.allowedNodes)) {
                throw new IllegalArgumentException("This license is not allowed on your host");
            }
            if (license.content.instanceId != null) {
                DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("instance-id.txt"), license.content.instanceId);
            }
            JSON.prettyToFile(license, ApplicationConfigurator.getFile("config/license.json"));
            
            ApplicationConfigurator.invalidateCachedLicenseInstanceId();

        }

        /**
         * Accepts either raw JSON or its Base64 form. Trimmed text containing "{" is returned
         * unchanged, e.g. "  {..} " gives "{..}"; otherwise it is Base64-decoded as UTF-8 and must
         * then contain "{". Any decode failure or brace-free result becomes an
         * ApplicativeException "Invalid license".
         */
        public static String parseLicense(String license) {
            license = license.trim();
            if (license.contains("{")) {
                return license;
            }
            try {
            	String l2 = new String(Base64.decodeBase64(license), "utf8"); 
                if (!l2.contains("{")){  
                    // Thrown only to reach the shared catch, so every rejection ends with the same
                    // user-facing message.
                    throw new IOException(""); 
                }
                return l2;
            } catch(Exception e) {
                throw new ApplicativeException("Invalid license", "This does not look like a valid DSS license");
            }
        }
    
}
