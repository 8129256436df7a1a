package com.daltetra.dip.spark.ml

import java.nio.ByteBuffer

import com.esotericsoftware.kryo.{Kryo, KryoSerializable}
import com.esotericsoftware.kryo.io.{Input, Output}
import com.tdunning.math.stats.AVLTreeDigest
import org.apache.spark.rdd.RDD

import scala.collection.immutable.IndexedSeq
import scala.collection.mutable.ArrayBuffer

/**
  * Wrapper around [[com.tdunning.math.stats.TDigest]]
  * that makes the underlying t-digest serializable by Spark and Kryo
  */
class TDigest(@transient private var td: com.tdunning.math.stats.TDigest) extends Serializable with KryoSerializable {

  /**
    * Returns an estimate of the cutoff such that a specified fraction of the data
    * added to this TDigest would be less than or equal to the cutoff.
    */
  def quantile(d: Double): Double = td.quantile(d)

  /**
    * Returns an estimate of the fraction of the data that would be less
    * than the specified value.
    */
  def cdf(d: Double): Double = td.cdf(d)

  /**
    * Returns a sorted list of all centroids in the digest, as doubles
    */
  lazy val centroids: IndexedSeq[Double] = {
    val u = td.centroids().iterator()
    var buffer = new ArrayBuffer[Double]()
    while (u.hasNext) {
      buffer.append(u.next().mean())
    }
    // The centroid iterator's order is not relied on; means are sorted explicitly.
    buffer.toIndexedSeq.sorted
  }

  /**
    * Returns an estimate of the median value of the distribution.
    */
  lazy val median: Double = quantile(0.5)

  @throws[java.io.IOException]
  private def writeObject(stream: java.io.ObjectOutputStream): Unit = {
    // The digest field is transient, so Java serialization skips it; it is written as a byte array
    // in the library's own format instead.
    val buf = ByteBuffer.allocate(td.byteSize())
    td.asBytes(buf)
    stream.writeObject(buf.array())
  }

  @throws[java.io.IOException]
  private def readObject(stream: java.io.ObjectInputStream): Unit = {
    val bytes = stream.readObject().asInstanceOf[Array[Byte]]
    val buf = ByteBuffer.allocate(bytes.length)
    buf.clear()
    buf.put(bytes)
    // Resets the position to 0 after the put, so fromBytes reads from the start of the copied
    // bytes.
    buf.flip()
    td = AVLTreeDigest.fromBytes(buf)
  }

  /**
    * Serialize the underlying t-digest using Kryo serialization
    */
  override def write(kryo: Kryo, output: Output): Unit = {
    // Writing the class with the object lets read restore whichever TDigest subclass was written,
    // not only AVLTreeDigest.
    kryo.writeClassAndObject(output, td)
  }

  /**
    * Unserialize the underlying t-digest using Kryo serialization
    */
  override def read(kryo: Kryo, input: Input): Unit = {
    td = kryo.readClassAndObject(input).asInstanceOf[com.tdunning.math.stats.TDigest]
  }
}

object TDigest extends Serializable {
  import scala.language.{implicitConversions}
  import collection.JavaConversions._

  /**
    * Builds a serializable t-digest from an existing t-digest
    */
  implicit class TDigestOps(td: com.tdunning.math.stats.TDigest) {
    /**
      * Merges another t-digest with this one. This changes the current t-digest.
      */
    def merge(other: com.tdunning.math.stats.TDigest): com.tdunning.math.stats.TDigest = {
      // This mutates the receiver, so in a reduce the left digest absorbs the right one and is
      // returned as the result.
      td.add(other)
      td
    }

    /**
      * Returns a serializable t-digest
      */
    def asSerializable: TDigest = new TDigest(td)
  }

  /**
    * Builds a t-digest from an existing collection of doubles
    */
  def apply(data: Iterable[Double], compression: Double): TDigest = {
    val td = new AVLTreeDigest(compression)
    data.foreach(td.add(_))
    td.asSerializable
  }

  /**
    * Builds a t-digest from an existing RDD of doubles
    */
  def apply(rdd: RDD[Double], compression: Double): TDigest = {
    val merged = rdd.mapPartitions(it => {
      val td = new AVLTreeDigest(compression)
      // Empty partitions emit no digest, so only digests that saw data are merged; if every
      // partition is empty, reducing the empty array throws.
      if (it.hasNext) {
        it.foreach(td.add(_))
        Iterator(td.asSerializable)
      } else // empty partition
        Iterator()
    }).collect().map(_.td).reduce(_ merge _)
    merged.asSerializable
  }

  /**
    * Given an RDD of double vectors, computes one t-digest for each column.
    *
    * All vectors must have the same number of elements.
    */
  def byColumn(rdd: RDD[IndexedSeq[Double]], compression: Double): Array[TDigest] = {
    // The column count comes from the first row, so an empty RDD makes first() throw.
    val n = rdd.first().size
    rdd.mapPartitions(it => {
      if (it.hasNext) {
        val td = Array.fill(n)(new AVLTreeDigest(compression))
        it.foreach(l => {
          for (i <- 0 until n)
            td(i).add(l(i))
        })
        Iterator(td.map(_.asSerializable))
      }
      else // empty partition
        Iterator()
    }).reduce((u, v) => {
      // Columns are merged pairwise; zip stops at the shorter array if widths differ.
      u.zip(v).map{ case (i, j) => new TDigest(i.td merge j.td) }
    }).map(_.td.asSerializable)
  }

  /**
    * Given a sequence of double vectors, computes one t-digest for each column.
    *
    * All vectors must have the same number of elements.
    */
  def byColumn(data: IndexedSeq[IndexedSeq[Double]], compression: Double): Array[TDigest] = {
    val n = data.head.size
    val tdigests = Array.fill(n)(new AVLTreeDigest(compression))
    data.foreach(row => {
      for (i <- row.indices)
        tdigests(i).add(row(i))
    })
    tdigests.map(_.asSerializable)
  }

  /**
    * Given an RDD of elements, computes one t-digest for each column and value of the key.
    *
    * @param data the RDD of elements
    * @param vectorizer a mapping from an element to a vector of doubles. All vectors must have the same number of elements.
    * @param key a mapping from an element to a grouping key
    * @param compression the t-digest compression parameter
    * @tparam T the type of elements in the RDD
    * @tparam U the type of the grouping key
    * @return a map from key value to a sequence containing one t-digest per column
    */
  def byColumnAndKey[T, U](data: RDD[T], vectorizer: T => IndexedSeq[Double], key: T => U, compression: Double): Map[U, IndexedSeq[TDigest]] = {
    val nColumns = vectorizer(data.first()).length
    data.mapPartitions(it => {
      val tdMap = new scala.collection.mutable.HashMap[U, IndexedSeq[com.tdunning.math.stats.TDigest]]()
      it.foreach(t => {
        val v = vectorizer(t)
        val k = key(t)
        if (! tdMap.contains(k))
          tdMap.put(k, IndexedSeq.fill(nColumns)(new AVLTreeDigest(compression)))
        val td = tdMap(k)
        for (i <- v.indices) {
          td(i).add(v(i))
        }
      })
      // Every partition emits one map, possibly empty, so reduce always has input per partition.
      Iterator(tdMap.mapValues(_.map(_.asSerializable)).toMap)
    })
      .reduce((m1, m2) => {
        (m1.keySet ++ m2.keySet).map {
          i => i -> {
            if (m1.contains(i))
              if (m2.contains(i))
                (m1(i), m2(i)).zipped.map { (td1, td2) => new TDigest(td1.td merge td2.td) }
              else
                m1(i)
            else
              m2(i)
          }
        }.toMap
      })
  }
}
