/*
 * Reads the clo.task3_data Cassandra table, computes the minimum, maximum and average price for
 * each year of its date column, creates clo.task4 from that result's schema and appends the rows,
 * then prints the elapsed time.
 */
package ch.garbevex.clo
import java.time.LocalTime
import java.time.temporal.ChronoUnit

import org.apache.spark.sql.SparkSession
import com.datastax.spark.connector._
import org.apache.spark.sql.cassandra._
import org.apache.spark.sql.functions._

object Task4App {
  def main(args: Array[String]): Unit = {
    // args(0) is the Spark master and args(1) the Cassandra host.
    val spark = SparkSession.builder()
      .master(args(0))
      .appName("Task 4")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()
    // The timer starts after the session exists, so the printed time excludes Spark startup.
    val startTime = LocalTime.now()

    val df = spark.sqlContext
      .read
      .format("org.apache.spark.sql.cassandra")
      .option("table", "task3_data")
      .option("keyspace", "clo")
      .load()

    val aggregated = df
      .groupBy(year(df.col("date")))
      .agg(min("price"), max("price"), avg("price"))

    aggregated.createCassandraTable("clo", "task4")
    aggregated.write.cassandraFormat("task4", "clo").mode("append").save()

    println("Time (ms): " + startTime.until(LocalTime.now(), ChronoUnit.MILLIS))
    spark.stop()
  }
}
