package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14600: runs the SQL files shipped under govern/migrations/V14600, with no Java step of its
 * own.
 */
public class MigrationV14600 extends Migration {
}
