/*
 * Runs YARN's log-dump command for one application, with extra Hadoop settings given as a JSON
 * list of key/value pairs. The LogsCLI class is loaded by reflection and instantiated. A
 * YarnConfiguration overlaid with the pairs is injected through setConf before run is invoked. The
 * process exits with run's return code, or 1 on usage or reflection failure.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

public class ConfigurableYarnLogsCLI {
    public static void main(String[] args) {
        if(args.length != 2) {
            System.err.println("Usage : applicationId listOfKeyValuePairs");
            System.exit(1);
        }

        String yarnAppId = args[0];
        // The second argument must be a JSON array of ClusterProperty objects.
        List<ClusterProperty> extraConf = JSON.parse(args[1], new TypeToken<List<ClusterProperty>>() {});

        try {
            Class<?> clazz = ConfigurableYarnLogsCLI.class.getClassLoader().loadClass("org.apache.hadoop.yarn.client.cli.LogsCLI");
            // Printing the code source shows which jar supplied LogsCLI.
            System.err.println("Got class " + clazz.getCanonicalName() + " in " + clazz.getProtectionDomain().getCodeSource().getLocation().toString());
            Object logDumper = clazz.newInstance();

            YarnConfiguration configuration = new YarnConfiguration();
            // Configuration.set replaces earlier values, so for a duplicate key the last pair
            // wins.
            for(ClusterProperty property : extraConf) {
                configuration.set(property.key, property.value);
            }
            ((Configured)logDumper).setConf(configuration);

            // The configuration is already attached here, so run sees the overlaid settings.
            Method runMethod = clazz.getDeclaredMethod("run", String[].class);
            String[] fakeArgs = new String[] {"-applicationId", yarnAppId};

            System.err.println("Use fake args " + Joiner.on(", ").join(Arrays.asList(fakeArgs)));
            // Casting to Object passes the array as the single String[] parameter rather than
            // spreading it as varargs.
            int exitCode = (int)runMethod.invoke(logDumper, (Object)fakeArgs);

            System.exit(exitCode);
        } catch(ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException |
                SecurityException | IllegalArgumentException | InvocationTargetException e) {
            System.err.println("Failed to run yarn logs CLI");
            e.printStackTrace();
            System.exit(1);
        }
    }
}
