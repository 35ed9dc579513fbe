/*
 * Counts the rows of a Cassandra table through Spark, prints the count, saves it as one row in a
 * new Cassandra table and prints the elapsed milliseconds.
 */
package ch.garbevex.clo

import java.time.LocalTime
import java.time.temporal.ChronoUnit

import com.datastax.spark.connector._
import org.apache.spark.sql.SparkSession

object Task1App {
  def main(args: Array[String]) {
    // Expects the Spark master URL in args(0) and the Cassandra host in args(1).
    val spark = SparkSession.builder
      .master(args(0))
      .appName("Task 1")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()

    val startTime = LocalTime.now()

    val count = spark.sparkContext.cassandraTable("clo", "data").count()
    println("count: "+count)
    // saveAsCassandraTable creates the table from the tuple's shape before writing.
    spark.sparkContext.parallelize(Seq(("count",count)))
      .saveAsCassandraTable("clo", "task1")
    println("Time (ms): "+startTime.until(LocalTime.now, ChronoUnit.MILLIS))

    spark.stop()
  }
}
