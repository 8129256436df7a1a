package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 13200: runs the SQL files shipped under govern/migrations/V13200, with no Java step of its
 * own.
 */
public class MigrationV13200 extends Migration {
}
