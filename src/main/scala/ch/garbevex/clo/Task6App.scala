/*
 * Reads the clo.task3_data Cassandra table through Spark, keeps the ten 2008 postcode prefixes
 * with the widest price range, writes them to a new clo.task6 table and prints elapsed
 * milliseconds.
 */
package ch.garbevex.clo

import java.time.LocalTime
import java.time.temporal.ChronoUnit

import com.datastax.spark.connector._
import org.apache.spark.sql.cassandra._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.SparkSession

object Task6App {
  case class Result(year: Int, min: Long, max: Long, avg: Long)

  def main(args: Array[String]){
    // args(0) is the Spark master, args(1) the Cassandra host.
    val spark = SparkSession.builder().
      master(args(0)).
      appName("Task 6").
      config("spark.cassandra.connection.host", args(1)).
      getOrCreate()

    val startTime = LocalTime.now()

    val df = spark
      .sqlContext
      .read
      .format("org.apache.spark.sql.cassandra")
      .option("table", "task3_data")
      .option("keyspace", "clo")
      .load()

    val aggregated = df
      .groupBy(split(df.col("postcode"), " ").getItem(0).as("postcodePrefix"), year(df.col("date")).as("year"))
      .agg((max("price") - min("price")) as "difference")
      .where("year = 2008")
      .orderBy(desc("difference"))
      .limit(10)

    // The table is created from the aggregate's schema before rows are appended.
    aggregated.createCassandraTable("clo", "task6");
    aggregated.write.cassandraFormat("task6", "clo").mode("append").save()

    println("Time (ms): " + startTime.until(LocalTime.now(), ChronoUnit.MILLIS))

    spark.stop()
  }
}
