package com.daltetra.gh.core.storage.sql;

import com.querydsl.sql.SQLQueryFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the DAOs that talk to the Govern PostgreSQL database: they build their queries with the
 * Querydsl factory and run them through the JDBC template, both set up by DatabaseConfiguration.
 */
public abstract class AbstractPostgreSQLClient {

    @Autowired
    protected SQLQueryFactory sqlQueryFactory;

    @Autowired
    protected QueryDslJdbcTemplate querydslJdbcTemplate;
}
