/*
 * Default visitor for parse trees of the BigQuery SQL grammar: every visit method simply calls
 * visitChildren from ANTLR's AbstractParseTreeVisitor. visitChildren visits each child in order
 * and folds the results with aggregateResult, which by default keeps the last child's result,
 * starting from defaultResult (null). Subclasses override only the rule methods they care about,
 * and the untouched methods keep walking down so that overrides deeper in the tree are still
 * reached. Each cast to T is unchecked.
 */
package com.daltetra.dip.antlrgrammars;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

public class BigQuerySQLBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements BigQuerySQLVisitor<T> {

@Override
public T visitStatement(BigQuerySQLParser.StatementContext ctx) {
    // An override that neither calls super nor visitChildren stops the walk at that node, so its
    // whole subtree goes unvisited.
    return (T) visitChildren(ctx);
}

@Override
public T visitTable_field(BigQuerySQLParser.Table_fieldContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitTable_field_list(BigQuerySQLParser.Table_field_listContext ctx) {
    // For list rules the default result is that of the last child visited, not a collection of all
    // elements; gathering every element needs an override here or of aggregateResult.
    return (T) visitChildren(ctx);
}

@Override
public T visitOption(BigQuerySQLParser.OptionContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitOption_list(BigQuerySQLParser.Option_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitConstraint_definition(BigQuerySQLParser.Constraint_definitionContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitConstraint_name(BigQuerySQLParser.Constraint_nameContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitPrimary_key(BigQuerySQLParser.Primary_keyContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitForeign_key(BigQuerySQLParser.Foreign_keyContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitForeign_reference(BigQuerySQLParser.Foreign_referenceContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitColumn(BigQuerySQLParser.ColumnContext ctx) {
    // shouldVisitNextChild returns true by default, so all children are visited; overriding it is
    // the way to stop partway through a node.
    return (T) visitChildren(ctx);
}

@Override
public T visitColumn_name(BigQuerySQLParser.Column_nameContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitColumn_name_list(BigQuerySQLParser.Column_name_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitTable_name(BigQuerySQLParser.Table_nameContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitColumn_schema(BigQuerySQLParser.Column_schemaContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitField_list(BigQuerySQLParser.Field_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitField_name(BigQuerySQLParser.Field_nameContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitDefault_expression(BigQuerySQLParser.Default_expressionContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitPartition_expression(BigQuerySQLParser.Partition_expressionContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitDatatype(BigQuerySQLParser.DatatypeContext ctx) {
    // Leaf tokens go to visitTerminal, which returns defaultResult, so a subtree with no
    // overriding method yields null.
    return (T) visitChildren(ctx);
}

@Override
public T visitDatatype_list(BigQuerySQLParser.Datatype_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitSimple_datatype(BigQuerySQLParser.Simple_datatypeContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitTyped_field(BigQuerySQLParser.Typed_fieldContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitTyped_field_list(BigQuerySQLParser.Typed_field_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitString_t(BigQuerySQLParser.String_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitBytes_t(BigQuerySQLParser.Bytes_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitBool_t(BigQuerySQLParser.Bool_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitNumeric_t(BigQuerySQLParser.Numeric_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitBignumeric_t(BigQuerySQLParser.Bignumeric_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitArray_t(BigQuerySQLParser.Array_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitStruct_t(BigQuerySQLParser.Struct_tContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitLiteral(BigQuerySQLParser.LiteralContext ctx) {
    // The (T) cast is unchecked and erased at runtime, so a wrong result type only shows up as a
    // ClassCastException where the caller uses the value.
    return (T) visitChildren(ctx);
}

@Override
public T visitNamed_literal(BigQuerySQLParser.Named_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitLiteral_list(BigQuerySQLParser.Literal_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitNamed_literal_list(BigQuerySQLParser.Named_literal_listContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitSimple_literal(BigQuerySQLParser.Simple_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitArray_literal(BigQuerySQLParser.Array_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitTuple_literal(BigQuerySQLParser.Tuple_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitNamed_tuple_literal(BigQuerySQLParser.Named_tuple_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitTyped_struct_literal(BigQuerySQLParser.Typed_struct_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitStruct_literal(BigQuerySQLParser.Struct_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitString_literal(BigQuerySQLParser.String_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitByte_literal(BigQuerySQLParser.Byte_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitIdentifier(BigQuerySQLParser.IdentifierContext ctx) {
    // Identifier nodes also reach visitChildren, so an override here sees every identifier that
    // sits below a rule whose method still descends.
    return (T) visitChildren(ctx);
}

@Override
public T visitBoolean_literal(BigQuerySQLParser.Boolean_literalContext ctx) {
    return (T) visitChildren(ctx);
}

@Override
public T visitNumeric_literal(BigQuerySQLParser.Numeric_literalContext ctx) {
    // The class is not abstract, so each method declared in BigQuerySQLVisitor needs a matching
    // default here or compilation fails.
    return (T) visitChildren(ctx);
}

}
