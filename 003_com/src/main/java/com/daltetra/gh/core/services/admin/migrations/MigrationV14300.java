package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14300: runs the SQL files shipped under govern/migrations/V14300, with no Java step of its
 * own.
 */
public class MigrationV14300 extends Migration {
}
