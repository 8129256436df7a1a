package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14430: runs the SQL files shipped under govern/migrations/V14430, with no Java step of its
 * own.
 */
public class MigrationV14430 extends Migration {
}
