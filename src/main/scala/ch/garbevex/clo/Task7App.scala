/*
 * Ranks outward postcodes by how much their average sale price rose from 1995 to 2012, reading
 * sales from the Cassandra table clo.task3_data and writing the top ten to clo.task7. The program
 * takes two arguments: the Spark master and the Cassandra host. It averages the prices per
 * postcode and year, then adds up only the yearly rises.
 */
package ch.garbevex.clo

import java.sql.Date
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import com.datastax.spark.connector._
import org.apache.spark.sql.SparkSession

object Task7App {
  case class Data(txid: String, price: Long, date :Date, postcode: String, Type: Option[String], newbuilt: Option[String], tenure: Option[String], paon: Option[String], saon: Option[String], street: Option[String], locality: Option[String], town: Option[String], district: Option[String], county: Option[String], ppdtype: Option[String], status: Option[String])

  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder
      .master(args(0))
      .appName("Task 7")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()
    import spark.implicits._
    val startTime = LocalTime.now()

    val data = spark.sparkContext.cassandraTable[Data]("clo", "task3_data")

    // Prices are averaged with integer division. For example, the sales 100 and 200 under ("AB1",
    // 2000) reduce to (300, 2), which gives an average of 150.
    val result = data.filter(row => (row.date.toLocalDate.getYear >= 1995 && row.date.toLocalDate.getYear <= 2012))
      .map(row => ((row.postcode.split(" ")(0), row.date.toLocalDate.getYear), (row.price, 1)))
      .reduceByKey((a, b) => (a._1 + b._1, a._2 + b._2))
      .map(a => (a._1._1, (a._1._2, a._2._1 / a._2._2)))
      .groupByKey
      .map(a => {
        // sum of the year-over-year increases of the average price
        var diff: Long = 0
        // groupByKey does not keep year order, so the values are sorted by year first. The
        // averages 100, 150, 120, 200 then give 50 + 0 + 80 = 130.
        val values = a._2.toArray.sortBy(_._1).map(_._2)
        for(i <- 1 until values.length) {
          diff += math.max(values(i) - values(i-1), 0)
        }
        (a._1, diff)
      })
      .sortBy(_._2, ascending = false)
      .take(10)

    // saveAsCassandraTable creates the task7 table from the (postcode, diff) tuples.
    spark.sparkContext.parallelize(result).saveAsCassandraTable("clo", "task7")

    println("Time (ms): " + startTime.until(LocalTime.now(), ChronoUnit.MILLIS))

    spark.stop()
  }
}
