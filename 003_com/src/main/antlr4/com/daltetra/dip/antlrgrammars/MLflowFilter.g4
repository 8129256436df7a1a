/*
 * MLflow search filters, translated to SQL by the MLflowSearch*Translator classes.
 * Example: metrics.acc > 0.9 and params.lr = '0.01' and tags."mlflow.runName" LIKE 'a%'
 * Each comparison may also be written value first: 0.9 < metrics.acc
 * A reversed attribute comparison rides on the tag alternative, whose default visit hands on the
 * SQL of its one child.
 */
grammar MLflowFilter;

parseRunsFilter : runExpression? EOF ;

parseExperimentsFilter : experimentExpression? EOF ;

parseLoggedModelsFilter : loggedModelExpression? EOF ;

runExpression
    : LPAREN runExpression RPAREN                                                   # RunParen
    | NOT expr=runExpression                                                        # RunNot
    | left=runExpression AND right=runExpression                                    # RunAnd
    | left=runExpression OR right=runExpression                                     # RunOr
    | (metricComparison | revMetricComparison)                                      # RunMetric
    | (paramComparison | revParamComparison)                                        # RunParam
    | (tagComparison | revTagComparison | revRunAttributeComparison)                # RunTag
    | left=(ATTRIBUTE_ID | IDENTIFIER) op=comparisonOperator right=string_or_id     # RunAttributeComparison
    ;

revRunAttributeComparison : left=(STRING | NUMBER) op=comparisonOperator right=(ATTRIBUTE_ID | IDENTIFIER) ;

experimentExpression
    : LPAREN experimentExpression RPAREN                                            # ExpParen
    | NOT expr=experimentExpression                                                 # ExpNot
    | left=experimentExpression AND right=experimentExpression                      # ExpAnd
    | left=experimentExpression OR right=experimentExpression                       # ExpOr
    | (tagComparison | revTagComparison | revExperimentAttributeComparison)         # ExpTag
    | left=(ATTRIBUTE_ID | IDENTIFIER) op=comparisonOperator right=string_or_id     # ExperimentAttributeComparison
    ;

revExperimentAttributeComparison : left=(STRING | NUMBER) op=comparisonOperator right=(ATTRIBUTE_ID | IDENTIFIER) ;

loggedModelExpression
    : LPAREN loggedModelExpression RPAREN                                           # ModelParen
    | NOT expr=loggedModelExpression                                                # ModelNot
    | left=loggedModelExpression AND right=loggedModelExpression                    # ModelAnd
    | left=loggedModelExpression OR right=loggedModelExpression                     # ModelOr
    | (metricComparison | revMetricComparison)                                      # ModelMetric
    | (paramComparison | revParamComparison)                                        # ModelParam
    | (tagComparison | revTagComparison | revLoggedModelAttributeComparison)        # ModelTag
    | left=(ATTRIBUTE_ID | IDENTIFIER) op=comparisonOperator right=string_or_id     # LoggedModelAttributeComparison
    ;

revLoggedModelAttributeComparison : left=(STRING | NUMBER) op=comparisonOperator right=(ATTRIBUTE_ID | IDENTIFIER) ;

paramComparison : left=PARAM_ID op=comparisonOperator right=string_or_id ;

revParamComparison : left=string_or_id op=comparisonOperator right=PARAM_ID ;

metricComparison : left=METRIC_ID op=comparisonOperator right=string_or_id ;

revMetricComparison : left=string_or_id op=comparisonOperator right=METRIC_ID ;

tagComparison : left=TAG_ID op=comparisonOperator right=string_or_id ;

revTagComparison : left=string_or_id op=comparisonOperator right=TAG_ID ;

// The operator text goes into the SQL as written.
comparisonOperator
    : LIKE      # LIKE
    | ILIKE     # ILIKE
    | EQ        # Equals
    | NEQ       # Diff
    | GT        # Gt
    | LT        # Lt
    | GTE       # Gteq
    | LTE       # Lteq
    ;

string_or_id : STRING | NUMBER | IDENTIFIER ;

AND : [aA] [nN] [dD] ;
OR : [oO] [rR] ;
NOT : [nN] [oO] [tT] ;
LIKE : [lL] [iI] [kK] [eE] ;
ILIKE : [iI] [lL] [iI] [kK] [eE] ;

EQ : '=' ;
NEQ : '!=' | '<>' ;
GTE : '>=' ;
LTE : '<=' ;
GT : '>' ;
LT : '<' ;
LPAREN : '(' ;
RPAREN : ')' ;

// A prefixed name: the part after the dot is plain, or in double quotes or backticks.
METRIC_ID : 'metrics.' NAME ;
PARAM_ID : 'params.' NAME ;
TAG_ID : 'tags.' NAME ;
ATTRIBUTE_ID : 'attribute' 's'? '.' NAME ;

STRING : '\'' ( ~['\\] | '\\' . )* '\'' | '"' ( ~["\\] | '\\' . )* '"' ;
NUMBER : '-'? ( DIGIT+ ( '.' DIGIT* )? | '.' DIGIT+ ) ( [eE] [+-]? DIGIT+ )? ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_]* | '`' ~'`'* '`' ;

WS : [ \t\r\n]+ -> skip ;

fragment NAME : [a-zA-Z0-9_.]+ | '"' ( ~["\\] | '\\' . )* '"' | '`' ~'`'* '`' ;
fragment DIGIT : [0-9] ;
