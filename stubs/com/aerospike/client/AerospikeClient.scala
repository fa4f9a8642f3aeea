// Stand-in for the Aerospike client and its server, keeping records in memory.
package com.aerospike.client

import com.aerospike.client.policy.WritePolicy
import scala.collection.concurrent.TrieMap

case class Key(namespace: String, setName: String, userKey: Any)

class Bin(val name: String, val value: Any)

class AerospikeClient(hostname: String, port: Int) {
  val records = TrieMap[Key, Map[String, Any]]()

  def put(policy: WritePolicy, key: Key, bins: Bin*): Unit = records.synchronized {
    records(key) = records.getOrElse(key, Map()) ++ bins.map(bin => bin.name -> bin.value)
  }
}

package policy {
  class WritePolicy
}
