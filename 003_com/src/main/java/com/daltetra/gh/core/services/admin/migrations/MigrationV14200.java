package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 14200: runs the SQL files shipped under govern/migrations/V14200, with no Java step of its
 * own.
 */
public class MigrationV14200 extends Migration {
}
