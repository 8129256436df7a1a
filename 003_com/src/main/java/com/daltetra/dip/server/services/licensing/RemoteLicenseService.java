/*
 * Downloads the instance license from a license manager for installations configured with a
 * license key. getLicense reads the licenseKey and saasManagerURL properties plus the main node
 * id, sends a GET through the pooled client built once in the constructor, and parses the body as
 * a License. A non-200 reply becomes an IOException that carries the server's APIError message
 * when the body parses as one, or the raw body text otherwise.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class RemoteLicenseService {
    
    private static Logger logger = Logger.getLogger("dss.ssaas");
    
    private HttpClient client;
    
    public RemoteLicenseService() {
        // A pooling connection manager lets this one client serve concurrent calls on the
        // singleton service; the interceptor is added to every request the client sends.
        DefaultHttpClient defaultClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        defaultClient.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        client = defaultClient;
    }
    
    public License getLicense() throws Exception {
        String licenseKey  = ApplicationConfigurator.getMandatoryProperty("licenseKey");
        String managerURL = ApplicationConfigurator.getMandatoryProperty("saasManagerURL");
        String nodeId = LicenseUtils.getMainNodeId();
        HttpGet get = new HttpGet(managerURL + "/api/onpremise/instance/get-license?instanceLicenseKey=" + licenseKey + "&nodeId=" + nodeId);
        HttpResponse resp = client.execute(get);
        if (resp.getStatusLine().getStatusCode() != 200) {
            String ret = new String(IOUtils.toByteArray(resp.getEntity().getContent()), "utf8");
            try {
                // If the body does not parse as an APIError, the exception is ignored and ret
                // keeps the raw text.
                APIError apiErr = JSON.parse(ret, APIError.class);
                ret = apiErr.message;
            } catch (Exception e) {
                
            }
            throw new IOException("Getting license failed: " + ret);
        }
        return JSON.parse(new String(IOUtils.toByteArray(resp.getEntity().getContent())), License.class);
    }
}
