/*
 * Dumps a Hadoop configuration as TSV by running the hadoop launcher on an internal command class
 * as a child process. The process's standard output is streamed straight into the HTTP response. A
 * mandatory ticket is held for the whole call. The caller's confDirPath becomes HADOOP_CONF_DIR,
 * and each entry of the extraResources JSON list is added as an extra argument.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ClustersIntercomController extends DIPInternalControllerBase {

    @Autowired
    private TicketAuthService authService;

    @AuditedCall({"msgType", "read-hadoop-conf"})
    @RequestMapping("/api/tintercom/clusters/read-hadoop-conf")
    public void readHadoopConf(HttpServletRequest req, HttpServletResponse resp, @RequestParam String confDirPath, @RequestParam String extraResources) throws Exception {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            // extraResources must be a JSON array of strings. For example, '["a.xml","b.xml"]'
            // yields the command hadoop, the class name, a.xml, b.xml.
            List<String> resources = JSON.parse(extraResources, new TypeToken<List<String>>() {});

            List<String> cmd = Lists.newArrayList("hadoop", "com.daltetra.dip.cli.internalcmd.DumpHadoopConfigurationAsTSV");
            cmd.addAll(resources);

            List<String> hadoopClassPathChunks = Lists.newArrayList();
            if (StringUtils.isNotBlank(System.getenv("HADOOP_CLASSPATH"))) {
                hadoopClassPathChunks.add(System.getenv("HADOOP_CLASSPATH"));
            }
            hadoopClassPathChunks.add(new File(ApplicationConfigurator.getInstallFolder(), "dist/*").getAbsolutePath());
            hadoopClassPathChunks.add(new File(ApplicationConfigurator.getInstallFolder(), "lib/ivy/common-run/*").getAbsolutePath());
            // Content type and status are set before the process starts because stdout is copied
            // into the response as it is produced. Once output is written the response may already
            // be committed, so a later failure cannot change the status.
            resp.setContentType("text/plain; charset=UTF-8");
            resp.setStatus(HttpServletResponse.SC_OK);
            int rv = new DKUtils.ExecBuilder()
                    .withArgs(cmd)
                    .withEnv("HADOOP_CONF_DIR", confDirPath)
                    .withEnv("HADOOP_CLASSPATH", Joiner.on(":").join(hadoopClassPathChunks))
                    .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withOutputConsumer(new DKUtils.OutputStreamSubscription(resp.getOutputStream(), true))
                    .exec();
            // A non-zero exit code becomes an exception carrying that code, after whatever output
            // was produced has already been streamed. The ticket usage is still closed by the try
            // block.
            if (rv != 0) {
                throw new Exception("Hadoop configuration dump tool failed. Return code : " + rv);
            }
        }
    }
}
