/*
 * Flow filter queries, evaluated by FlowFilterExpressionEvaluator.
 * Example: tag:final AND (type:DATASET OR name:"sales.*") created:PAST_MONTH
 * Two expressions side by side combine as AND; AND, OR and the space have one precedence and
 * group from the left. NOT binds tighter. Dates are yyyy-MM-dd or yyyy-MM-dd HH:mm, and a range is
 * written from/to, for example created:2024-01-01 00:00/2024-02-01 00:00.
 */
grammar FlowFilter;

parse : expression? EOF ;

expression
    : LPAREN expression RPAREN                                                         # ParenExpression
    | NOT expr=expression                                                              # NotExpression
    | left=expression op=operator right=expression                                     # BinaryExpression
    | key=(TYPE | NAME | TAG | USER | DOWNSTREAM_FROM | DATASET_TYPE | RECIPE_TYPE) value=selectorTextValue # SelectorWithTextExpression
    | key=(CREATED_ON | CREATED_FROM | CREATED_TO) selectorDateValue                    # SelectorWithDateExpression
    | key=(MODIFIED_ON | MODIFIED_FROM | MODIFIED_TO) selectorModificationDateValue    # SelectorWithModificationDateExpression
    | key=CREATED value=floatingTimeRange                                              # SelectorWithFloatingDateExpression
    | key=MODIFIED value=floatingTimeRange                                             # SelectorWithFloatingModificationDateExpression
    | key=CREATED dateTimeRange                                                        # SelectorWithDateRangeExpression
    | key=MODIFIED modificationDateTimeRange                                           # SelectorWithModificationDateRangeExpression
    ;

operator
    : AND       # AndOperator
    | OR        # OrOperator
    |           # SpaceOperator
    ;

string
    : QUOTED_STRING                                                                    # EscapedTextValue
    | (STRING | DATE | AND | OR | NOT | PAST_HOUR | PAST_DAY | PAST_WEEK | PAST_MONTH | PAST_YEAR) # StringValue
    ;

selectorTextValue : string ;

selectorDateValue : date | dateTime ;

selectorModificationDateValue : date | dateTime ;

date : DATE ;

dateTime : DATE_TIME ;

dateTimeRange : from=dateTime RANGE_SEPARATOR to=dateTime ;

modificationDateTimeRange : from=dateTime RANGE_SEPARATOR to=dateTime ;

floatingTimeRange : PAST_HOUR | PAST_DAY | PAST_WEEK | PAST_MONTH | PAST_YEAR ;

TYPE : 'type:' ;
NAME : 'name:' ;
TAG : 'tag:' ;
USER : 'user:' ;
DOWNSTREAM_FROM : 'downstreamFrom:' ;
DATASET_TYPE : 'datasetType:' ;
RECIPE_TYPE : 'recipeType:' ;
CREATED : 'created:' ;
CREATED_ON : 'createdOn:' ;
CREATED_FROM : 'createdFrom:' ;
CREATED_TO : 'createdTo:' ;
MODIFIED : 'modified:' ;
MODIFIED_ON : 'modifiedOn:' ;
MODIFIED_FROM : 'modifiedFrom:' ;
MODIFIED_TO : 'modifiedTo:' ;

PAST_HOUR : 'PAST_HOUR' ;
PAST_DAY : 'PAST_DAY' ;
PAST_WEEK : 'PAST_WEEK' ;
PAST_MONTH : 'PAST_MONTH' ;
PAST_YEAR : 'PAST_YEAR' ;

AND : 'AND' | 'and' | '&&' ;
OR : 'OR' | 'or' | '||' ;
NOT : 'NOT' | 'not' | '!' ;
LPAREN : '(' ;
RPAREN : ')' ;
RANGE_SEPARATOR : '/' ;

// One token, space included, so that the rule text reads back as yyyy-MM-dd HH:mm.
DATE_TIME : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ' ' DIGIT DIGIT ':' DIGIT DIGIT ;
DATE : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT ;

// A \" inside quotes stands for a quote.
QUOTED_STRING : '"' ( ~["\\] | '\\' . )* '"' ;
STRING : ~[ \t\r\n()"!:/] ~[ \t\r\n()":/]* ;

WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;
