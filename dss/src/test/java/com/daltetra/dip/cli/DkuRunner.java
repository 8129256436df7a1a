/*
 * Prepares a data dir with an empty config/dip.properties and an install.ini, then runs the DKU
 * main class in child JVMs. Each child gets DIP_HOME, DKUINSTALLDIR and DKU_BACKEND_PORT in its
 * environment. The install dir is found by climbing from the working directory to the folder that
 * holds 003_com. setUp then runs the home setup once. run and runWithInput feed stdin and wait up
 * to 180 s, and ok also asserts a zero exit. All these calls read the one env map, so a test may
 * add to it between calls.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.testutil.ChildJvm;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the dku command line in a child JVM on a data dir, as the README does: the install's two files
 * (install.ini, config/dip.properties), then {@code __initial-setup-home}. DKU_BACKEND_PORT names a
 * port where no backend listens.
 */
final class DkuRunner {
    final Path dipHome;
    /**
     * Read again at every start, so a put changes only the runs that come after it.
     */
    final Map<String, String> env = new HashMap<>();

    DkuRunner(Path dipHome) throws Exception {
        this.dipHome = dipHome;
        Files.createDirectories(dipHome.resolve("config"));
        Files.writeString(dipHome.resolve("config/dip.properties"), "");
        Files.writeString(dipHome.resolve("install.ini"), "[general]\nnodetype = design\n\n[git]\nmode = global\n");
        Path root = Path.of("").toAbsolutePath();
        // If no parent holds 003_com, root turns null and the loop ends in a NullPointerException.
        while (!Files.isDirectory(root.resolve("003_com"))) {
            root = root.getParent();
        }
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed at once, so
        // nothing listens on that port when the child starts.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        env.putAll(Map.of("DIP_HOME", dipHome.toString(), "DKUINSTALLDIR", root.resolve("003_com/src/main").toString(),
                "DKU_BACKEND_PORT", Integer.toString(port)));
    }

    static DkuRunner setUp(Path dipHome) throws Exception {
        DkuRunner dku = new DkuRunner(dipHome);
        dku.ok("__initial-setup-home");
        return dku;
    }

    ChildJvm run(String... args) throws Exception {
        return runWithInput("", args);
    }

    ChildJvm runWithInput(String stdin, String... args) throws Exception {
        ChildJvm jvm = ChildJvm.start(env, DKU.class.getName(), args);
        // Closing the stream sends end of input. With the empty string the child sees end of input
        // at once rather than waiting on a read.
        try (OutputStream in = jvm.process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        // On timeout the child is killed and its output goes into the error. args[0] names the
        // command there, so args must not be empty.
        if (!jvm.process.waitFor(180, TimeUnit.SECONDS)) {
            jvm.process.destroyForcibly();
            throw new AssertionError("dku " + args[0] + " did not end:\n" + jvm.output());
        }
        return jvm;
    }

    /** Runs the command, checks that it ends with 0 and returns what it printed. */
    String ok(String... args) throws Exception {
        ChildJvm jvm = run(args);
        // The child's output is the failure message, so a nonzero exit shows what the command
        // printed.
        assertEquals(0, jvm.process.exitValue(), jvm.output());
        return jvm.output();
    }

    /**
     * The path is relative to the data dir, for example config/users.json.
     */
    String read(String file) throws Exception {
        return Files.readString(dipHome.resolve(file));
    }
}
