package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 13500: runs the SQL files shipped under govern/migrations/V13500, with no Java step of its
 * own.
 */
public class MigrationV13500 extends Migration {
}
