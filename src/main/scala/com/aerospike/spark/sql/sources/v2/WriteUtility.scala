/*
 * Turns a Spark internal row into an Aerospike key and bins, then writes it asynchronously:
 * constructKey takes the key column, makeBins takes every other column by name, and syncWriteRow
 * runs the put on the given executor.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.{AerospikeClient, Bin, Key}
import com.aerospike.client.policy.WritePolicy
import java.util.concurrent.{CompletableFuture, Executor}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType
import org.apache.spark.unsafe.types.UTF8String

object WriteUtility {
  /**
   * String columns come back as UTF8String and are converted to String, so keys and bin values
   * equal plain strings; other types pass through unchanged.
   */
  def value(row: InternalRow, index: Int, schema: StructType) = row.get(index, schema(index).dataType) match {
    case string: UTF8String => string.toString
    case other => other
  }

  def constructKey(writeConfiguration: WriteConfiguration, row: InternalRow, schema: StructType) =
    Key(writeConfiguration.namespace, writeConfiguration.set, value(row, writeConfiguration.keyColumnIndex, schema))

  def makeBins(writeConfiguration: WriteConfiguration, row: InternalRow, schema: StructType) =
    // For schema id INT, name STRING keyed on id, this yields the single bin name.
    schema.indices.filter(_ != writeConfiguration.keyColumnIndex).map(index => new Bin(schema(index).name, value(row, index, schema)))

  /**
   * The row is ignored, so every row shares the configuration's one policy object.
   */
  def updatePolicy(writeConfiguration: WriteConfiguration, row: InternalRow) = writeConfiguration.writePolicy

  def syncWriteRow(client: AerospikeClient, key: Key, bins: Seq[Bin], policy: WritePolicy, scheduler: Executor) =
    // Exceptions from put surface only through the returned future.
    CompletableFuture.runAsync(() => client.put(policy, key, bins: _*), scheduler)
}
