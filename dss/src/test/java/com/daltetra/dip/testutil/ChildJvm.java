package com.daltetra.dip.testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a program's main class in a child JVM on the test classpath, with the environment it reads. */
public class ChildJvm {
    public final Process process;
    public final File output;

    private ChildJvm(Process process, File output) {
        this.process = process;
        this.output = output;
    }

    public static ChildJvm start(Map<String, String> env, String mainClass, String... args) throws Exception {
        return start(null, env, mainClass, args);
    }

    public static ChildJvm start(File workDir, Map<String, String> env, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        File output = File.createTempFile("child-jvm", ".log");
        output.deleteOnExit();
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).redirectOutput(output);
        pb.environment().putAll(env);
        return new ChildJvm(pb.start(), output);
    }

    /** Runs to the end and returns the exit code; fails if it takes longer than the timeout. */
    public static ChildJvm run(File workDir, Map<String, String> env, long timeoutSeconds, String mainClass, String... args) throws Exception {
        ChildJvm jvm = start(workDir, env, mainClass, args);
        if (!jvm.process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            jvm.process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end in " + timeoutSeconds + "s:\n" + jvm.output());
        }
        return jvm;
    }

    /** Waits until the program listens on the port it was given (the deadline is generous); fails with its output if it stops first. */
    public ChildJvm awaitPort(int port) throws Exception {
        for (long deadline = System.currentTimeMillis() + 300_000; ; Thread.sleep(500)) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return this;
            } catch (java.io.IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) throw new AssertionError("nothing listens on " + port + ":\n" + output());
            }
        }
    }

    public String output() throws Exception {
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }
}
