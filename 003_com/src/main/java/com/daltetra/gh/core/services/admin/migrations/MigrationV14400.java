package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14400: runs the SQL files shipped under govern/migrations/V14400, with no Java step of its
 * own.
 */
public class MigrationV14400 extends Migration {
}
