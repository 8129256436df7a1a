/*
 * Describes custom_pages to Querydsl SQL. The table has a text id, an optional integer index and a
 * JSON body. The constructors default to schema public and table custom_pages unless given others,
 * then call addMetadata to bind each path to its column. The primary key is custom_page_id, and no
 * foreign keys are declared.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * Querydsl query type for the custom_pages table.
 */
public class QCustomPages extends com.querydsl.sql.RelationalPathBase<QCustomPages> {

    private static final long serialVersionUID = -718592786;

    public static final QCustomPages customPages = new QCustomPages("custom_pages");

    public final StringPath customPageId = createString("customPageId");

    /**
     * The only nullable column here, since addMetadata gives it no notNull, so a read can yield
     * null and the boxed Integer type is needed.
     */
    public final NumberPath<Integer> customPageIndex = createNumber("customPageIndex", Integer.class);

    public final SimplePath<Object> customPageJson = createSimple("customPageJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QCustomPages> customPagesPkey = createPrimaryKey(customPageId);

    public QCustomPages(String variable) {
        super(QCustomPages.class, PathMetadataFactory.forVariable(variable), "public", "custom_pages");
        addMetadata();
    }

    /**
     * The only constructor that overrides the table name as well as the schema.
     */
    public QCustomPages(String variable, String schema, String table) {
        super(QCustomPages.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCustomPages(String variable, String schema) {
        super(QCustomPages.class, PathMetadataFactory.forVariable(variable), schema, "custom_pages");
        addMetadata();
    }

    /**
     * Reuses the given path's type and metadata while resetting schema and table to the defaults.
     */
    public QCustomPages(Path<? extends QCustomPages> path) {
        super(path.getType(), path.getMetadata(), "public", "custom_pages");
        addMetadata();
    }

    public QCustomPages(PathMetadata metadata) {
        super(QCustomPages.class, metadata, "public", "custom_pages");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(customPageId, ColumnMetadata.named("custom_page_id").withIndex(1).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        // Size 10 is the digit count of Integer.MAX_VALUE, 2147483647, and the missing notNull
        // keeps the column nullable.
        addMetadata(customPageIndex, ColumnMetadata.named("custom_page_index").withIndex(2).ofType(Types.INTEGER).withSize(10));
        addMetadata(customPageJson, ColumnMetadata.named("custom_page_json").withIndex(3).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
