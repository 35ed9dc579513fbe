/*
 * Filters the Cassandra table clo.data down to rows whose postcode appears in clo.ukapostcodes,
 * using a Spark RDD join keyed on postcode. The matching rows and their count are written back to
 * Cassandra as new tables, and the count and elapsed milliseconds are printed.
 */
package ch.garbevex.clo

import java.time.LocalTime
import java.time.temporal.ChronoUnit

import org.apache.spark.sql.SparkSession
import com.datastax.spark.connector._

object Task2App {

  case class Data(txid:String,
                  price:Option[Long],
                  date:Option[java.sql.Date],
                  postcode:Option[String],
                  Type:Option[String],
                  newbuilt:Option[String],
                  tenure:Option[String],
                  paon:Option[String],
                  saon:Option[String],
                  street:Option[String],
                  locality:Option[String],
                  town:Option[String],
                  district:Option[String],
                  county:Option[String],
                  ppdtype:Option[String],
                  status:Option[String])

  def main(args: Array[String]): Unit = {
    // The first argument is the Spark master URL and the second is the Cassandra contact host.
    val spark = SparkSession.builder.master(args(0)).appName("Task 2")
      .config("spark.cassandra.connection.host", args(1)).getOrCreate()
    val startTime = LocalTime.now()

    val data = spark.sparkContext.cassandraTable[Data]("clo", "data")

    // get valid postcodes, keyed by postcode
    val ukapostcodes = spark.sparkContext.cassandraTable("clo", "ukapostcodes")
    val validcodes = ukapostcodes map (row => (row.getString("postcode"), row) )

    // keep only the data rows whose postcode is valid
    val result = (data map (row => row.postcode.orNull -> row ) join validcodes map (a => a._2._1))
    println(s"count: ${result.count}")

    // Write results to Cassandra clo.task2_[data|count]
    spark.sparkContext.parallelize(Seq(("count", result.count))).saveAsCassandraTable("clo", "task2_count")
    result.saveAsCassandraTable("clo", "task2_data")
    println(s"Time (ms): ${startTime.until(LocalTime.now(), ChronoUnit.MILLIS)}")
    spark.stop()
  }
}
