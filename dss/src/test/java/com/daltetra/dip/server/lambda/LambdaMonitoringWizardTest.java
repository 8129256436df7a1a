/*
 * Creates a project with an API service named monsvc. It then writes the deployer's
 * published-service, infrastructure and deployment files straight under the backend home, and asks
 * the monitoring list endpoint about that deployment. The three files are linked by id: the
 * deployment names both the published service and the infrastructure. The expected answer reports
 * the deployment for endpoint ep1 as not monitored.
 */
package com.daltetra.dip.server.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The monitoring of an API service's deployment, listed for the deployments of the local deployer (their files written
 * as the deployer writes them; creating a deployer object needs a licence).
 */
class LambdaMonitoringWizardTest {
    @Test
    void theMonitoringOfADeploymentIsListed() throws Exception {
        BackendProcess dss = SharedBackend.get();
        assertEquals(200, dss.post("api/projects/create", "projectKey=LAMBDAMON&name=LAMBDAMON").statusCode());
        assertEquals(200, SharedBackend.publicApi("POST", "projects/LAMBDAMON/apiservices/monsvc", null).statusCode());
        Path deployer = dss.dipHome.resolve("config/api-deployer");
        // Each file is named after the id it holds, inside the folder the deployer reads for that
        // kind of object.
        write(deployer.resolve("published-services/monsvc.json"), "{\"type\":\"API_SERVICE\",\"id\":\"monsvc\",\"name\":\"monsvc\",\"permissions\":[]}");
        write(deployer.resolve("infras/moninfra.json"), "{\"type\":\"STATIC\",\"id\":\"moninfra\",\"stage\":\"Development\",\"permissions\":[]}");
        write(deployer.resolve("deployments/mondep.json"), "{\"type\":\"STATIC\",\"id\":\"mondep\",\"publishedServiceId\":\"monsvc\",\"deployedServiceId\":\"monsvc\",\"infraId\":\"moninfra\"}");

        HttpResponse<String> list = dss.get("api/lambda-services/monitoring/list?projectKey=LAMBDAMON&deploymentIds=mondep&endpointId=ep1");
        assertEquals(200, list.statusCode(), list.body());
        // The answer is a map keyed by deployment id that echoes the requested endpoint id.
        assertEquals("{\"mondep\":{\"deploymentId\":\"mondep\",\"endpointId\":\"ep1\",\"isMonitored\":false}}", list.body());
    }

    private static void write(Path file, String content) throws Exception {
        // createDirectories builds the missing folders under config/api-deployer, which a fresh
        // backend home may not have yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
