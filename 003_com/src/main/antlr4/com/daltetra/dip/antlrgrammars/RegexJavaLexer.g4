/*
 * Tokens of java.util.regex patterns, read by the RegexJava parser grammar. Every character gets
 * a token, so the lexer never fails: an escape Java rejects becomes InvalidEscape, which no
 * parser rule takes.
 */
lexer grammar RegexJavaLexer;

Quote : '\\Q' .*? '\\E' ;
BackRef : '\\' [1-9] [0-9]* ;
NamedRef : '\\k<' [a-zA-Z] [a-zA-Z0-9]* '>' ;
Octal : '\\0' [0-7] [0-7]? [0-7]? ;
Hexadecimal : '\\x' HEX HEX | '\\u' HEX HEX HEX HEX | '\\x{' HEX+ '}' ;
Control : '\\c' . ;
PredefClass : '\\' [dDsSwWhHvV] ;
BoundaryEsc : '\\' [bBAGZz] ;
Linebreak : '\\R' ;
PropertyStart : '\\' [pP] '{' -> pushMode(PROPERTY) ;
PropertyShort : '\\' [pP] -> pushMode(PROPERTY_SHORT) ;
SingleCharEsc : '\\' [tnrfae] | '\\' ~[a-zA-Z0-9] ;
InvalidEscape : '\\' . ;

StartNonCapturing : '(?' FLAGS? ( '-' FLAGS? )? ':' ;
FlagSwitch : '(?' FLAGS ( '-' FLAGS? )? ')' | '(?-' FLAGS ')' ;
PositiveLookahead : '(?=' ;
NegativeLookahead : '(?!' ;
PositiveLookbehind : '(?<=' ;
NegativeLookbehind : '(?<!' ;
NamedCaptureStart : '(?<' [a-zA-Z] [a-zA-Z0-9]* '>' ;
OpenParen : '(' ;
CloseParen : ')' ;

QUESTION : '?' ;
STAR : '*' ;
PLUS : '+' ;
LBrace : '{' ;
RBrace : '}' ;
Comma : ',' ;
Pipe : '|' ;
Dot : '.' ;
Caret : '^' ;
Dollar : '$' ;
LBracket : '[' ;
RBracket : ']' ;
Dash : '-' ;
AndAnd : '&&' ;
Digit : [0-9] ;
OtherChar : . ;

fragment HEX : [0-9a-fA-F] ;
fragment FLAGS : [idmsuxU]+ ;

mode PROPERTY;
Category : ~[}]+ ;
PropertyEnd : '}' -> popMode ;

mode PROPERTY_SHORT;
ShortCategory : [a-zA-Z] -> type(Category), popMode ;
