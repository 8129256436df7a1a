package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 13100: runs the SQL files shipped under govern/migrations/V13100, with no Java step of its
 * own.
 */
public class MigrationV13100 extends Migration {
}
