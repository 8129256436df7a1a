package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 10060: runs the SQL files shipped under govern/migrations/V10060, with no Java step of its
 * own.
 */
public class MigrationV10060 extends Migration {
}
