package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 15020: runs the SQL files shipped under govern/migrations/V15020, with no Java step of its
 * own.
 */
public class MigrationV15020 extends Migration {
}
