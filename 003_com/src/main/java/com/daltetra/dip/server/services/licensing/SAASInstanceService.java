/*
 * Connects a hosted instance to its manager: fetching the license, turning a user's access token
 * into an access summary, and mirroring the manager's user list into the local user store. Each
 * remote call reads saasInstanceId, saasSharedSecret and saasManagerURL, passes them as query
 * parameters of a GET on the shared pooled client, throws an IOException with the response body on
 * any non-200 status, and parses the JSON reply. Syncing adds missing users, refreshes display
 * names of known ones, and deletes local users the manager no longer lists.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.license.License;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SAASInstanceService {
    
    private static Logger logger = Logger.getLogger("dss.ssaas");
    
    /**
     * JSON envelope of the manager's user list; only items is read during sync.
     */
    public static class UserAccessDetailsList{
        public List<UserAccessDetails> items;
    }
    
    public static class UserAccessDetails{
        public String login;
        public String displayName;
    }
    
    /**
     * Parsed from the access reply; a default instance, with loggedIn and hasAccess false and the
     * strings null, stands for a missing token.
     */
    public static class UserAccessSummary{
        public boolean loggedIn;
        public boolean hasAccess;
        public String login;
        public boolean instanceOwner;
        public String accessToken;
        public String xsrfTokenSalt;
    }
    
    @Autowired private UsersDAO usersDAO;
    
    /**
     * Built once in the constructor and shared by the license, access and user-list calls.
     */
    HttpClient client;
    
    public SAASInstanceService() {
        DefaultHttpClient defaultClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        defaultClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        client = defaultClient;
    }
    
    public License getLicense() throws ClientProtocolException, IOException {
        String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
        String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
        String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
        HttpGet get = new HttpGet(managerURL + "/api/comm/saas/instance/get-license?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret);
        HttpResponse resp = client.execute(get);
        if (resp.getStatusLine().getStatusCode() != 200) {
            throw new IOException("Getting license failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
        }
        return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), License.class);
    }

    public UserAccessSummary getAccess(String accessToken) throws ClientProtocolException, IOException {
        // A null token returns an empty summary without any network call.
        if (accessToken == null) {
            return new UserAccessSummary();
        }
        String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
        String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
        String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
        HttpGet get = new HttpGet(managerURL + "/api/saas/instance/get-access?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret + "&userAccessToken=" + accessToken);
        HttpResponse resp = client.execute(get);
        if (resp.getStatusLine().getStatusCode() != 200) {
            throw new IOException("Getting auth failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
        }
        return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), UserAccessSummary.class);
    }
    
    public void syncUsersList() throws IOException, CodedException {
        String instanceId = ApplicationConfigurator.getMandatoryProperty("saasInstanceId");
        String instanceSharedSecret = ApplicationConfigurator.getMandatoryProperty("saasSharedSecret");
        String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
        HttpGet get = new HttpGet(managerURL + "/api/saas/instance/get-all-users?instanceId=" + instanceId + "&sharedSecret=" + instanceSharedSecret);
        HttpResponse resp = client.execute(get);
        if (resp.getStatusLine().getStatusCode() != 200) {
            throw new IOException("Getting auth failed: " + new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8"));
        }
        UserAccessDetailsList list = JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), UserAccessDetailsList.class);
        syncUsersList(list.items);
    }
    
    /**
     * Reconciles local users with the manager's list. Example: local {a, b} and remote {b, c}
     * gives c added as a SAAS foreign user with profile DATA_SCIENTIST, b's display name updated
     * and saved, and a deleted. Local users absent from the list are deleted whatever their source
     * type.
     */
    private void syncUsersList(List<UserAccessDetails> newUsers) throws IOException, CodedException {
        Map<String, UsersDAO.User> existingUsers = new HashMap<String, UsersDAO.User>();
        for (UsersDAO.User u : usersDAO.listUsers()) {
            existingUsers.put(u.login, u);
        }
        
        Set<String> newUsersLogins  =new HashSet<String>();
        
        for (UserAccessDetails pu : newUsers) {
            // Logins are collected during the loop so the difference below excludes every listed
            // user, including those just added.
            newUsersLogins.add(pu.login);
            UsersDAO.User existingUser = existingUsers.get(pu.login);
            if (existingUser == null) {
                // Insert user
                logger.info("Sync adding user " + pu.login);
                
                UsersDAO.User u = new UsersDAO.User(pu.login, UserSourceType.SAAS);
                u.displayName = pu.displayName;
                // Synced users get null groups rather than an empty list.
                u.groups = null;
                u.userProfile = "DATA_SCIENTIST";
                usersDAO.addForeignUser(u);
            } else {
                // Update user's display name
                existingUser.displayName = pu.displayName;
                usersDAO.saveUser(existingUser);
            }
        }
        
        // Sets.difference is a live view over existingUsers' keys; deletions go through the DAO,
        // not the map, so the view does not change while it is iterated.
        for (String deletedUser : Sets.difference(existingUsers.keySet(), newUsersLogins)) {
            logger.info("Sync deleting user " + deletedUser);
            usersDAO.deleteUser(deletedUser);
        }
    }
}
