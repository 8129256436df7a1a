/*
 * Receives callbacks from spawned Scala kernels and Hive-proxy kernels announcing the port they
 * now listen on. Each endpoint checks the shared secret, looks the kernel up by id through its
 * manager's getStarting, and hands the port to that handle's onRegister. An id the manager does
 * not return is rejected with IllegalArgumentException. A kernel's manager must therefore already
 * hold it as a starting kernel before the kernel calls back.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.hive.HProxyKernelHandle;
import com.daltetra.dip.hive.HProxyKernelsManager;
import com.daltetra.dip.recipes.code.scala.ScalaKernelHandle;
import com.daltetra.dip.recipes.code.scala.ScalaKernelsManager;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RecipesIntercomPrivilegedController extends DIPInternalControllerBase {

    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private ScalaKernelsManager scalaKernelsManager;

    @Autowired
    private HProxyKernelsManager hProxyKernelsManager;

    /** Notification by a spawned Scala kernel that it is up and running on port */
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/recipes/scala-kernel-register")
    public void registerSEK(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String kernelId,
                              @RequestParam int port) throws Exception {

        authService.failIfNoSharedSecret(req);
        // getStarting yields null when the manager has no matching starting kernel; the check
        // below turns that into an IllegalArgumentException naming the id.
        ScalaKernelHandle kernel = scalaKernelsManager.getStarting(kernelId);
        if (kernel == null) {
            throw new IllegalArgumentException("Scala kernel " + kernelId + " not found");
        }
        // The port is taken as sent in the request; no range check is made here.
        kernel.onRegister(port);
    }


    /** Notification by a spawned Kernel exposing a remote hive jdbc connection that it is up and running on port */
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/recipes/hive-kernel-register")
    public void registerHPROXY(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String kernelId,
                              @RequestParam int port) throws Exception {

        authService.failIfNoSharedSecret(req);
        // Same lookup and null handling as the Scala case, but against the Hive-proxy kernels
        // manager.
        HProxyKernelHandle kernel = hProxyKernelsManager.getStarting(kernelId);
        if (kernel == null) {
            throw new IllegalArgumentException("HProxy kernel " + kernelId + " not found");
        }
        kernel.onRegister(port);
    }

    private static Logger logger = Logger.getLogger("dip.pintercom.recipe");


}
