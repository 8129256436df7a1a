package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14100: runs the SQL files shipped under govern/migrations/V14100, with no Java step of its
 * own.
 */
public class MigrationV14100 extends Migration {
}
