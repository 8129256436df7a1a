/*
 * Runs three Hadoop tools in child JVMs with no extra environment and checks what they print or
 * write: the security check, the configuration dump, and the delegation token generator. The
 * generator is run twice, once with an output path and once without.
 */
package com.daltetra.dip.hadoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.cli.internalcmd.DumpHadoopConfigurationAsTSV;
import com.daltetra.dip.security.impersonation.HadoopDelegationTokensGenerator;
import com.daltetra.dip.testutil.ChildJvm;
import java.nio.file.Path;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Credentials;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hadoop internal commands on a machine without a cluster or Kerberos: local filesystem, no security, no tokens. */
public class HadoopInternalCommandsTest {
    @TempDir
    Path dir;

    @Test
    public void reportTheLocalHadoopSetup() throws Exception {
        ChildJvm security = ChildJvm.run(null, Map.of(), 60, HadoopIsSecurityEnabled.class.getName());
        // Only the last line of output is compared, so any lines printed before it are ignored. An
        // empty output compares as an empty string.
        assertEquals("false", security.output().strip().lines().reduce((a, b) -> b).orElse(""));

        ChildJvm conf = ChildJvm.run(null, Map.of(), 60, DumpHadoopConfigurationAsTSV.class.getName());
        assertEquals(0, conf.process.exitValue(), conf.output());
        // The tab-separated header and the fs.defaultFS line are looked for anywhere in the dump.
        assertTrue(conf.output().contains("key\tvalue\n") && conf.output().contains("\nfs.defaultFS\tfile:///\n"), conf.output());

        Path tokens = dir.resolve("tokens");
        // alice is the user name passed to the generator, and tokens is the file it writes.
        ChildJvm generator = ChildJvm.run(null, Map.of(), 120, HadoopDelegationTokensGenerator.class.getName(), "alice", tokens.toString());
        assertEquals(0, generator.process.exitValue(), generator.output());
        // The written file is read back as Hadoop credentials and must hold zero tokens.
        assertEquals(0, Credentials.readTokenStorageFile(tokens.toFile(), new Configuration()).numberOfTokens());
        // Without the output path, the generator must exit with status 1.
        assertEquals(1, ChildJvm.run(null, Map.of(), 60, HadoopDelegationTokensGenerator.class.getName(), "alice").process.exitValue());
    }
}
