/*
 * Spring configuration that builds a Hikari connection pool from application properties, then
 * layers a JDBC transaction manager, a QueryDSL query factory with PostgreSQL templates and a
 * QueryDslJdbcTemplate on that pool.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.SQLTemplates;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class DatabaseConfiguration {

	@Autowired
	private PasswordEncryptionService cryptoService;

	@Bean
	public DataSource registerDataSource() {
		// The URL must be set, while user and password fall back to empty strings; the password is
		// decrypted only when it is stored encrypted.
		String jdbcUrl = DKUApp.getMandatoryProperty("psql.jdbc.url");
		String jdbcUser = DKUApp.getProperty("psql.jdbc.user", "");
		String jdbcPassword = cryptoService.decryptIfEncrypted(DKUApp.getProperty("psql.jdbc.password", ""));
		HikariDataSource ds = new HikariDataSource();
		ds.setJdbcUrl(jdbcUrl);
		// Credentials reach the pool only with a non-blank user, so a password set without a user
		// is ignored.
		if (StringUtils.isNotBlank(jdbcUser)) {
			ds.setUsername(jdbcUser);
			ds.setPassword(jdbcPassword);
		}
		// Every pooled connection runs at read-committed isolation.
		ds.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
		return ds;
	}

	@Bean
	public PlatformTransactionManager getTransactionManager(DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	public com.querydsl.sql.Configuration querydslConfiguration() {
		SQLTemplates templates = PostgreSQLTemplates.builder().build();
		com.querydsl.sql.Configuration configuration = new com.querydsl.sql.Configuration(templates);
		return configuration;
	}

	@Bean
	public SQLQueryFactory queryFactory() {
		// In a @Configuration class these direct bean-method calls go through the container, so
		// the factory gets the same pool and configuration beans rather than new instances.
		return new SQLQueryFactory(querydslConfiguration(), registerDataSource());
	}

	@Bean
	public QueryDslJdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new QueryDslJdbcTemplate(dataSource);
	}
}
