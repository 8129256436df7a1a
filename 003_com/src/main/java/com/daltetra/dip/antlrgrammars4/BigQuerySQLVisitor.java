package com.daltetra.dip.antlrgrammars4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link BigQuerySQLParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface BigQuerySQLVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(BigQuerySQLParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#table_field}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTable_field(BigQuerySQLParser.Table_fieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#table_field_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTable_field_list(BigQuerySQLParser.Table_field_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#option}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOption(BigQuerySQLParser.OptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#option_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOption_list(BigQuerySQLParser.Option_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#constraint_definition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstraint_definition(BigQuerySQLParser.Constraint_definitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#constraint_name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstraint_name(BigQuerySQLParser.Constraint_nameContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#primary_key}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrimary_key(BigQuerySQLParser.Primary_keyContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#foreign_key}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForeign_key(BigQuerySQLParser.Foreign_keyContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#foreign_reference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForeign_reference(BigQuerySQLParser.Foreign_referenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#column}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumn(BigQuerySQLParser.ColumnContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#column_name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumn_name(BigQuerySQLParser.Column_nameContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#column_name_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumn_name_list(BigQuerySQLParser.Column_name_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#table_name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTable_name(BigQuerySQLParser.Table_nameContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#column_schema}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumn_schema(BigQuerySQLParser.Column_schemaContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#field_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField_list(BigQuerySQLParser.Field_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#field_name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField_name(BigQuerySQLParser.Field_nameContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#default_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDefault_expression(BigQuerySQLParser.Default_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#partition_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPartition_expression(BigQuerySQLParser.Partition_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#datatype}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDatatype(BigQuerySQLParser.DatatypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#datatype_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDatatype_list(BigQuerySQLParser.Datatype_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#simple_datatype}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimple_datatype(BigQuerySQLParser.Simple_datatypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#typed_field}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTyped_field(BigQuerySQLParser.Typed_fieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#typed_field_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTyped_field_list(BigQuerySQLParser.Typed_field_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#string_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString_t(BigQuerySQLParser.String_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#bytes_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBytes_t(BigQuerySQLParser.Bytes_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#bool_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBool_t(BigQuerySQLParser.Bool_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#numeric_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumeric_t(BigQuerySQLParser.Numeric_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#bignumeric_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBignumeric_t(BigQuerySQLParser.Bignumeric_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#array_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArray_t(BigQuerySQLParser.Array_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#struct_t}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStruct_t(BigQuerySQLParser.Struct_tContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiteral(BigQuerySQLParser.LiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#named_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamed_literal(BigQuerySQLParser.Named_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#literal_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiteral_list(BigQuerySQLParser.Literal_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#named_literal_list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamed_literal_list(BigQuerySQLParser.Named_literal_listContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#simple_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimple_literal(BigQuerySQLParser.Simple_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#array_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArray_literal(BigQuerySQLParser.Array_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#tuple_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTuple_literal(BigQuerySQLParser.Tuple_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#named_tuple_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamed_tuple_literal(BigQuerySQLParser.Named_tuple_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#typed_struct_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTyped_struct_literal(BigQuerySQLParser.Typed_struct_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#struct_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStruct_literal(BigQuerySQLParser.Struct_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#string_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString_literal(BigQuerySQLParser.String_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#byte_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitByte_literal(BigQuerySQLParser.Byte_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#identifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(BigQuerySQLParser.IdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#boolean_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBoolean_literal(BigQuerySQLParser.Boolean_literalContext ctx);
	/**
	 * Visit a parse tree produced by {@link BigQuerySQLParser#numeric_literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumeric_literal(BigQuerySQLParser.Numeric_literalContext ctx);
}
