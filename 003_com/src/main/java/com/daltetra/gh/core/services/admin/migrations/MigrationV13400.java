package com.daltetra.gh.core.services.admin.migrations;

/**
 * Schema step 13400: runs the SQL files shipped under govern/migrations/V13400, with no Java step of its
 * own.
 */
public class MigrationV13400 extends Migration {
}
