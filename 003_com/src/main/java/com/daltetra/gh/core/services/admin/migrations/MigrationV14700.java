package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14700: runs the SQL files shipped under govern/migrations/V14700, with no Java step of its
 * own.
 */
public class MigrationV14700 extends Migration {
}
