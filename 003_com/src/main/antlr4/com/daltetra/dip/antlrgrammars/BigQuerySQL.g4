/*
 * BigQuery CREATE TABLE statements, as far as BigQueryCreateTableParser reads column names and
 * types. Only reserved words are keywords; the other words of the syntax (TABLE, OPTIONS, type
 * names...) are identifiers checked by word(), so that columns may be named date, key, etc.
 * A query after AS is skipped.
 */
grammar BigQuerySQL;

@parser::members {
    /** True when the next token is one of the given words, in any case. */
    private boolean word(String... words) {
        String text = _input.LT(1).getText();
        for (String w : words) {
            if (w.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }
}

statement
    : CREATE ( OR {word("REPLACE")}? UNQUOTED_IDENTIFIER )? ( {word("TEMP", "TEMPORARY")}? UNQUOTED_IDENTIFIER )?
      {word("TABLE")}? UNQUOTED_IDENTIFIER ( IF NOT EXISTS )? table_name
      LPAREN table_field_list RPAREN
      ( DEFAULT COLLATE string_literal )?
      ( PARTITION BY partition_expression )?
      ( {word("CLUSTER")}? UNQUOTED_IDENTIFIER BY field_list )?
      ( {word("OPTIONS")}? UNQUOTED_IDENTIFIER LPAREN option_list? RPAREN )?
      ( AS .*? )?
      SEMICOLON? EOF
    ;

table_field : constraint_definition | column ;

table_field_list : table_field ( COMMA table_field )* COMMA? ;

option : identifier EQ literal ;

option_list : option ( COMMA option )* ;

constraint_definition : ( {word("CONSTRAINT")}? UNQUOTED_IDENTIFIER constraint_name )? ( primary_key | foreign_key ) ;

constraint_name : identifier ;

primary_key : {word("PRIMARY")}? UNQUOTED_IDENTIFIER {word("KEY")}? UNQUOTED_IDENTIFIER ( LPAREN column_name_list RPAREN )? NOT {word("ENFORCED")}? UNQUOTED_IDENTIFIER ;

foreign_key : {word("FOREIGN")}? UNQUOTED_IDENTIFIER {word("KEY")}? UNQUOTED_IDENTIFIER LPAREN column_name_list RPAREN foreign_reference ;

foreign_reference : {word("REFERENCES")}? UNQUOTED_IDENTIFIER table_name LPAREN column_name_list RPAREN NOT {word("ENFORCED")}? UNQUOTED_IDENTIFIER ;

column : column_name column_schema ( primary_key | foreign_reference )? ;

column_name : identifier ;

column_name_list : column_name ( COMMA column_name )* ;

table_name : identifier ( DOT identifier )* ;

column_schema
    : datatype ( COLLATE string_literal )? ( NOT NULL )? ( DEFAULT default_expression )?
      ( {word("OPTIONS")}? UNQUOTED_IDENTIFIER LPAREN option_list? RPAREN )?
    ;

// Clustering columns.
field_list : field_name ( COMMA field_name )* ;

field_name : identifier ;

default_expression : literal | identifier ( LPAREN ( default_expression ( COMMA default_expression )* )? RPAREN )? ;

partition_expression : literal | identifier ( DOT identifier )* ( LPAREN ( partition_expression ( COMMA partition_expression )* )? RPAREN )? ;

datatype : simple_datatype | array_t | struct_t ;

datatype_list : datatype ( COMMA datatype )* ;

simple_datatype
    : string_t
    | bytes_t
    | bool_t
    | numeric_t
    | bignumeric_t
    | {word("INT64", "INT", "SMALLINT", "INTEGER", "BIGINT", "TINYINT", "BYTEINT", "FLOAT64", "DATE", "DATETIME", "TIME", "TIMESTAMP", "GEOGRAPHY", "JSON")}? UNQUOTED_IDENTIFIER
    | INTERVAL
    | RANGE LT simple_datatype GT
    ;

// A struct field: its name is child 0 and its type child 1.
typed_field : field_name datatype ( NOT NULL )? ( {word("OPTIONS")}? UNQUOTED_IDENTIFIER LPAREN option_list? RPAREN )? ;

typed_field_list : typed_field ( COMMA typed_field )* ;

string_t : {word("STRING")}? UNQUOTED_IDENTIFIER ( LPAREN numeric_literal RPAREN )? ;

bytes_t : {word("BYTES")}? UNQUOTED_IDENTIFIER ( LPAREN numeric_literal RPAREN )? ;

bool_t : {word("BOOL", "BOOLEAN")}? UNQUOTED_IDENTIFIER ;

numeric_t : {word("NUMERIC", "DECIMAL")}? UNQUOTED_IDENTIFIER ( LPAREN numeric_literal ( COMMA numeric_literal )? RPAREN )? ;

bignumeric_t : {word("BIGNUMERIC", "BIGDECIMAL")}? UNQUOTED_IDENTIFIER ( LPAREN numeric_literal ( COMMA numeric_literal )? RPAREN )? ;

array_t : ARRAY LT datatype GT ;

struct_t : STRUCT LT ( typed_field_list | datatype_list )? GT ;

literal : simple_literal | array_literal | tuple_literal | named_tuple_literal | typed_struct_literal | struct_literal ;

named_literal : literal AS identifier ;

literal_list : literal ( COMMA literal )* ;

named_literal_list : named_literal ( COMMA named_literal )* ;

simple_literal
    : string_literal
    | byte_literal
    | numeric_literal
    | boolean_literal
    | NULL
    | {word("DATE", "DATETIME", "TIME", "TIMESTAMP", "NUMERIC", "BIGNUMERIC", "JSON")}? UNQUOTED_IDENTIFIER string_literal
    ;

array_literal : ARRAY? ( LT datatype GT )? LBRACKET literal_list? RBRACKET ;

tuple_literal : LPAREN literal_list RPAREN ;

named_tuple_literal : LPAREN named_literal_list RPAREN ;

typed_struct_literal : struct_t LPAREN literal_list? RPAREN ;

struct_literal : STRUCT LPAREN ( named_literal_list | literal_list )? RPAREN ;

string_literal : STRING_LITERAL ;

byte_literal : BYTES_LITERAL ;

identifier : QUOTED_IDENTIFIER | UNQUOTED_IDENTIFIER ;

boolean_literal : TRUE | FALSE ;

numeric_literal : ( PLUS | MINUS )? ( INTEGER_LITERAL | FLOAT_LITERAL ) ;

// Reserved words
ARRAY : A R R A Y ;
AS : A S ;
BY : B Y ;
COLLATE : C O L L A T E ;
CREATE : C R E A T E ;
DEFAULT : D E F A U L T ;
EXISTS : E X I S T S ;
FALSE : F A L S E ;
IF : I F ;
INTERVAL : I N T E R V A L ;
NOT : N O T ;
NULL : N U L L ;
OR : O R ;
PARTITION : P A R T I T I O N ;
RANGE : R A N G E ;
STRUCT : S T R U C T ;
TRUE : T R U E ;

LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
LT : '<' ;
GT : '>' ;
COMMA : ',' ;
DOT : '.' ;
EQ : '=' ;
SEMICOLON : ';' ;
PLUS : '+' ;
MINUS : '-' ;
OTHER_SYMBOL : [*/|&^~!%@:?{}] ;

BYTES_LITERAL : ( [bB] [rR]? | [rR] [bB] ) QUOTED ;
STRING_LITERAL : [rR]? QUOTED ;
FLOAT_LITERAL : DIGIT+ '.' DIGIT* EXPONENT? | '.' DIGIT+ EXPONENT? | DIGIT+ EXPONENT ;
INTEGER_LITERAL : DIGIT+ | '0' [xX] [0-9a-fA-F]+ ;

QUOTED_IDENTIFIER : '`' ( ~[`\\] | '\\' . )* '`' ;
// ${name} variables are kept inside names, the statement being read before variable expansion.
UNQUOTED_IDENTIFIER : ( [a-zA-Z_] | VARIABLE ) ( [a-zA-Z_0-9] | VARIABLE )* ;

LINE_COMMENT : ( '--' | '#' ) ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n]+ -> skip ;

fragment QUOTED
    : '"""' .*? '"""'
    | '\'\'\'' .*? '\'\'\''
    | '"' ( ~["\\\r\n] | '\\' . )* '"'
    | '\'' ( ~['\\\r\n] | '\\' . )* '\''
    ;
fragment VARIABLE : '${' ~[}]* '}' ;
fragment EXPONENT : [eE] [+-]? DIGIT+ ;
fragment DIGIT : [0-9] ;
fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ; fragment E : [eE] ;
fragment F : [fF] ; fragment G : [gG] ; fragment I : [iI] ; fragment L : [lL] ; fragment N : [nN] ;
fragment O : [oO] ; fragment P : [pP] ; fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ;
fragment U : [uU] ; fragment V : [vV] ; fragment X : [xX] ; fragment Y : [yY] ;
