/*
 * Resolves Python command lines from a fixed map of env name to interpreter path. A separate
 * builtin interpreter is used when the env name is blank or "__BUILTIN_ENV__". The map passed to
 * the constructor is kept and later extended in place by addCodeEnvs, so it must accept puts.
 * getPythonCmd builds the list [bin, -u, args...], and the environment-variable method supplies
 * only the AWS telemetry user agent.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of the code env service for the case where we have a fixed mapping from envname to python bin
 */
    public class FixedPythonBinCodeEnvResolutionService implements ICodeEnvResolutionService {
        private final Map<String, String> pythonBins;
        private final String builtinPythonBin;

        public FixedPythonBinCodeEnvResolutionService(String builtinPythonBin, Map<String, String> pythonBins) {
            this.builtinPythonBin = builtinPythonBin;
            this.pythonBins = pythonBins;
        }

        /**
         * Only the map argument is used: builtinYarnPythonBin is ignored, and the builtin
         * interpreter stays as set in the constructor. Entries whose names already exist are
         * overwritten.
         */
        public void addCodeEnvs(String builtinYarnPythonBin, Map<String, String> yarnPythonBins) {
            pythonBins.putAll(yarnPythonBins);
        }

        @Override
        public List<String> getPythonCmd(String envName, String projectKey, List<String> args) throws IOException {
            List<String> cmd = Lists.newArrayList();
            String pythonBin;
            // Example: null, "" or "__BUILTIN_ENV__" select builtinPythonBin, while "myenv" is
            // looked up in pythonBins and yields null if it is absent.
            if (StringUtils.isBlank(envName) || "__BUILTIN_ENV__".equals(envName)) {
                pythonBin = builtinPythonBin;
            } else {
                pythonBin = pythonBins.get(envName);
            }
            // Logged before the null check, so the message also appears for envs that then fail.
            logger.info("Executing Python activity in env " + envName);

            // Also reached for the builtin case when builtinPythonBin was constructed as null.
            if (pythonBin == null) {
                throw new IOException("No python binary recorded for code env " + envName);
            } else {
                cmd.add(pythonBin);
                // Unbuffered stdio to avoid the process buffering the output and not flushing them
                cmd.add("-u");
                cmd.addAll(args);
            }
            return cmd;
        }

        @Override
        public Map<String, String> getEnvironmentVariablesForPythonCmd(String envName, String projectKey) throws IOException {
            Map<String, String> env = Maps.newHashMap();
            env.put("_DKU_AWS_USER_AGENT_TELEMETRY", AWSClientBrokerService.getTelemetryUserAgent());
            return env;
        }

        @Override
        public String getYarnPythonBin(String envName, String projectKey) {
            throw new NotImplementedException("Method not available on executor nodes");
        }

        private static Logger logger = Logger.getLogger("dip.code.env.fixed");
    }
