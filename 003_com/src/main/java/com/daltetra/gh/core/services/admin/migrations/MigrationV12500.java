package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 12500: runs the SQL files shipped under govern/migrations/V12500, with no Java step of its
 * own.
 */
public class MigrationV12500 extends Migration {
}
