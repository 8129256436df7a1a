package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 12400: runs the SQL files shipped under govern/migrations/V12400, with no Java step of its
 * own.
 */
public class MigrationV12400 extends Migration {
}
