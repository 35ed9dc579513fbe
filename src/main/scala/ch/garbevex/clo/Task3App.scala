/*
 * Reads property sale rows from the Cassandra table clo.task2_data and keeps only those dated
 * strictly between 1 Jan 1995 and 31 Dec 2013 that have a positive price and a postcode. The kept
 * rows go to clo.task3_data. Their count is printed and also stored as one ("count", n) row in
 * clo.task3_count, and the run time is printed in milliseconds.
 */
package ch.garbevex.clo

import java.sql.Date
import java.time.{LocalDate, LocalTime}
import java.time.temporal.ChronoUnit
import com.datastax.spark.connector.{toRDDFunctions, toSparkContextFunctions}
import org.apache.spark.sql.SparkSession

object Task3App {

  //Txid,Price,Date,Postcode,Propertytype,Newbuild,Tenure,PAON,SAON,Street,Locality,Town,District,County,Paytype,Status
  case class Data(txid: String, price: Option[Long], date:Option[Date], postcode: Option[String],
                  Type : Option[String], newbuilt: Option[String],tenure: Option[String],
                  paon: Option[String], saon: Option[String], street: Option[String],
                  locality: Option[String], town: Option[String], district: Option[String],
                  county: Option[String], ppdtype: Option[String], status: Option[String])

  def main(args: Array[String]) {
    val spark = SparkSession.builder.master(args(0)).appName("Task 3")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()
    val startTime = LocalTime.now()

    val data = spark.sparkContext.cassandraTable[Data]("clo", "task2_data")

    val result = data
      .filter(row => row.date.isDefined && row.date.get.toLocalDate.isAfter(LocalDate.of(1995,1,1)) && row.date.get.toLocalDate.isBefore(LocalDate.of(2013,12,31)))
      .filter(row => row.price.isDefined && row.price.get>0)
      .filter(row => row.postcode.isDefined)

    // Nothing caches result, so each count() and the save below re-read and re-filter the source
    // table.
    println(s"count: ${result.count()}")
    spark.sparkContext.parallelize(Seq(("count", result.count()))).saveAsCassandraTable("clo", "task3_count")
    result.saveAsCassandraTable("clo", "task3_data")
    println("Time (ms): "+startTime.until(LocalTime.now(), ChronoUnit.MILLIS))

    spark.stop()
  }
}
