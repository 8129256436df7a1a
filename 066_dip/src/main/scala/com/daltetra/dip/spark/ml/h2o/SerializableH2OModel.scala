package com.daltetra.dip.spark.ml.h2o

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import hex.Model
import water.{AutoBuffer, Keyed}

import scala.reflect.ClassTag

/**
 * The model field is transient. Java serialization instead writes it as H2O AutoBuffer bytes
 * through writeObject and readObject.
 */
class SerializableH2OModel[ModelType <: Model[_, _, _]: ClassTag](@transient private var model: ModelType) extends Serializable {

  def getModel = model

  private[h2o] def asBytes: Array[Byte] = {
    val os = new ByteArrayOutputStream()
    val buf = new AutoBuffer(os, true)
    val written = model.writeAll(buf)
    // close is looked up by reflection. If no public no-argument close exists, this throws and no
    // bytes are returned.
    H2OSupport.getMethod[AutoBuffer]("close")
        .map(_.invoke(written))
        .getOrElse{
      throw new IllegalArgumentException("Using an unsupported version of Sparkling Water")
    }
    os.toByteArray
  }

  private[h2o] def withBytes(bytes: Array[Byte]): Unit = {
    // Ensure that H2O is running
    H2OSupport.getH2OContext
    // Create a binary stream
    val is = new ByteArrayInputStream(bytes)
    // Load model via a stream
    val buf = new AutoBuffer(is)
    // Throws ClassCastException if the stored model is not a ModelType.
    model = Keyed.readAll(buf).asInstanceOf[ModelType]
  }

  @throws(classOf[java.io.IOException])
  private def writeObject(stream: ObjectOutputStream): Unit = {
    // Serializes model
    stream.writeObject(asBytes)
  }

  @throws(classOf[java.io.IOException])
  private def readObject(stream: ObjectInputStream): Unit = {
    // Ensure that H2O is running
    H2OSupport.getH2OContext
    // Read bytes representing serialized model
    val bytes = stream.readObject().asInstanceOf[Array[Byte]]
    // Unwrap the model
    withBytes(bytes)
  }
}
