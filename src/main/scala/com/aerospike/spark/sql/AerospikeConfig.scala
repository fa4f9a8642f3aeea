/*
 * Wraps the connector's string options, which each consumer reads with its own defaults.
 */
package com.aerospike.spark.sql

case class AerospikeConfig(properties: Map[String, String])
