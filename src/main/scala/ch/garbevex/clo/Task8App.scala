/*
 * Reads sale records from Cassandra with Spark, picks each year's month with the most sales,
 * counts how often each month is that peak, and saves the most frequent one to a new Cassandra
 * table while timing the run.
 */
package ch.garbevex.clo

import java.time.temporal.ChronoUnit
import org.apache.spark.sql.SparkSession
import com.datastax.spark.connector._

object Task8App {

  def main(args: Array[String]) = {

    // args(0) is the Spark master and args(1) the Cassandra host; both must be given.
    val spark = SparkSession.builder
      .master(args(0))
      .appName("Task 8")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()

    val startTime = java.time.LocalTime.now

    val data = spark.sparkContext.cassandraTable[Data]("clo", "task3_data")

      // per year the month with the most sales, then the month that is most often that peak month
      val peakMonth=data.map{ row => import row._

      ((date.toLocalDate().getYear, date.toLocalDate().getMonth), 1)}
        .reduceByKey{ case (x, y) => x + y }
        .map{a => (a._1._1, (a._1._2, a._2))}
        .groupByKey()
        .map(a => (a._1, a._2.maxBy(_._2)._1))
        .map(a=>(a._2,1))
        .reduceByKey(_ + _)
        .sortBy(_._2,false).first()

    // Prints the chosen month with the number of years it peaked, e.g. (MARCH,5).
    println(peakMonth)

    // Stores only the month's enum name, such as "MARCH".
    spark.sparkContext.parallelize(Seq(("month", peakMonth._1.toString))).saveAsCassandraTable("clo", "task8")
    println("Time (ms): " + startTime.until( java.time.LocalTime.now, ChronoUnit.MILLIS))

    spark.stop()
  }

  /**
   * Option fields let those columns be null in the table.
   */
  case class Data(txid : String, price : Long, date : java.sql.Date, postcode : String, Type : Option[String], newbuilt : Option[String],
                  tenure : Option[String], paon : Option[String], saon : Option[String], street : Option[String],
                  locality : Option[String], town : Option[String], district : Option[String], county : Option[String], ppdtype : Option[String], status : Option[String])

}
