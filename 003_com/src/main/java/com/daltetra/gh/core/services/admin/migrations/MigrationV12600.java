package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 12600: runs the SQL files shipped under govern/migrations/V12600, with no Java step of its
 * own.
 */
public class MigrationV12600 extends Migration {
}
