package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 13300: runs the SQL files shipped under govern/migrations/V13300, with no Java step of its
 * own.
 */
public class MigrationV13300 extends Migration {
}
