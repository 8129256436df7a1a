package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 12200: runs the SQL files shipped under govern/migrations/V12200, with no Java step of its
 * own.
 */
public class MigrationV12200 extends Migration {
}
