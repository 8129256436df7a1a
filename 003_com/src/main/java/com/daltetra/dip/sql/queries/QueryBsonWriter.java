/*
 * Implements QueryWriter against a MongoDB database. toSQL resets a BasicDBObject and passes the
 * expression to write, which picks an overload by runtime class. The result is that object's
 * string form.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.w3c.dom.Document;

public class QueryBsonWriter implements QueryWriter {
	
	/**
	 * Per-call output that toSQL resets, so concurrent calls on one instance would share it.
	 */
	private DBObject output;
	private MongoDatabase db;
	private MongoCollection<Document> coll;
	
	public QueryBsonWriter(MongoDatabase db) {
		this.db = db;
	}

	@Override
	public String toSQL(QueryAst.Expr expr) {
		// A fresh object on each call keeps an earlier result from leaking into the next one.
		output = new BasicDBObject();
		write(expr);
		return output.toString();
	}
	
	private void write(QueryAst.Expr expr) {
		// Branch order follows the class tests, so an InlineEquiJoinExpr takes the InlineExpr
		// branch because it is a subclass.
		if (expr instanceof QueryAst.Column) {
			write((QueryAst.Column)expr);
		}
		else if (expr instanceof QueryAst.ConstExpr) {
			write((QueryAst.ConstExpr)expr);
		}
		else if (expr instanceof QueryAst.InlineExpr) {
			throw new NotImplementedException();
		}
		else if (expr instanceof QueryAst.OperatorExpr) {
			write((QueryAst.OperatorExpr)expr);
		}
		else if (expr instanceof QueryAst.SelectQuery) {
			throw new NotImplementedException();
		}
		else {
			throw new NotImplementedException();
		}
	}

	private void write(QueryAst.Column col) {
		throw new NotImplementedException();
	}

	private void write(QueryAst.ConstExpr expr) {
		throw new NotImplementedException();
	}
	
	private void write(QueryAst.OperatorExpr expr) {
		throw new NotImplementedException();
	}


	@SuppressWarnings("unused")
	final DateTimeFormatter isoFormatter = DKUtils.getISODateFormatter().withZoneUTC();
	@SuppressWarnings("unused")
	final DateTimeFormatter sqlFormatter = DKUtils.getDateFormatter("yyyy-MM-dd HH:mm:ss").withZoneUTC();
}
