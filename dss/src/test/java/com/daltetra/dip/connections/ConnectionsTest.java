/*
 * Unit checks on connection objects that are built directly and configured through their public
 * params fields. The checks cover the H2 dialect choice, date formatting run for real in an
 * in-memory H2 database, the Hadoop properties a GCS connection gives, Iceberg's Spark catalog
 * name, Cassandra date conversion and HDFS root resolution. Only the HDFS check needs a Spring
 * context. It builds one by hand with a variables service and a proxied encryption service, and
 * calls SpringUtils.kill before and after so no state crosses into other tests.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.H2V2SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.ManualVariablesService;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.DataType;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What SQL, storage and catalog connections hand to the jobs that read through them. */
class ConnectionsTest {
    @Test
    void h2DialectFollowsEachConnectionsRuntimeDBFlag() {
        // A new H2Connection gets the non-V2 dialect; clearing dssRuntimeDB makes it a user
        // database with the V2 dialect.
        H2Connection runtimeDB = new H2Connection();
        H2Connection userDB = new H2Connection();
        userDB.params.dssRuntimeDB = false;
        assertFalse(runtimeDB.getDialect() instanceof H2V2SQLDialect);
        assertTrue(userDB.getDialect() instanceof H2V2SQLDialect);
        // Asking runtimeDB again after userDB shows that the dialect is chosen per connection and
        // is not carried over from the previous call.
        assertFalse(runtimeDB.getDialect() instanceof H2V2SQLDialect);
    }

    /** As a prepare step formats dates in the database: literal text of the format is quoted in it. */
    @Test
    void h2UserDBFormatsDatesWithLiteralText(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        H2Connection userDB = new H2Connection();
        userDB.params.dssRuntimeDB = false;
        ExpressionBuilderFactory ef = new ExpressionBuilderFactory();
        // The pattern quotes T as literal text, so the generated SQL has to keep it: 12:30 UTC on
        // 2024-06-15 becomes 2024-06-15T12:30.
        String formatted = ef.col("d").format(ef.cst(Type.DATE), ef.cst("yyyy-MM-dd'T'HH:mm"), ef.cst(Locale.US), ef.cst("UTC")).toSQL(userDB.getDialect());
        // A named in-memory H2 database lives only as long as this connection.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:format");
             ResultSet rs = db.createStatement().executeQuery("SELECT " + formatted + " FROM (SELECT TIMESTAMP WITH TIME ZONE '2024-06-15 12:30:00+00' AS \"d\") t")) {
            rs.next();
            assertEquals("2024-06-15T12:30", rs.getString(1));
        }
    }

    @Test
    void gcsWithEnvironmentCredentialsGivesHadoopConfWithoutKey() {
        GCSConnection gcs = new GCSConnection();
        gcs.params.credentialsMode = GCSConnection.GCSCredentialMode.ENVIRONMENT;
        gcs.params.hdfsInterface = GCSConnection.HDFSInterface.GS;
        gcs.params.projectId = "p1";
        // Only property names are compared, in order. Environment credentials give the project id
        // and the cache switch, and no key property.
        List<String> names = gcs.getHadoopConfigForGCSAccess(null).stream().map(p -> p.name).collect(Collectors.toList());
        assertEquals(List.of("fs.gs.project.id", "fs.gs.impl.disable.cache"), names);
    }

    @Test
    void icebergSparkCatalogNameStaysValidWhenTheNameHashIsNegative() {
        IcebergConnection iceberg = new IcebergConnection();
        iceberg.getParams().catalogName = "lake-house";
        // The hyphen turns into an underscore and only digits may follow the name, so a negative
        // hash must not leave a minus sign in the name.
        assertTrue(iceberg.makeSparkCatalogName().matches("lake_house[0-9]+"), iceberg.makeSparkCatalogName());
    }

    @Test
    void cassandraDateElementOfACollectionReadsAsIsoDate() {
        // The shaded driver's LocalDate for 2 January 2024 becomes the ISO text yyyy-MM-dd.
        assertEquals("2024-01-02", CassandraUtil.getCassandraValue(LocalDate.fromYearMonthDay(2024, 1, 2), DataType.Name.DATE));
    }

    /** As an HDFS dataset resolves its root: the connection's own extra properties keep their variables. */
    @Test
    void hdfsRootResolutionLeavesTheConnectionsPropertiesUnexpanded() {
        ManualVariablesService variables = new ManualVariablesService();
        HierarchicalVariablesContext projectVariables = new HierarchicalVariablesContext();
        projectVariables.add("zone", "eu");
        // Project P1's variables define zone=eu, which the root resolution uses.
        variables.perProject.put("P1", projectVariables);
        // Clears any context left by an earlier test before this one is registered.
        SpringUtils.kill();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(SpringUtils.class);
            context.registerBean(VariablesService.class, () -> variables);
            // The proxy answers null to every call, which is enough to fill the dependency.
            context.registerBean(PasswordEncryptionService.class, () -> (PasswordEncryptionService) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {PasswordEncryptionService.class}, (proxy, method, args) -> null));
            context.refresh();
            HDFSConnection hdfs = new HDFSConnection();
            hdfs.params.setRoot("/data/${zone}");
            hdfs.params.setExtraConf(new ArrayList<>(List.of(new AbstractSQLConnection.CustomDatabaseProperty("fs.zone", "${zone}", false))));
            // The root is expanded with P1's variables: /data/${zone} becomes /data/eu.
            assertEquals("/data/eu", hdfs.getResolvedHDFSRoot(null, "P1"));
            // The extra property keeps ${zone} as written, even after the root has been resolved.
            assertEquals("${zone}", hdfs.getUnresolvedRootAndExtraConf(null, "P1").extraConf.get(0).value);
        } finally {
            SpringUtils.kill();
        }
    }
}
