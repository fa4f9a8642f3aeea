package com.aerospike.spark.sql

import com.aerospike.client.AerospikeClient
import scala.collection.concurrent.TrieMap

/**
 * Caches one client per host and port, so every lookup with the same address reuses the same
 * client and the records it holds.
 */
object AerospikeConnection {
  val clients = TrieMap[(String, Int), AerospikeClient]()

  def getClient(config: AerospikeConfig) = {
    val host = config.properties.getOrElse("host", "localhost")
    // Missing host and port fall back to localhost:3000; a non-numeric port makes toInt throw
    // NumberFormatException.
    val port = config.properties.getOrElse("port", "3000").toInt
    clients.getOrElseUpdate((host, port), new AerospikeClient(host, port))
  }
}
