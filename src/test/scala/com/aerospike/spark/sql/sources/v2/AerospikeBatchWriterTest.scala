/*
 * Checks that the batch writer stores each row under its key column with the remaining columns as
 * bins, once with a batch size of one and once with a transaction rate, and that an unknown key
 * column is rejected when the writer is constructed.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.Key
import com.aerospike.spark.sql.{AerospikeConfig, AerospikeConnection}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType
import org.apache.spark.unsafe.types.UTF8String
import org.junit.Assert.assertEquals
import org.junit.Test

class AerospikeBatchWriterTest {
  val schema = StructType.fromDDL("id INT, name STRING")

  @Test def writesEachRowAsARecord(): Unit = {
    for (option <- Seq("writeBatchSize" -> "1", "transactionRate" -> "1000")) {
      // The host is set to the option name, so each iteration gets its own cached client and the
      // two runs' records stay separate.
      val config = AerospikeConfig(Map(option, "host" -> option._1, "keyColumn" -> "id"))
      val writer = new AerospikeBatchWriter(config, schema)
      Seq(1, 2).foreach(id => writer.write(InternalRow(id, UTF8String.fromString(s"n$id"))))
      writer.commit()
      // Each record holds only name because id is the key, not a bin.
      assertEquals(Map(Key("test", null, 1) -> Map("name" -> "n1"), Key("test", null, 2) -> Map("name" -> "n2")),
        AerospikeConnection.getClient(config).records)
    }
  }

  /**
   * age is not in the schema, so construction is expected to throw.
   */
  @Test(expected = classOf[IllegalArgumentException])
  def refusesAKeyColumnNotInTheSchema(): Unit = new AerospikeBatchWriter(AerospikeConfig(Map("keyColumn" -> "age")), schema)
}
