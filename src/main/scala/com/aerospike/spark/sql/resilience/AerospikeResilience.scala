/*
 * Builds optional write throttling and a single-thread scheduled executor from the options;
 * callers must call shutDownScheduler when finished, or the executor's thread stays alive.
 */
package com.aerospike.spark.sql.resilience

import com.aerospike.spark.sql.AerospikeConfig
import com.google.common.util.concurrent.RateLimiter
import java.util.concurrent.Executors

class AerospikeResilience(config: AerospikeConfig) {
  /**
   * The limiter exists only when transactionRate is set; for example, "1000" allows 1000 permits
   * per second.
   */
  val rateLimiter = config.properties.get("transactionRate").map(rate => RateLimiter.create(rate.toDouble))
  val scheduler = Executors.newSingleThreadScheduledExecutor()

  def shutDownScheduler(): Unit = scheduler.shutdown()
}
