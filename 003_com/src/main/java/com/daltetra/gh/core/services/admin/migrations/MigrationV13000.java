package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 13000: runs the SQL files shipped under govern/migrations/V13000, with no Java step of its
 * own.
 */
public class MigrationV13000 extends Migration {
}
