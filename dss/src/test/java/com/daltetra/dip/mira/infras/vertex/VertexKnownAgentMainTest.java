/*
 * Runs VertexKnownAgent's main in a child JVM against a gRPC server that the test starts on a free
 * port, then checks its output, its exit status and the first request it sent. The server's
 * handler records each ListLogEntries request, reads the trace named in the filter and returns the
 * held entries of that trace. One self-signed key store made with keytool is both the server's TLS
 * key and the child's trust store, so the steps run in order: generate the store, start the server
 * with it, launch the child, and shut the server down at the end.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dss.shadelibgcpmira.com.google.logging.v2.ListLogEntriesRequest;
import com.daltetra.dss.shadelibgcpmira.com.google.logging.v2.ListLogEntriesResponse;
import com.daltetra.dss.shadelibgcpmira.com.google.logging.v2.LogEntry;
import com.daltetra.dss.shadelibgcpmira.com.google.protobuf.Timestamp;
import com.daltetra.dss.shadelibgcpmira.io.grpc.MethodDescriptor;
import com.daltetra.dss.shadelibgcpmira.io.grpc.Server;
import com.daltetra.dss.shadelibgcpmira.io.grpc.ServerServiceDefinition;
import com.daltetra.dss.shadelibgcpmira.io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import com.daltetra.dss.shadelibgcpmira.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.daltetra.dss.shadelibgcpmira.io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import com.daltetra.dss.shadelibgcpmira.io.grpc.protobuf.ProtoUtils;
import com.daltetra.dss.shadelibgcpmira.io.grpc.stub.ServerCalls;
import org.junit.jupiter.api.Test;

import javax.net.ssl.KeyManagerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * VertexKnownAgent's main lists the log entries of a trace, here from a Cloud Logging endpoint of
 * this machine (its first argument): the test's server holds entries of two traces and answers
 * the ListLogEntries calls with those of the trace the filter names. It serves TLS with a key of
 * its own that the program is told to trust (the client library reaches a "localhost" endpoint in
 * plain text but closes that channel before the first call).
 */
public class VertexKnownAgentMainTest {
    @Test
    public void listsTheLogEntriesOfTheTraceFromTheEndpointItIsGiven() throws Exception {
        // The trace keeps the full projects/…/traces/… form, which the handler compares for exact
        // equality with each entry's trace.
        String trace = "projects/example-project/traces/33ad67e4cf02cfc066f6a1c1610908d0";
        // Both entries share one log name and differ only in their trace, so the second one
        // appearing would show the filter was not applied.
        List<LogEntry> held = List.of(
                entry("projects/123456789012/logs/agent", trace, "tool call: search"),
                entry("projects/123456789012/logs/agent", "projects/example-project/traces/other", "not this trace"));
        // Copy-on-write, so gRPC handler threads can add requests while the test thread reads them
        // afterwards.
        List<ListLogEntriesRequest> requests = new CopyOnWriteArrayList<>();
        // The method is described by hand, with the full Cloud Logging method name and protobuf
        // marshallers built from the message default instances, so the server needs no generated
        // service class.
        MethodDescriptor<ListLogEntriesRequest, ListLogEntriesResponse> list = MethodDescriptor.<ListLogEntriesRequest, ListLogEntriesResponse>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName("google.logging.v2.LoggingServiceV2/ListLogEntries")
                .setRequestMarshaller(ProtoUtils.marshaller(ListLogEntriesRequest.getDefaultInstance()))
                .setResponseMarshaller(ProtoUtils.marshaller(ListLogEntriesResponse.getDefaultInstance()))
                .build();
        ServerServiceDefinition logging = ServerServiceDefinition.builder("google.logging.v2.LoggingServiceV2")
                .addMethod(list, ServerCalls.asyncUnaryCall((request, answer) -> {
                    requests.add(request);
                    // Takes the non-space characters after trace=; with no such term wanted is
                    // null, equals(null) is false for every entry, and the response is empty.
                    Matcher m = Pattern.compile("trace=(\\S+)").matcher(request.getFilter());
                    String wanted = m.find() ? m.group(1) : null;
                    ListLogEntriesResponse.Builder response = ListLogEntriesResponse.newBuilder();
                    held.stream().filter(e -> e.getTrace().equals(wanted)).forEach(response::addEntries);
                    // A unary call gets exactly one onNext before onCompleted.
                    answer.onNext(response.build());
                    answer.onCompleted();
                })).build();
        File keys = Files.createTempDirectory("vertex-logging").toFile();
        File store = new File(keys, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "local", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means there is no key store, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The private key is unlocked with the store password, the only password keytool was
        // given.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        // Port 0 lets the system pick a free port, read back with getPort when the child is
        // launched; GrpcSslContexts.configure prepares the server context for gRPC over TLS.
        Server server = NettyServerBuilder.forPort(0).sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keyManagers)).build())
                .addService(logging).build().start();
        try {
            // NO_GCE_CHECK keeps the Google client libraries from probing for a Compute Engine
            // environment, and JAVA_TOOL_OPTIONS makes the child JVM trust the self-signed
            // certificate through the standard trust store properties.
            Map<String, String> env = Map.of("NO_GCE_CHECK", "true",
                    "JAVA_TOOL_OPTIONS", "-Djavax.net.ssl.trustStore=" + store + " -Djavax.net.ssl.trustStorePassword=changeit");
            // The child is given this server's endpoint as host:port; its output is the message of
            // each assertion below.
            ChildJvm agent = ChildJvm.run(null, env, 120, VertexKnownAgent.class.getName(), "127.0.0.1:" + server.getPort());
            String out = agent.output();
            assertEquals(0, agent.process.exitValue(), out);
            // The expected line shows how an entry with a text payload is printed: the last
            // segment of its log name, then the payload.
            assertTrue(out.contains("Log entry: agent with payload: StringPayload{type=STRING, data=tool call: search}"), out);
            // The other trace's entry must not appear.
            assertFalse(out.contains("not this trace"), out);
            // The first request must name projects/123456789012, the numeric project of the held
            // log names, and not the example-project of the trace.
            assertEquals(List.of("projects/123456789012"), requests.get(0).getResourceNamesList());
        } finally {
            // Shutting down in finally releases the port and server threads even when an assertion
            // fails.
            server.shutdownNow();
        }
    }

    /**
     * Builds an entry stamped with the current time in whole seconds.
     */
    private static LogEntry entry(String logName, String trace, String text) {
        return LogEntry.newBuilder().setLogName(logName).setTrace(trace).setTextPayload(text)
                .setTimestamp(Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000)).build();
    }
}
