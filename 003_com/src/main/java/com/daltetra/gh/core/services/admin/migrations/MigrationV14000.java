package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14000: runs the SQL files shipped under govern/migrations/V14000, with no Java step of its
 * own.
 */
public class MigrationV14000 extends Migration {
}
