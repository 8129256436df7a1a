/*
 * java.util.regex patterns, as far as RegexParser needs to list the features a pattern uses.
 * In a character group, a dash as first element, or as one of the last two, stays a bare token
 * of char_group_full_expr; a dash between elements is a nonleadingdash.
 */
parser grammar RegexJava;

options { tokenVocab = RegexJavaLexer; }

root : regex EOF ;

regex : branch ( Pipe branch )* ;

branch : piece* ;

piece : atom quantifier* ;

quantifier : QUESTION | STAR | PLUS | LBrace quantity RBrace ;

quantity : Digit+ ( Comma Digit* )? ;

property_char_class : PropertyStart Category PropertyEnd | PropertyShort Category ;

namedCapture : NamedCaptureStart ;

namedRef : NamedRef ;

quote : Quote ;

atom
    : single_char
    | char_class
    | predefClass
    | property_char_class
    | boundary
    | linebreak
    | backRef
    | namedRef
    | quote
    | flagSwitch
    | group
    | Dot
    ;

group
    : ( OpenParen | StartNonCapturing | namedCapture | PositiveLookahead | NegativeLookahead
      | PositiveLookbehind | NegativeLookbehind ) regex CloseParen
    ;

single_char : vanillaChar | octal | hexadecimal | SingleCharEsc | Control | Dash | RBracket | AndAnd ;

char_class : LBracket Caret? char_group RBracket ;

char_group : char_group_full_expr intersection* ;

char_group_full_expr
    : firstrange concatcharrange* ( Dash Dash? )?
    | Dash concatcharrange* ( Dash Dash? )?
    | ( firstchar | union ) concatcharrange* ( Dash Dash? )?
    ;

firstrange : char_range ;

firstchar : char_group_char ;

intersection : AndAnd char_group_full_expr ;

nonleadingdashchargroup : Dash union ;

union : char_class ;

nonleadingdash : Dash ( char_range | concatchar ) ;

concatcharrange : char_range | concatchar | union | nonleadingdashchargroup | nonleadingdash ;

concatchar : char_group_char ;

char_range : ( char_group_char | Dash ) Dash ( char_group_char | Dash ) ;

char_group_char
    : vanillaChar
    | nestedSingleCharEsc
    | octal
    | hexadecimal
    | predefClass
    | property_char_class
    | Control
    | Quote
    | Caret | Dollar | Dot | STAR | PLUS | QUESTION | LBrace | Pipe | OpenParen | CloseParen
    ;

octal : Octal ;

hexadecimal : Hexadecimal ;

predefClass : PredefClass ;

boundary : Caret | Dollar | BoundaryEsc ;

linebreak : Linebreak ;

flagSwitch : FlagSwitch ;

backRef : BackRef ;

vanillaChar : OtherChar | Digit | Comma | RBrace ;

nestedSingleCharEsc : SingleCharEsc ;
