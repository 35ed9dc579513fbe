/*
 * Clusters the coordinates of 2010 property sales into twenty groups with k-means. Sales read from
 * Cassandra are joined by postcode to a coordinates table, and sales whose postcode has no match
 * drop out. The cluster centres are printed, saved as one text row in a new Cassandra table, and
 * the elapsed time is printed.
 */
package ch.garbevex.clo

import java.sql.Date
import java.time.LocalTime
import java.time.temporal.ChronoUnit

import com.datastax.spark.connector._
import org.apache.spark.mllib.clustering.{KMeans, KMeansModel}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.sql.SparkSession

object Task9App {
  case class Data(txid:String, price:Long, date:Date, postcode:String,
                  Type:Option[String], newbuilt:Option[String], tenure:Option[String], paon:Option[String],
                  saon:Option[String], street:Option[String], locality:Option[String], town:Option[String],
                  district:Option[String], county:Option[String], ppdtype:Option[String], status:Option[String])

  case class Postcode(id: Long, postcode: String, latitude: Float, longitude: Float)

  def main(args: Array[String]) {

    // args(0) is the Spark master URL and args(1) the Cassandra host.
    val spark = SparkSession.builder
      .master(args(0))
      .appName("Task 9")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()

    val startTime = LocalTime.now()
    import spark.implicits._

    val data = spark.sparkContext.cassandraTable[Data]("clo", "task3_data")
    val ukapostcodes = spark.sparkContext.cassandraTable[Postcode]("clo", "ukapostcodes")
      .map{row => (row.postcode, (row.latitude, row.longitude))}

    // A sale joins once per matching postcode row, so a duplicated postcode adds repeated points.
    val mapped = data.filter(_.date.toLocalDate.getYear == 2010)
      .map{row => (row.postcode, row)}
      .join(ukapostcodes)
      .map(a => Vectors.dense(a._2._2._1.toDouble, a._2._2._2.toDouble))

    // The model has 20 clusters and runs at most 20 iterations.
    val trained = KMeans.train(mapped, 20, 20)
    var result = ""
    // Each centre becomes one "latitude,longitude" line.
    trained.clusterCenters.foreach(v => result = result + v.toArray.mkString(",") + "\n")

    println(result)
    spark.sparkContext.parallelize(Seq(("csv", result))).saveAsCassandraTable("clo", "task9")

    println(s"Time (ms): ${startTime.until(LocalTime.now(), ChronoUnit.MILLIS)}")
    spark.stop()
  }
}
