/*
 * Looks up one YARN application from the command line and prints the user recorded in its
 * application report. The id string and a JSON list of key/value pairs are the two arguments, and
 * the pairs are applied over a default YarnConfiguration. A wrong argument count or a client error
 * exits with status 1.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Splitter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;

public class ConfigurableYarnApplicationStatus {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage : applicationId listOfKeyValuePairs");
            System.exit(1);
        }
        String yarnAppId= args[0];

        // A later entry with the same key overwrites an earlier one in the configuration.
        List<ClusterProperty> extraConf = JSON.parse(args[1], new TypeToken<List<ClusterProperty>>() {});

        YarnConfiguration configuration = new YarnConfiguration();
        for (ClusterProperty property : extraConf) {
            configuration.set(property.key, property.value);
        }

        // The client is stopped and closed by try-with-resources, even when the lookup fails.
        try (YarnClient client = YarnClient.createYarnClient()) {
            client.init(configuration);
            client.start();

            // Requires the 'application_' prefix; 'application_1700_42' yields cluster timestamp
            // 1700 and sequence 42.
            List<String> chunks = Splitter.on('_').trimResults().splitToList(yarnAppId.substring("application_".length()));
            ApplicationId applicationId = ApplicationId.newInstance(Long.parseLong(chunks.get(0)), Integer.parseInt(chunks.get(1)));
            ApplicationReport appReport = client.getApplicationReport(applicationId);
            System.out.println("appReport.getUser() = " + appReport.getUser());
        } catch (IOException | YarnException e) {
            System.err.println("Failed to get app status");
            e.printStackTrace();
            System.exit(1);
        }
    }
}
