package ch.garbevex.clo

import com.datastax.spark.connector._

import java.sql.Date
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import org.apache.spark.sql._
import org.apache.spark.sql.functions.year

import scala.collection.mutable.Queue

object Task5App {

  case class Data(txid: String,
                  price: Long,
                  date: Date,
                  postcode: String,
                  Type: Option[String],
                  newbuilt: Option[String],
                  tenure: Option[String],
                  paon: Option[String],
                  saon: Option[String],
                  street: Option[String],
                  locality: Option[String],
                  town: Option[String],
                  district: Option[String],
                  county: Option[String],
                  ppdtype: Option[String],
                  status: Option[String]) {
  }

  case class Statistic(year: Int, median: Double)

  def main(args: Array[String]) {

    // The first argument is the Spark master URL and the second is the Cassandra host, so both
    // must be given or args access throws.
    val spark: SparkSession = SparkSession.builder()
      .master(args(0))
      .appName("Task 5")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()

    val startTime = LocalTime.now()

    val df = spark.sqlContext
      .read
      .format("org.apache.spark.sql.cassandra")
      .option("table", "task3_data")
      .option("keyspace", "clo")
      .load()

    // Filled only on the driver, because the collect below brings the per-year groups back before
    // any medians are computed.
    val statistics = Queue[Statistic]()

    // approximate median price per year
    df
      .groupBy(year(df.col("date")))
      .count()
      .collect()
      .foreach(row => {
        // The year returned by Spark's year function comes back as an Int in column 0.
        val y = row.getInt(0)
        // Each year runs its own filtered Spark job; with relative error 0.25 the result can be
        // any price ranked within 25% to 75% of that year's rows, e.g. rank 250 to 750 of 1000.
        val median = df.where(year(df.col("date")).equalTo(y)).stat.approxQuantile("price", Array(0.5), 0.25)
        statistics += Statistic(y, median(0))
    })

    // The connector creates the task5 table with columns year and median from Statistic's fields.
    spark.sparkContext.parallelize(statistics)
      .saveAsCassandraTable("clo", "task5")

    statistics.foreach(println)

    println(s"Time (ms): ${startTime.until(LocalTime.now, ChronoUnit.MILLIS)}")

    spark.stop()
  }
}
