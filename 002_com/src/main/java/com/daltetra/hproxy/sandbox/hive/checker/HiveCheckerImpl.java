/*
 * Checks a Hive script by parsing and analyzing each statement against a tuned, semi-sandboxed
 * Hive, without running data jobs. checkCompile loads Hive, opens a session and a temporary
 * database, and runs the initialization script; the user script runs only if that produced no
 * errors. processScript splits a script into commands and tracks their offsets. processCommand
 * substitutes variables and either hands the command to Hive's own processor or to
 * validateCommand, which rewrites the AST, analyzes it and executes only DDL and function tasks.
 * Errors become line-ranged messages in the shared ValidationResult, and INSERT targets are
 * collected with their inferred schemas. close must be called afterwards to drop the temporary
 * database and release the session and loader.
 */
package com.daltetra.hproxy.sandbox.hive.checker;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.model.hive.ValidationQuery;
import com.daltetra.hproxy.model.hive.ValidationResult;
import com.daltetra.hproxy.sandbox.hive.common.HiveColumnsUnprefixer;
import com.daltetra.hproxy.sandbox.hive.common.HiveLoaderImpl;
import com.daltetra.hproxy.sandbox.hive.common.HiveSession;
import com.daltetra.hproxy.sandbox.hive.common.ReflectedHiveCallCache;
import com.daltetra.hproxy.server.hive.checker.IHiveCheckerImpl;
import com.daltetra.hproxy.utils.HiveUtils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.Tree;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.CommandNeedRetryException;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.DriverContext;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseException;
import org.apache.hadoop.hive.ql.processors.CommandProcessor;
import org.apache.hadoop.hive.ql.processors.CommandProcessorFactory;
import org.apache.log4j.Logger;

public class HiveCheckerImpl implements IHiveCheckerImpl
{
	private static Pattern errorWithPositionPrefixPattern = Pattern.compile("line\\s*([0-9]+):([0-9]+)\\s*", Pattern.CASE_INSENSITIVE);
	private static Pattern errorPrefixPattern = Pattern.compile("^\\s*(line\\s*[0-9]+:[0-9]+\\s*|FAILED:\\s*)+", Pattern.CASE_INSENSITIVE);
	
	private String removeBackticks(String str)
	{
		return str.replace("`", "");
	}
	
	/**
	 * Token ids are looked up by name through the reflected cache instead of fixed constants; the
	 * lookup can throw for a name the loaded Hive lacks, which canBeValidated handles for
	 * TOK_ALTERTABLE.
	 */
	private int hiveToken(String tok)
	{
		return reflect.hiveToken(tok);
	}
	
	private ValidationQuery query;
	/**
	 * Set by handleCTAS and reset to false by validateCommand before each statement.
	 */
	private boolean replacedCTAS;
	private boolean isExternal;
	
	private ValidationResult result = new ValidationResult();
	/**
	 * Character offsets of the current command inside the comment-stripped script, written by
	 * processScript and read by computeCurrentLocation.
	 */
	private int endOffset;
	private int startOffset;
	/**
	 * Non-null only while processScript runs; when null, computeCurrentLocation reports the whole
	 * range 0 to 100000.
	 */
	private String script;

	/**
	 * Keyed by the destination table name without its database, so a later INSERT into the same
	 * table name replaces the earlier definition.
	 */
	private HashMap<String, ValidationResult.InsertOverwriteDef> insertOverwrites = new HashMap<String, ValidationResult.InsertOverwriteDef>();

	private ReflectedHiveCallCache reflect;

	/**
	 * Line range of the current command, recomputed by computeCurrentLocation each time a message
	 * or insert definition is recorded.
	 */
	private int currentLineFrom;

	private int currentLineTo;
	
	// Lot of things to close/destroy at the end here: 
	// HiveLoaderImpl needs to be closed
	private HiveLoaderImpl hive;
	/**
	 * A fresh Context is made for every validated command; processScript clears and nulls it after
	 * each command.
	 */
	private Context ctx;
	private FileSystem fs;

	private static Logger logger = Logger.getLogger(HiveCheckerImpl.class);

	/**
	 * Only stores its inputs; Hive itself is loaded in checkCompile, which rebuilds reflect on the
	 * loader's class loader.
	 */
	public void init(ClassLoader cl, ValidationQuery query, FileSystem fs, List<HiveConfEntry> extraConf)
	{
		reflect = new ReflectedHiveCallCache(cl);
		this.query = query;
		this.fs = fs;
	}
	
	/**
	 * Writes one line per node, indented by depth, with the node text and its numeric token type.
	 */
	private void visitTree(Tree tree, int rec, StringBuilder sb)
	{
		sb.append(StringUtils.repeat(" ", rec) + tree.getText() + "(" + tree.getType() + ")\n");
		for (int i = 0; i < tree.getChildCount(); i++)
			visitTree(tree.getChild(i), rec + 1, sb);
	}
	
	private void visitTree(Tree tree)
	{
		StringBuilder sb = new StringBuilder();
		visitTree(tree, 0, sb);
		logger.info("AST:\n" + sb.toString());
	}

	/**
	 * Tries to see if there's an useful error message in hive's stderr
	 */
	private Exception getNiceExceptionFromErrorStream(String stream)
	{
		// StringUtils.split treats "\r\n" as a set of separator characters, so both line endings
		// split and empty pieces are dropped; the kept lines are joined with no separator.
		String error = "";
		for (String errLine: StringUtils.split(stream, "\r\n"))
		{
			if (!errLine.trim().equals("OK"))
			{
				error += errLine;
			}
		}
		// A metastore or safe-mode error sets the abort flag: processScript then stops before the
		// next command, and close skips dropping the temporary database.
		if (error.contains("MetaException(")) 
		{
			error = "Hive throwed a MetaException. Check the metastore?";
			this.abortOnHDFSFailure();	// if metastore is down, we can detect it this way!
		}
		if (error.contains("SafeModeException") && error.contains("Name node is in safe mode.")) 
		{
			error = "Hadoop is in safemode";
			this.abortOnHDFSFailure();
		}
		// An empty stream yields an exception with a blank message, which cleanupHiveError turns
		// into "Unknown Hive error".
		return new RuntimeException(error);
	}

	/**
	 * Rewrites only a CREATE TABLE with at least three children, a table name first, a
	 * TOK_LIKETABLE child and a TOK_QUERY child; any other tree is returned unchanged.
	 */
	private Tree handleCTAS(Tree tree) throws Exception
	{
		if (tree.getType() != hiveToken("TOK_CREATETABLE"))
			return tree;
		if (tree.getChildCount() < 3)
			return tree;
		if (tree.getChild(0).getType() != hiveToken("TOK_TABNAME"))
			return tree;
		if (findFirstChildWithType(tree, hiveToken("TOK_LIKETABLE")) == null)
			return tree;
		for (int i = 0; i < tree.getChildCount(); i++)
		{
			if (tree.getChild(i).getType() == hiveToken("TOK_QUERY")) // DOES contains a select part!
			{
				// An explicit column list alongside a select is refused, because the columns are
				// inferred from the select by convertCTAStoCT.
				if (findFirstChildWithType(tree, hiveToken("TOK_TABCOLLIST")) != null) // CREATE TABLE X (...) AS SELECT
					throw new Exception("CREATE TABLE AS SELECT command cannot specify the list of columns for the target table");
				logger.info("Rewrite CTAS statement");
				replacedCTAS = true;
				return convertCTAStoCT(tree);
			}
		}
		return tree;
	}

	/**
	 * Deep copy: each child is cloned recursively, added to the copy and reparented, so rewriting
	 * the copy leaves the original tree untouched.
	 */
	private static ASTNode cloneAST(ASTNode original) 
	{
		ASTNode copy = new ASTNode(original);
		int cc = original.getChildCount();
		if(cc > 0) 
		{
			for (int i = 0; i < cc; i++) 
			{
				ASTNode astNode = (ASTNode) original.getChild(i);
				ASTNode astNodeCopy = cloneAST(astNode);
				copy.addChild(astNodeCopy);
				astNodeCopy.setParent(copy);
			}
		}
		return copy;
	}
	/**
	 * Matches a query with exactly a FROM and an INSERT whose only destination is a temporary
	 * file, that is a plain SELECT whose rows are not written anywhere.
	 */
	private void hookOnSelect(ASTNode tree) {
		// Detect something like that: 
		// (TOK_QUERY (TOK_FROM (TOK_TABREF (TOK_TABNAME tsxx))) (TOK_INSERT (TOK_DESTINATION ...) (TOK_SELECT ...)))
		// And display a warning
		if (tree.getType() != hiveToken("TOK_QUERY"))
			return;
		if (tree.getChildCount() != 2)
			return;
		if (tree.getChild(1).getType() != hiveToken("TOK_INSERT"))
			return;
		if (tree.getChild(0).getType() != hiveToken("TOK_FROM"))
			return;
		Tree insertToken = tree.getChild(1);
		if (insertToken.getChildCount() < 2)
			return;	
		if (insertToken.getChild(0).getType() != hiveToken("TOK_DESTINATION"))
			return;
		if (insertToken.getChild(1).getType() != hiveToken("TOK_SELECT"))
			return;
		Tree destinationToken = insertToken.getChild(0);
		if (destinationToken.getChildCount() != 1)
			return;
		if (destinationToken.getChild(0).getType() != hiveToken("TOK_DIR"))
			return;
		if (destinationToken.getChild(0).getChildCount() != 1)
			return;
		if (destinationToken.getChild(0).getChild(0).getType() != hiveToken("TOK_TMP_FILE"))
			return;
		// We can warn the user
		this.emitMessage(ValidationResult.ValidationMessage.Severity.WARNING, new ErrorAndPosition("The output of this query is never used"));
	}
	
	/**
	 * Works on a clone, so validateCommand still analyzes the tree with the real destination.
	 * Returns false on any shape mismatch, and true only when a non-empty select schema was
	 * recorded.
	 */
	private boolean hookOnInsertOverwrite(ASTNode tree)
	{
		// Detect something like that: 
		// (TOK_QUERY (TOK_FROM (TOK_TABREF (TOK_TABNAME tsxx))) (TOK_INSERT (TOK_DESTINATION (TOK_TAB (TOK_TABNAME testwriting_after)))) (TOK_SELECT ...))
		// And rewrite it into something like that:
		// (TOK_QUERY (TOK_FROM (TOK_TABREF (TOK_TABNAME tsxx))) (TOK_INSERT (TOK_DESTINATION (TOK_DIR TOK_TMP_FILE))) (TOK_SELECT ...))
		// Hopefully this way we can still validate the select part of the statement.
		// Then run the analyze phase on the select part to get the schema.
		tree = cloneAST((ASTNode)tree); // rewrite a copy
		if (tree.getType() != hiveToken("TOK_QUERY"))
			return false;
		if (tree.getChildCount() < 2)
			return false;
		if (tree.getChild(1).getType() != hiveToken("TOK_INSERT"))
			return false;
		if (tree.getChild(0).getType() != hiveToken("TOK_FROM"))
			return false;
		Tree insertToken = tree.getChild(1);
		if (insertToken.getChildCount() < 2)
			return false;	
		// Both INSERT OVERWRITE (TOK_DESTINATION) and INSERT INTO (TOK_INSERT_INTO) are accepted,
		// with a plain or DISTINCT select.
		if (insertToken.getChild(0).getType() != hiveToken("TOK_DESTINATION") && insertToken.getChild(0).getType() != hiveToken("TOK_INSERT_INTO"))
			return false;
		if (
				insertToken.getChild(1).getType() != hiveToken("TOK_SELECT") 
				&&
				insertToken.getChild(1).getType() != hiveToken("TOK_SELECTDI") 
			)
			return false;
		
		Tree destinationToken = insertToken.getChild(0);
		if (destinationToken.getChildCount() != 1)
			return false;
		if (destinationToken.getChild(0).getType() != hiveToken("TOK_TAB"))
			return false;
		if (destinationToken.getChild(0).getChild(0).getType() != hiveToken("TOK_TABNAME"))
			return false;
		Tree tabnameToken = destinationToken.getChild(0).getChild(0);
		if (tabnameToken.getChildCount() < 1)
			return false;
		if (tabnameToken.getChildCount() > 2)
			return false;
		String outputTableName;
		// With one identifier it is the table; with two, the first is the database and only the
		// second, the table, is kept, so db1.t and db2.t collide in insertOverwrites.
		if (tabnameToken.getChildCount() == 1)
		{
			// Normal case, no database
			if (tabnameToken.getChild(0).getType() != hiveToken("Identifier"))
				return false;
			outputTableName = tabnameToken.getChild(0).getText();
		}
		else
		{
			// Assume a specific DB has been written explicitely
			if (tabnameToken.getChild(0).getType() != hiveToken("Identifier"))
				return false;
			if (tabnameToken.getChild(1).getType() != hiveToken("Identifier"))
				return false;
			outputTableName = tabnameToken.getChild(1).getText();
		}
		if (StringUtils.isBlank(outputTableName))
			return false;
		outputTableName = removeBackticks(outputTableName);
			
		logger.info("\"INSERT [INTO|OVERWRITE] TABLE " + outputTableName + "\" statement detected");
		// Yes, the user wrote this. Rewrite it!

		ASTNode tokDir = new ASTNode(new CommonToken(hiveToken("TOK_DIR"), "TOK_DIR"));
		ASTNode tokTmpFile = new ASTNode(new CommonToken(hiveToken("TOK_TMP_FILE"), "TOK_TMP_FILE"));
		tokDir.addChild(tokTmpFile);
		tokTmpFile.setParent(tokDir);
		
		// Replacing the table destination with a temporary-file directory makes the analyzer treat
		// the statement as a plain select, as in the second tree shown above.
		destinationToken.setChild(0, tokDir);
		tokDir.setParent(destinationToken);
		
		logger.info("Rewrited tree (into normal select) :");
		visitTree(tree);
		
		BaseSemanticAnalyzer sem = null;
		try 
		{
			sem = reflect.createSemanticAnalyzer(session.getConf(), tree); 
			if (sem == null)
				throw new RuntimeException("Failed to initialize semantic analyzer");
			// A failed analysis is reported as an error, but the code still goes on to read the
			// result schema.
			sem.analyze(tree, ctx);
		} 
		catch (Exception e)
		{
			// Yes, emit a message here. At least the user get the error.
			this.emitMessage(ValidationResult.ValidationMessage.Severity.ERROR, cleanupHiveError(e.getMessage()));
			// However, the "result schema" may be available
			logger.info("Analyze failed, but the schema \"may\" be available...", e);
		}
		assert(sem != null);

		List<FieldSchema> schema = sem.getResultSchema();
		
		if (
				schema == null // happen in case of failure
				||
				schema.size() == 0
				)
		{
			// This happen if the schema is empty
			logger.info("The schema is empty (how did you do that?)");
			return false;
		}
		
		logger.info("The select part of the 'insert overwrite' statement has the following schema:");
		
		// The definition records the destination table, its columns (null names and types become
		// empty strings) and the current command's line range.
		ValidationResult.InsertOverwriteDef def = new ValidationResult.InsertOverwriteDef();
		def.destinationTable = outputTableName;
		for (FieldSchema fs: schema)
		{
			ColumnSchema col = new ColumnSchema();
			col.name = fs.getName();
			col.type = fs.getType();
			col.comment = fs.getComment();
			// Never leave a null name or type in the schema
			if (col.name == null)
				col.name = "";
			if (col.type == null)
				col.type = "";
			logger.info(" > " + col.name + " " + col.type);
			def.schema.add(col);
		}
		HiveColumnsUnprefixer.unprefix(def.schema);
		
		this.computeCurrentLocation();
		def.lineFrom = this.currentLineFrom;
		def.lineTo = this.currentLineTo;
		insertOverwrites.put(outputTableName, def);
		
		return true;
	}
	
	/**
	 * Looks only at direct children, returns the first match in child order, or null if there is
	 * none.
	 */
	private Tree findFirstChildWithType(Tree tree, int type)
	{
		for (int i = 0; i < tree.getChildCount(); i++)
		{
			Tree current = tree.getChild(i);
			if (current.getType() == type)
				return current;
		}
		return null;
	}
	
	/**
	 * Recursive and in place: every table or partition location with exactly one child gets the
	 * literal '<warehouse>/fakelocation', e.g. LOCATION '/data/x' becomes the warehouse path
	 * followed by /fakelocation. Called only when the global metastore is not used.
	 */
	private ASTNode rewriteAllLocations(ASTNode tree)
	{
		// Every 'TABLE LOCATION' and 'PARTITION LOCATION' is redirected to a fake location in the warehouse.
		if (tree == null)
			return tree;
		if (	
				(tree.getToken().getType() == hiveToken("TOK_TABLELOCATION") || tree.getToken().getType() == hiveToken("TOK_PARTITIONLOCATION")) 
				&& tree.getChildCount() == 1
				)
		{
			Tree tok = new ASTNode(new CommonToken(hiveToken("StringLiteral"), "'" + hive.getWarehouse() + "/fakelocation'"));
			tree.setChild(0, tok);
			tok.setParent(tree);
			logger.info("Rewrite location statement");
		}
		for (int i = 0; i < tree.getChildCount(); i++)
		{
			rewriteAllLocations((ASTNode)tree.getChild(i));
		}
		return tree;
	}
	
	/**
	 * Order matters: the temporary database is dropped through a driver on the live session before
	 * the session is destroyed and the loader closed. Each field is nulled, so a second call does
	 * nothing for resources already released.
	 */
	public void close()
	{
		if (this.tempDB != null)
		{
			// After an HDFS or metastore abort the drop is skipped, and tempDB is still cleared.
			if (!abortedOnHDFSFlag)
			{
				try
				{
					// Drop the temp db if not closed because of a failure
					logger.info("Drop temporary Hive DB");
					org.apache.hadoop.hive.ql.Driver d = new org.apache.hadoop.hive.ql.Driver(session.getConf());
					d.run("DROP DATABASE " + this.tempDB + " CASCADE");
					tryCloseAndDestroyDriver(d);
				}
				catch (Exception e)
				{
					logger.error("Error when trying to drop the temp hive db", e);
				}
			}
			this.tempDB = null;
		}
		if (session != null)
		{
			session.destroy();
			session = null;
		}
		if (hive != null)
		{
			hive.close(abortedOnHDFSFlag);
			hive = null;
		}
	}
	
	/**
	 * Builds DDL text such as "CREATE TABLE hello_guys (`a` int,`b` string)" from the schema and
	 * parses it, returning only the TOK_TABCOLLIST child. Names are backticked while types are
	 * inserted as Hive printed them.
	 */
	private ASTNode convertSchemaToTokens(List<FieldSchema> schema) throws CommandNeedRetryException, ParseException
	{
		String fakeQuery = "CREATE TABLE hello_guys (";
		boolean first = true;
		for (FieldSchema fs: schema)
		{
			if (!first)
				fakeQuery += ",";
			fakeQuery += "`" + fs.getName() + "` " + fs.getType();
			first = false;
		}
		fakeQuery += ")";
		
		ParseDriver pd = new ParseDriver();
		ASTNode tree = pd.parse(fakeQuery);
		tree = reflect.reflectedParseUtilsFindRootNonNullToken(tree);
		reflect.reflectedParseUtilsHandleSetColRefs(tree, ctx);
		
		// These asserts are checked only when the JVM runs with assertions enabled.
		assert(tree.getType() == hiveToken("TOK_CREATETABLE"));
		assert(tree.getChildCount() == 3);
		assert(tree.getChild(2).getType() == hiveToken("TOK_TABCOLLIST"));
		
		return (ASTNode)tree.getChild(2);
	}
	
	/**
	 * @return the tree
	 */
	private Tree convertCTAStoCT(Tree tree) throws Exception 
	{
		// Replace every 'CREATE TABLE AS SELECT' operation the classic 'CREATE TABLE' operation
		// using Semantic Analyzer in the middle
		
		// Retrieve the select part
		int selectPartChildIdx = -1;
		// The loop does not break, so the last TOK_QUERY child is used; handleCTAS guarantees at
		// least one exists.
		for (int i = 0; i < tree.getChildCount(); i++)
		{
			if (tree.getChild(i).getType() == hiveToken("TOK_QUERY")) // DOES contains a select part!
				selectPartChildIdx = i;
		}
		ASTNode subq = (ASTNode)tree.getChild(selectPartChildIdx);
		
		// Use hive to infer the schema
		BaseSemanticAnalyzer sem = reflect.createSemanticAnalyzer(session.getConf(), subq);
		// Only the select is analyzed and validated, to get its result schema; any failure
		// propagates to processScript, which reports it as an error.
		sem.analyze(subq, ctx);
		sem.validate();

		List<FieldSchema> schema = sem.getResultSchema();
		
		ASTNode newSchemaNode = this.convertSchemaToTokens(schema);
		
		// Remove the GENERIC select part and replace it by including the computed schema
		tree.setChild(selectPartChildIdx, newSchemaNode);
		newSchemaNode.setParent(tree);
		return tree;
	}

	/**
	 * Dropping a database or altering its properties is refused with a warning in validateCommand.
	 */
	private boolean isDatabaseManipulation(Tree tree)
	{
		// In the daltetra sandboxed hive, manipulating databases is not good
		List<Integer> dmTokens = new ArrayList<Integer>();
		dmTokens.add(this.hiveToken("TOK_DROPDATABASE"));
		dmTokens.add(this.hiveToken("TOK_ALTERDATABASE_PROPERTIES"));
		
		if (dmTokens.contains(tree.getType()))
			return true;
		return false;
	}
	private boolean isDatabaseSelectionOrCreation(Tree tree)
	{
		List<Integer> dmTokens = new ArrayList<Integer>();
		dmTokens.add(this.hiveToken("TOK_CREATEDATABASE"));
		dmTokens.add(this.hiveToken("TOK_SWITCHDATABASE"));
		
		if (dmTokens.contains(tree.getType()))
			return true;
		return false;
	}
	/**
	 * Whitelist of root token types; any other statement gets the "doesn't support this statement"
	 * warning. The lists are rebuilt on every call.
	 */
	private boolean canBeValidated(Tree tree)
	{
		// In the daltetra sandboxed hive, manipulating databases is not good and may produce unexpected behavior
		if (isDatabaseManipulation(tree))
			return false;
		
		List<Integer> allowedTokens = new ArrayList<Integer>();
		allowedTokens.add(this.hiveToken("TOK_CREATEDATABASE"));
		allowedTokens.add(this.hiveToken("TOK_SWITCHDATABASE"));
		allowedTokens.add(this.hiveToken("TOK_CREATETABLE"));
		allowedTokens.add(this.hiveToken("TOK_CREATEFUNCTION"));
		allowedTokens.add(this.hiveToken("TOK_DROPFUNCTION"));
		allowedTokens.add(this.hiveToken("TOK_DROPTABLE"));
		allowedTokens.add(this.hiveToken("TOK_QUERY"));
		allowedTokens.add(this.hiveToken("TOK_SHOWTABLES"));
		allowedTokens.add(this.hiveToken("TOK_DESCTABLE"));
		allowedTokens.add(this.hiveToken("TOK_DESCDATABASE"));
		allowedTokens.add(this.hiveToken("TOK_DESCFUNCTION"));
		allowedTokens.add(this.hiveToken("TOK_ALTERTABLE_PROPERTIES"));
		allowedTokens.add(this.hiveToken("TOK_ALTERTABLE_ADDPARTS"));
		try
		{
			allowedTokens.add(this.hiveToken("TOK_ALTERTABLE"));
		}
		catch (Exception e)
		{
			// Token unknown to this Hive version
		}
		if (allowedTokens.contains(tree.getType()))
			return true;
		return false;
	}
	
	private void validateCommand(String cmd) throws Exception
	{
		// The Context is stored in a field so that hookOnInsertOverwrite, convertSchemaToTokens
		// and processScript's cleanup all use the same one.
		ctx = new Context(session.getConf());
		ParseDriver pd = new ParseDriver();
		ASTNode tree = reflect.parseDriverParse(pd, cmd, ctx);
		
		tree = reflect.reflectedParseUtilsFindRootNonNullToken(tree);
		reflect.reflectedParseUtilsHandleSetColRefs(tree, ctx);
		
		if (this.isDatabaseManipulation(tree))
		{
			logger.info("Ignored DB manipulation statement");
			this.emitMessage(ValidationResult.ValidationMessage.Severity.WARNING, new ErrorAndPosition("Hive recipes are executed in a semi-sandboxed environment. You probably don't want to manipulate databases here."));
			return;
		}
		if (this.isDatabaseSelectionOrCreation(tree))
		{
			// Nothing to do for now
		}
		if (!canBeValidated(tree))
		{
			logger.info("Cannot validate this statement:");
			visitTree(tree);
			this.emitMessage(ValidationResult.ValidationMessage.Severity.WARNING, new ErrorAndPosition("Although the syntax seems correct, the Hive script checker doesn't support this statement."));
			return;
		}
		
		logger.info("AST before transformation:");
		visitTree(tree);
		
		logger.info("Applying transformations (if any):");
		replacedCTAS = false;
		isExternal = false;
		hookOnSelect(tree); // just for the message
		// handleCTAS runs before the insert hook, so a CREATE TABLE AS SELECT is already a plain
		// CREATE TABLE when it is analyzed below.
		tree = (ASTNode)this.handleCTAS(tree);
		if (!this.query.useGlobalMetastore)
			tree = this.rewriteAllLocations(tree);
		if (this.replacedCTAS && this.isExternal)
			throw new Exception("CREATE-TABLE-AS-SELECT cannot create external table");

		logger.info("AST after transformation:");
		visitTree(tree);

		// When onlyCheckInsertOverwrites is set, an INSERT statement is recorded but never fully
		// analyzed; otherwise it is also analyzed as written.
		if (this.hookOnInsertOverwrite(tree))
		{
			if (query.onlyCheckInsertOverwrites)
				return;
			// else
			// hook has been installed, continue as a regular statement is sent
		}
		
		// Hive magic begins here
		BaseSemanticAnalyzer sem = reflect.createSemanticAnalyzer(hive.getConf(), tree);
		sem.analyze(tree, ctx);

		// See executeInternal in ql/Driver.java for details
		sem.validate();
		
		QueryPlan qp = reflect.createQueryPlan(cmd, sem, session);
		
		Queue<Task<? extends Serializable>> runnable = new LinkedList<Task<? extends Serializable>>();		
		DriverContext dctx = reflect.createDriverContext(runnable, ctx, sem);
		// Only root tasks are queued here. Each is executed only if its class is one of the two
		// DDLTask locations or FunctionTask; other tasks, such as the jobs that would read or
		// write data, are skipped.
		runnable.addAll(sem.getRootTasks());
		// Execute each task
		logger.info("Task list:");
		while (runnable.peek() != null) 
		{
			Task<? extends Serializable> tsk = runnable.remove();
			logger.info("-Task name: " + tsk.getName() + "[" + tsk.getClass().getSimpleName() + "]");
			String tskClassName = tsk.getClass().getCanonicalName();
			boolean isDDLTask = false;
			if ("org.apache.hadoop.hive.ql.exec.DDLTask".equals(tskClassName))
				isDDLTask = true;
			if ("org.apache.hadoop.hive.ql.ddl.DDLTask".equals(tskClassName))
				isDDLTask = true;
			if ("org.apache.hadoop.hive.ql.exec.FunctionTask".equals(tskClassName))
				isDDLTask = true;		
			if (isDDLTask) 
			{
				logger.info(" > execute");
				// A non-zero return code is turned into an exception built from the session's
				// stderr.
				int code = reflect.executeTask(sem, session, tsk, hive.getConf(), ctx, dctx, qp);
				if (code != 0)
				{
					throw this.getNiceExceptionFromErrorStream(session.getErrorStreamAsString());
				}
			}
			else
			{
				logger.info(" > ignore");
			}
			continue;
		}
		logger.info("No more task!");
	}
	
	private void processCommand(String cmd) throws Exception
	{
		logger.info("Processing command (before substitution) : " + cmd);
		// Variable substitution happens before the empty check, so a command made only of a
		// variable that expands to blank is ignored.
		cmd = reflect.createVariableSubstitution().substitute(session.getConf(), cmd);
		logger.info("Processing command (after substitution) : " + cmd);
		
		String cmd_trimmed = cmd.trim();
		String[] tokens = cmd_trimmed.split("\\s+");
		
		if (StringUtils.isWhitespace(cmd_trimmed) || cmd_trimmed.isEmpty())
		{
			// Just ignore the empty command
			logger.info("This command is empty => ignore it");
			return;
		}
		
		// Use the session to run commands
		// select / dfs / add / delete etc command are handled here
		String cmd1 = cmd_trimmed.substring(tokens[0].length()).trim();
		logger.info("First token is : " + tokens[0]);
		
		CommandProcessor p;
		try
		{
			// If the loaded Hive lacks the single-string factory method, the NoSuchMethodError
			// leads to the signature taking all tokens and the configuration.
			p = CommandProcessorFactory.get(tokens[0]);
		}
		catch (NoSuchMethodError e)
		{
			// Fall back to the other factory signature
			p = CommandProcessorFactory.get(tokens, session.getConf());
		}
		logger.info("Processor selected by Hive : " + p.getClass().getSimpleName());
		boolean isADriver = false;
		if (p instanceof org.apache.hadoop.hive.ql.Driver)
		{ 
			isADriver = true;
		}
		else
		{
			// getInterfaces lists only interfaces declared directly by the processor's class, so
			// IDriver is matched only there.
			for (Class<?> clazz: p.getClass().getInterfaces()) {
				if (clazz.getName().equals("org.apache.hadoop.hive.ql.IDriver")) {
					isADriver = true;
				}
			}
		}
		if (isADriver)
		{
			Method getResultsMethod = p.getClass().getMethod("getResults", List.class);
			Method closeMethod = p.getClass().getMethod("close");
			Method destroyMethod = p.getClass().getMethod("destroy");
			// An EXPLAIN runs through Hive's own driver on the full trimmed command, and its
			// output lines are written into result.plan.
			if (query.isExplainPlan && "explain".equalsIgnoreCase(tokens[0]))
			{
				// Hive driver knows how to run explain plan stuff
				logger.info("Execute the explain plan using the Hive's processor");
				ReflectedHiveCallCache.CommandProcessorResponseOrError resp = reflect.commandProcessorRun(p, cmd_trimmed);
				if (resp.error != null)
				{
					if (StringUtils.isBlank(resp.error.getMessage()))
					{
						// Message is blank, try to get stderr
						throw this.getNiceExceptionFromErrorStream(this.session.getErrorStreamAsString());
					}
					else
					{
						throw new RuntimeException(resp.error.getMessage());
					}
				}
				else
				{
					// Save plan
					getResultsMethod.invoke(p, result.plan);
				}
			}
			else
			{
				// Hive's driver is closed and destroyed through reflection, and the full
				// substituted command goes to validateCommand instead.
				closeMethod.invoke(p);
				destroyMethod.invoke(p);
				logger.info("Switch to our custom Driver");
				this.validateCommand(cmd);
			}
		}
		else
		{
			logger.info("Execute the command using the Hive's processor");
			ReflectedHiveCallCache.CommandProcessorResponseOrError resp = reflect.commandProcessorRun(p, cmd1);
			if (resp.error != null)
			{
				if (StringUtils.isBlank(resp.error.getMessage()))
				{
					// Message is blank, try to get stderr
					throw this.getNiceExceptionFromErrorStream(this.session.getErrorStreamAsString());
				}
				else
				{
					throw new RuntimeException(resp.error.getMessage());
				}
			}
		}
		logger.info("Command processed");
	}
	
	private void computeCurrentLocation() {
		if (this.script != null)
		{
			int startOffsetTrimmed = this.startOffset;
			int endOffsetTrimmed = this.endOffset;
			// Skip blank before *and* after the statement
			while (
					startOffsetTrimmed < this.script.length() 
					&& (
							StringUtils.isWhitespace(this.script.substring(startOffsetTrimmed, startOffsetTrimmed+1))
							)
					)
				startOffsetTrimmed++;
			while (
					endOffsetTrimmed > 0 
					&& (
							StringUtils.isWhitespace(this.script.substring(endOffsetTrimmed-1, endOffsetTrimmed))
							)
					)
				endOffsetTrimmed--;
			// Offsets are clamped to the last character, since the end offset can sit one past the
			// script's end.
			this.currentLineFrom = headBlankLines + convertOffsetToLine(this.script, Math.min(this.script.length() - 1, startOffsetTrimmed));
			this.currentLineTo = headBlankLines + convertOffsetToLine(this.script, Math.min(this.script.length() - 1, endOffsetTrimmed));
		}
		else
		{
			this.currentLineFrom = 0;
			this.currentLineTo = 100000;
		}
	}
	
	/**
	 * The message covers the whole current command unless Hive gave a position inside it.
	 */
	private void emitMessage(ValidationResult.ValidationMessage.Severity severity, ErrorAndPosition errStr)
	{
		logger.info("Emitted message (" + severity + ") : " + errStr);
		ValidationResult.ValidationMessage msg = new ValidationResult.ValidationMessage();
		msg.errorMessage = errStr.message;
		msg.severity = severity;
		
		this.computeCurrentLocation();
		
		// Default: at least, the error is with the current block
		msg.errorLineFrom = this.currentLineFrom;
		msg.errorLineTo = this.currentLineTo;
		
		if (errStr.hasPosition)
		{
			// Yes! The user knows the more precise location
			msg.errorLineFrom = this.currentLineFrom + errStr.line - 1;
			msg.column = errStr.column;
		}
		
		// A message equal to one already recorded is dropped, so repeated errors appear once.
		for (ValidationResult.ValidationMessage vm: this.result.messages)
			if (vm.equals(msg))
				return;
		
		this.result.messages.add(msg);
	}
	
	private HiveSession session;
	private String tempDB;
	/**
	 * Count of '\n' characters removed from the start of the stripped script, added back when
	 * lines are computed.
	 */
	private int headBlankLines;
	
	/**
	 * Once set, processScript stops before the next command and close skips dropping the temporary
	 * database and passes the flag to the loader.
	 */
	private boolean abortedOnHDFSFlag = false;
	static {
	    try {
		        // Creates the in-memory Derby database once, when the class loads; a SQLException
		        // is only logged, so the class still loads.
		        String jdbcUrl = "jdbc:derby:memory:hive_check_metastore;create=true";
		        Properties props = new Properties();
		        
		        Driver driver = DriverManager.getDriver(jdbcUrl);
		        assert(driver != null);
		        try {
			        logger.info("Driver version " + driver.getMajorVersion() + "." + driver.getMinorVersion());
		        } catch (Exception ex) {
			        logger.warn("Failed to get info from driver : " + ex.getMessage());
		        }	        
		        driver.connect(jdbcUrl, props);
            } catch (SQLException e) {
                logger.error("Cannot create the Derby in memory database", e);
            }
	    }
	
	private void abortOnHDFSFailure()
	{
		abortedOnHDFSFlag = true;
		logger.error("Hive validation aborted because we detected something wrong with the HDFS (safemode, connection problem)");
	}
	
	/**
	 * Comments are stripped before splitting, so all offsets refer to the stripped text minus its
	 * leading newlines.
	 */
	private void processScript(String script)
	{
		// Remove comments
		script = HiveUtils.stripComments(script);
		// Remove empty lines
		int headBlankLines = 0;
        // Only leading '\n' characters are counted; a leading '\r' or space stops the count.
        while (headBlankLines < script.length() && script.charAt(headBlankLines) == '\n')
        	headBlankLines++;
        script = script.substring(headBlankLines);
        this.headBlankLines = headBlankLines;
		
		logger.info("Process a Hive script : \n" + script);

        int endOffset = 0;
        this.script = script;
        
        for (String command: HiveUtils.splitCommandsRemoveEscaping(script))
        {
        	if (this.abortedOnHDFSFlag)
        	{
        		logger.info("Aborted script processing (HDFS error flag is on)");
        		break;
        	}
            // Each command is taken to be followed by one separator character: commands of length
            // 5 and 3 get the ranges 0..5 and 6..9. Blank commands are skipped but still advance
            // the offsets.
            this.startOffset = endOffset;
            endOffset += command.length() + 1;
            this.endOffset = endOffset  - 1;
            if (!command.trim().isEmpty())
            {
        		try
		        {
		            // Commands can go wrong, in this case the error will be captured and emitted.
		            processCommand(command);
		        } 
        		catch (ConnectException e)
        		{
	               	logger.error("Caught a ConnectException ", e);
        			// This exception is thrown if we cannot access the HDFS at all
	                emitMessage(ValidationResult.ValidationMessage.Severity.ERROR, new ErrorAndPosition("Problem with Hadoop (cannot connect to HDFS)"));
	                this.abortOnHDFSFailure();
        		}
        		catch (Exception e) 
		        {
		            // Any other failure becomes an error message for this command, and the loop
		            // continues with the next one.
		            ErrorAndPosition hiveError = cleanupHiveError(e.getMessage());
		            emitMessage(ValidationResult.ValidationMessage.Severity.ERROR, hiveError);
		            logger.error("Error in Hive script ", e);
		        }
        		
        		if (ctx != null)
        		{
	        		try
	        		{
	        			// Clear the context if the command has been validated
	        			ctx.clear();
	        		} 
        			catch (Exception e) 
        			{
        				// Make the exception silent
        			}
        			ctx = null;
        		}
            }
        }
        // Cleared so that messages emitted outside a script run use the whole range.
        this.script = null;
		logger.info("Script processed");
	}

	/**
	 * Holds a cleaned error text and, when Hive reported one, a 1-based line and a column within
	 * the command.
	 */
	private static class ErrorAndPosition
	{
		public ErrorAndPosition(String message) {
			super();
			this.message = message;
			this.hasPosition = false;
		}
		public ErrorAndPosition(String message, int line, int column) {
			super();
			this.message = message;
			this.hasPosition = true;
			this.line = line;
			this.column = column;
		}
		String message;
		boolean hasPosition;
		int line;
		int column;
	}
	private ErrorAndPosition cleanupHiveError(String hiveError)
	{
		// If hive throws an exception, it may be associated with a line number inside the command
		// Examples:
		//   FAILED: ParseException line 1:13 missing KW_TABLE at 'aa' near '<EOF>'
		//   line 5:109 missing ) at ';' near 'STRING'
		//   line 20:17 cannot recognize input near '1' ',' 'STRING' in decimal type
		//   FAILED: SemanticException [Error 10002]: Line 1:83 Invalid table alias or column reference 'dksjfkdsjf': . Available columns are: ...
		if (!StringUtils.isBlank(hiveError))
		{
			Matcher matcher = errorPrefixPattern.matcher(hiveError);
			if (matcher.find())
			{
				String errorInfo = matcher.group(1);
				hiveError = matcher.replaceFirst("");
				hiveError = StringUtils.capitalize(hiveError);
				Matcher posi = errorWithPositionPrefixPattern.matcher(errorInfo);
				if (posi.matches())
				{
					// a position with that
					int line = Integer.parseInt(posi.group(1));
					int column = Integer.parseInt(posi.group(2));
					return new ErrorAndPosition(hiveError, line, column);
				}
				else
					return new ErrorAndPosition(hiveError);
			}
			else
			{
				hiveError = StringUtils.capitalize(hiveError);
				return new ErrorAndPosition(hiveError);
			}
		}
		else
			return new ErrorAndPosition("Unknown Hive error");
	}
	
	/**
	 * An initialization failure sets the abort flag, so processScript stops before the
	 * initialization script's first command and the error below marks the result not ok, which
	 * skips the user script.
	 */
	public ValidationResult checkCompile()
	{
		logger.info("Initialization");
		try
		{
			hive = HiveLoaderImpl.initTunedHiveForChecking(fs, this.query.extraConf, this.query.useGlobalMetastore);
			// The thread's context class loader is switched to the loader's before the session is
			// created, and reflect is rebuilt on it.
			Thread.currentThread().setContextClassLoader(hive.getClassLoader());
			reflect = new ReflectedHiveCallCache(hive.getClassLoader());
			
			session = HiveSession.initSession(hive);
			
			createTempDB();
		} 
		catch (ConnectException e)
		{
           	logger.error("Caught a ConnectException in initailization: ", e);
			this.abortOnHDFSFailure();
			emitMessage(ValidationResult.ValidationMessage.Severity.ERROR, new ErrorAndPosition("Problem with Hadoop (cannot connect to HDFS)"));
		}
		catch (Exception e)
		{
           	logger.error("Unexpected error in initialization", e);
			this.abortOnHDFSFailure();
			emitMessage(ValidationResult.ValidationMessage.Severity.ERROR, new ErrorAndPosition("An error occurred during the initialization of the Hive validator"));
		}
		
		logger.info("Process initialization script...");
		processScript(this.query.initQuery);
		
		result.ok = true;
		for (ValidationResult.ValidationMessage msg: result.messages)
		{
			if (msg.severity == ValidationResult.ValidationMessage.Severity.ERROR)
			{
				result.ok = false;
				msg.errorLineFrom = 0;
				msg.errorLineTo = 100000;
				msg.errorMessage = "Internal error in the Daltetra's initialization script : " + msg.errorMessage;
			}
		}
		if (result.ok) {

			// Process the user script
			logger.info("Process user script...");
			processScript(this.query.userQuery);
		
			for (ValidationResult.ValidationMessage msg: result.messages)
			{
				if (msg.severity == ValidationResult.ValidationMessage.Severity.ERROR)
					result.ok = false;
			}
		}
		
		logger.info("End of Hive recipe validation");
		logger.info("Summary : ");
		logger.info(" > " + insertOverwrites.size() + " iodef(s)");
		logger.info(" > " + result.messages.size() + " messages(s)");
		
		// Insert definitions are copied in HashMap iteration order, so their order in the result
		// is not that of the script.
		for (Map.Entry<String, ValidationResult.InsertOverwriteDef> io: insertOverwrites.entrySet())
			result.insertOverwrites.add(io.getValue());
		
		return result;
	}
	
	/**
	 * Shared across instances; the synchronized generator gives tmpdb_HS1000, tmpdb_HS1001 and so
	 * on, unique within one JVM run.
	 */
	private static int sessionCounter = 1000;
	private synchronized static String generateID()
	{
		return "HS" + (sessionCounter++);
	}
	/**
	 * The database is created and then selected with USE on the session, so later unqualified
	 * tables of the scripts land in it.
	 */
	private void createTempDB() throws CommandNeedRetryException 
	{
		this.tempDB = "tmpdb_" + generateID();
		org.apache.hadoop.hive.ql.Driver d = session.newDriver();
		d.run("CREATE DATABASE " + this.tempDB);
		tryCloseAndDestroyDriver(d);
		d = session.newDriver();
		d.run("USE " + this.tempDB);
		tryCloseAndDestroyDriver(d);
	}

	/**
	 * close may be missing from the loaded Hive's Driver; that error is logged and destroy is
	 * still called.
	 */
	private void tryCloseAndDestroyDriver(org.apache.hadoop.hive.ql.Driver d) {
		try {
			d.close();
		} catch(NoSuchMethodError err) {
			logger.warn("Driver does nopt support close " + err.getMessage());
		}
		d.destroy();
    }
	
	/**
	 * LineNumberReader counts the line terminators it skips, so the result is 0-based: in "ab\ncd"
	 * offset 4 gives 1. An IOException returns -1.
	 */
	private static int convertOffsetToLine(String s, int offset)
	{
		LineNumberReader lnr = new LineNumberReader(new StringReader(s));
		try {
			lnr.skip(offset);
		} 
		catch (IOException e) 
		{
			return -1;
		}
		return lnr.getLineNumber();
	}

}
