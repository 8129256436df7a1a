/*
 * Declares one visit method for each rule context of BigQuerySQLParser, extending ANTLR's
 * ParseTreeVisitor. ParseTreeVisitor.visit passes a node to its accept method, which picks among
 * these methods by context type. Each method returns the visitor's single result type T, and
 * BigQuerySQLBaseVisitor supplies defaults that descend into children.
 */
package com.daltetra.dip.antlrgrammars;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface BigQuerySQLVisitor<T> extends ParseTreeVisitor<T> {

/**
 * T is shared by every method, so one visitor gives one result type for all rules; a walk done
 * only for its side effects can use Void and return null.
 */
T visitStatement(BigQuerySQLParser.StatementContext ctx);

T visitTable_field(BigQuerySQLParser.Table_fieldContext ctx);

T visitTable_field_list(BigQuerySQLParser.Table_field_listContext ctx);

T visitOption(BigQuerySQLParser.OptionContext ctx);

T visitOption_list(BigQuerySQLParser.Option_listContext ctx);

T visitConstraint_definition(BigQuerySQLParser.Constraint_definitionContext ctx);

T visitConstraint_name(BigQuerySQLParser.Constraint_nameContext ctx);

T visitPrimary_key(BigQuerySQLParser.Primary_keyContext ctx);

T visitForeign_key(BigQuerySQLParser.Foreign_keyContext ctx);

T visitForeign_reference(BigQuerySQLParser.Foreign_referenceContext ctx);

T visitColumn(BigQuerySQLParser.ColumnContext ctx);

T visitColumn_name(BigQuerySQLParser.Column_nameContext ctx);

T visitColumn_name_list(BigQuerySQLParser.Column_name_listContext ctx);

T visitTable_name(BigQuerySQLParser.Table_nameContext ctx);

T visitColumn_schema(BigQuerySQLParser.Column_schemaContext ctx);

T visitField_list(BigQuerySQLParser.Field_listContext ctx);

T visitField_name(BigQuerySQLParser.Field_nameContext ctx);

T visitDefault_expression(BigQuerySQLParser.Default_expressionContext ctx);

T visitPartition_expression(BigQuerySQLParser.Partition_expressionContext ctx);

T visitDatatype(BigQuerySQLParser.DatatypeContext ctx);

T visitDatatype_list(BigQuerySQLParser.Datatype_listContext ctx);

T visitSimple_datatype(BigQuerySQLParser.Simple_datatypeContext ctx);

T visitTyped_field(BigQuerySQLParser.Typed_fieldContext ctx);

T visitTyped_field_list(BigQuerySQLParser.Typed_field_listContext ctx);

/**
 * The datatype forms each get their own context class and method, so an implementer can handle one
 * datatype without inspecting the generic datatype node.
 */
T visitString_t(BigQuerySQLParser.String_tContext ctx);

T visitBytes_t(BigQuerySQLParser.Bytes_tContext ctx);

T visitBool_t(BigQuerySQLParser.Bool_tContext ctx);

T visitNumeric_t(BigQuerySQLParser.Numeric_tContext ctx);

T visitBignumeric_t(BigQuerySQLParser.Bignumeric_tContext ctx);

T visitArray_t(BigQuerySQLParser.Array_tContext ctx);

T visitStruct_t(BigQuerySQLParser.Struct_tContext ctx);

/**
 * The literal forms are likewise split, with separate methods for named and list variants.
 */
T visitLiteral(BigQuerySQLParser.LiteralContext ctx);

T visitNamed_literal(BigQuerySQLParser.Named_literalContext ctx);

T visitLiteral_list(BigQuerySQLParser.Literal_listContext ctx);

T visitNamed_literal_list(BigQuerySQLParser.Named_literal_listContext ctx);

T visitSimple_literal(BigQuerySQLParser.Simple_literalContext ctx);

T visitArray_literal(BigQuerySQLParser.Array_literalContext ctx);

T visitTuple_literal(BigQuerySQLParser.Tuple_literalContext ctx);

T visitNamed_tuple_literal(BigQuerySQLParser.Named_tuple_literalContext ctx);

T visitTyped_struct_literal(BigQuerySQLParser.Typed_struct_literalContext ctx);

T visitStruct_literal(BigQuerySQLParser.Struct_literalContext ctx);

T visitString_literal(BigQuerySQLParser.String_literalContext ctx);

T visitByte_literal(BigQuerySQLParser.Byte_literalContext ctx);

T visitIdentifier(BigQuerySQLParser.IdentifierContext ctx);

T visitBoolean_literal(BigQuerySQLParser.Boolean_literalContext ctx);

/**
 * Any method added to this interface must also be added to every implementing class, including
 * BigQuerySQLBaseVisitor.
 */
T visitNumeric_literal(BigQuerySQLParser.Numeric_literalContext ctx);

}
