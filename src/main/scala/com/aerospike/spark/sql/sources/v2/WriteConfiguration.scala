/*
 * Resolves write settings from the options against the row schema when constructed, so a bad key
 * column fails before any row is written.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.sql.AerospikeConfig
import org.apache.spark.sql.types.StructType

class WriteConfiguration(client: AerospikeClient, config: AerospikeConfig, schema: StructType) {
  val namespace = config.properties.getOrElse("namespace", "test")
  /**
   * A missing set stays null and is passed on as the key's set name.
   */
  val set = config.properties.getOrElse("set", null)
  /**
   * keyColumn is required: if the option is absent, the lookup throws NoSuchElementException, and
   * a name not in the schema makes fieldIndex throw IllegalArgumentException.
   */
  val keyColumnIndex = schema.fieldIndex(config.properties("keyColumn"))
  val writeBatchSize = config.properties.getOrElse("writeBatchSize", "10000").toInt
  val writePolicy = new WritePolicy()
}
