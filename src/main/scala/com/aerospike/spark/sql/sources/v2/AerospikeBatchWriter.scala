/*
 * Writes one Spark partition's rows to Aerospike, keeping the futures of in-flight writes in a
 * buffer and waiting on all of them whenever the buffer reaches the configured batch size.
 * WriteUtility turns each row into a key, bins and a policy before it is sent, and an optional
 * rate limiter paces sends. commit waits on every remaining future, then shuts down the resilience
 * scheduler; abort and close only shut it down.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.sql.resilience.AerospikeResilience

import java.util.concurrent.CompletableFuture
import com.aerospike.spark.sql.sources.v2.WriteUtility.constructKey
import com.aerospike.spark.sql.sources.v2.WriteUtility.makeBins
import com.aerospike.spark.sql.sources.v2.WriteUtility.syncWriteRow
import com.aerospike.spark.sql.sources.v2.WriteUtility.updatePolicy
import com.aerospike.spark.sql.{AerospikeConfig, AerospikeConnection}
import com.google.common.util.concurrent.RateLimiter
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType
import scala.collection.mutable.ArrayBuffer

class AerospikeBatchWriter(config: AerospikeConfig, schema: StructType) extends DataWriter[InternalRow] with Logging {
  val client = AerospikeConnection.getClient(config)
  val writeConfiguration = new WriteConfiguration(client, config, schema)
  val WriteBatchSize = writeConfiguration.writeBatchSize

  val partitionId = s"partitionid:${TaskContext.getPartitionId}"
  val aerospikeResilience = new AerospikeResilience(config)
  val maybeLimiter: Option[RateLimiter] = aerospikeResilience.rateLimiter

  val taskBuffer = ArrayBuffer[CompletableFuture[_]]()
  /**
   * Converts nanoseconds to fractional milliseconds, e.g. 2,500,000 ns gives 2.5.
   */
  val timeInMillis = (timeInNanos: Long) => (timeInNanos / 1E06).toFloat
  // Waits for all buffered writes once the buffer holds at least `size` tasks, then empties it
  val resolvePendingTaskAndClearBuffer = (size: Int) => if (taskBuffer.size >= size) {
    CompletableFuture.allOf(taskBuffer.toArray: _*).join()
    taskBuffer.clear()
  }

  override def abort(): Unit = close()

  override def write(row: InternalRow): Unit = {
    val key = constructKey(writeConfiguration, row, schema)
    val bins = makeBins(writeConfiguration, row, schema)
    val policy = updatePolicy(writeConfiguration, row)

    if (maybeLimiter.isDefined) {
      // Flushing before appending caps the buffer at the batch size: with a size of 3, the fourth
      // row waits for the first three, then starts a new buffer of one.
      resolvePendingTaskAndClearBuffer(writeConfiguration.writeBatchSize)
      maybeLimiter.get.acquire()
      taskBuffer.append(syncWriteRow(client,key, bins, policy, aerospikeResilience.scheduler).toCompletableFuture)
    } else {
      resolvePendingTaskAndClearBuffer(writeConfiguration.writeBatchSize)
      taskBuffer.append(syncWriteRow(client,key, bins, policy, aerospikeResilience.scheduler).toCompletableFuture)
    }

  }

  override def commit(): WriterCommitMessage = {
    logInfo(s"$partitionId, committing to the spark, will wait until all the jobs in pool are completed")
    // A size of 0 always passes the check, so every leftover future is joined; a failed write
    // rethrows here as a CompletionException.
    resolvePendingTaskAndClearBuffer(0)
    aerospikeResilience.shutDownScheduler()
    logInfo(s"$partitionId, all write jobs completed, sending commit message")
    new WriterCommitMessage() {}
  }

  /**
   * Buffered futures are not awaited here.
   */
  override def close(): Unit = aerospikeResilience.shutDownScheduler()
}
