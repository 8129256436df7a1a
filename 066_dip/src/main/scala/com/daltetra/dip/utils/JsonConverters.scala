/*
 * Converts values to and from JSON text with json4s and Jackson. The toJson paths decompose any
 * value into a JSON AST and pretty-print it. The NoNan variants add a Double serializer that
 * writes NaN and both infinities as 0.0, and the file writers pass that text through printToFile.
 * The parsing helpers go the other way, turning a JSON string or UTF-8 file into a map, object or
 * array.
 */
package com.daltetra.dip.utils

import java.io.File
import org.json4s._
import org.json4s.jackson.Serialization

object JsonConverters {
	class SpecialDoubleSerializer extends Serializer[Double] {
		def deserialize(implicit format: Formats) : PartialFunction[(TypeInfo, org.json4s.JsonAST.JValue),Double] = {
			case (ti @ TypeInfo(cls, parameterizedType), json) => 
				// Reads a Double from JString "NaN", "Infinity" or "-Infinity", or from a JDouble;
				// any other JSON value raises MappingException instead of a partial match failure.
				if (deser.isDefinedAt(json)) deser.apply(json)
				else throw new MappingException("Can't convert " + json)
		}
		
		val deser : PartialFunction[org.json4s.JsonAST.JValue,Double] = { 
			case JString("NaN") => Double.NaN
			case JString("-Infinity") => Double.NegativeInfinity
			case JString("Infinity") => Double.PositiveInfinity
			case JDouble(x) => x
		}
		
		def serialize(implicit format: Formats): PartialFunction[Any,org.json4s.JsonAST.JValue] =  ser 
		    
		val ser : PartialFunction[Any,org.json4s.JsonAST.JValue] = {
			// NaN and both infinities are all written as 0.0, so Double.NaN serializes as 0.0 and
			// is read back as 0.0, not NaN.
			case x: Double if x.isNaN => JDouble(0.0)
			case Double.NegativeInfinity => JDouble(0.0)
			case Double.PositiveInfinity => JDouble(0.0)
			case x: Double => JDouble(x)
		}
	}
	
	def toJsonNoNan(x: Any): String = {
		implicit val formats = Serialization.formats(NoTypeHints) + new SpecialDoubleSerializer()
		org.json4s.jackson.JsonMethods.pretty(Extraction.decompose(x))
	}
	
	def toJson(x: Any): String = {
		implicit val formats = Serialization.formats(NoTypeHints)
		org.json4s.jackson.JsonMethods.pretty(Extraction.decompose(x))
	}
	
	def toFile(x: Any, f: File) = com.daltetra.dip.spark.printToFile(f) { w =>
	   w.write(toJson(x))
	}
	def toFileNoNan(x: Any, f: File) = com.daltetra.dip.spark.printToFile(f) { w =>
	   w.write(toJsonNoNan(x))
	}
	
	def toMap(s: String): Map[String,Any] = {
	    implicit val formats = org.json4s.DefaultFormats

	    new org.json4s.jackson.Json(org.json4s.DefaultFormats).parse(s).extract[Map[String,Any]]
	}
	
	def toMap(file: File): Map[String,Any] = {
		val src = scala.io.Source.fromFile(file, "UTF-8")
		try toMap(src.mkString) finally src.close()
	}
	
	def toJObject(s: String): JObject = {
	    implicit val formats = org.json4s.DefaultFormats
	    
	    new org.json4s.jackson.Json(org.json4s.DefaultFormats).parse(s).asInstanceOf[JObject]
	}
	
	def toJArray(s: String): JArray = {
	    implicit val formats = org.json4s.DefaultFormats
	    
	    new org.json4s.jackson.Json(org.json4s.DefaultFormats).parse(s).asInstanceOf[JArray]
	}
}
