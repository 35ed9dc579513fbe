/*
 * Measures, for 2010 sales, how price relates to squared coordinate distance from a fixed London
 * point, separately for each property type and newbuild flag. Sales are joined to postcode
 * coordinates, the joined set is split into eight type/newbuild groups, and each group yields one
 * Pearson correlation. The eight results are printed, written to Cassandra and followed by the
 * elapsed time.
 */
package ch.garbevex.clo

import com.datastax.spark.connector._
import com.datastax.spark.connector.cql.CassandraConnector
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.sql.SparkSession

import scala.collection.mutable

object Task10App {

  case class Data(txid: String, price: Long, date: java.sql.Date, postcode: String,
                  Type: Option[String], newbuilt: Option[String], tenure: Option[String], paon: Option[String],
                  saon: Option[String], street: Option[String], locality: Option[String], town: Option[String],
                  district: Option[String], county: Option[String], ppdtype: Option[String], status: Option[String])
  case class Postcode(id: Long, postcode: String, latitude: Float, longitude: Float)
  case class PriceDist(dist:Double, price: Double) {}
  case class Statistic(Type: String, newbuild: String, correlation: Double) {}

  def main(args: Array[String]) {

    // Correlation between prices and distance to London, grouped by newbuild and type
    val london = (51.50341, -0.151864)

    // args(0) is the Spark master and args(1) the Cassandra host.
    val spark = SparkSession.builder
      .master(args(0))
      .appName("Task 10")
      .config("spark.cassandra.connection.host", args(1))
      .getOrCreate()
    import spark.implicits._

    val startTime = java.time.LocalTime.now()

    val data = spark.sparkContext.cassandraTable[Data]("clo", "task3_data")
    // Keyed by postcode so it can be joined with sales keyed the same way.
    val ukapostcodes = spark.sparkContext.cassandraTable[Postcode]("clo", "ukapostcodes").map(row => (row.postcode, (row.latitude, row.longitude)))

    // The inner join drops sales whose postcode has no coordinates. The result is cached because
    // each of the eight groups filters it again.
    val mapped = data
      .filter(row => row.date.toLocalDate.getYear == 2010)
      .map(row => (row.postcode, row))
      .join(ukapostcodes)
      .cache()

    val statistics = new mutable.Queue[Statistic]
    Array("F", "T", "S", "D").foreach(t =>
      Array("Y", "N").foreach(n => {

        // Missing Type or newbuilt becomes "", which matches no group, so such sales are left out.
        var res = mapped.filter(a => a._2._1.Type.getOrElse("") == t && a._2._1.newbuilt.getOrElse("") == n)
        // sqdist gives squared distance in degrees, e.g. a point 0.3 and 0.4 degrees off gives
        // 0.25.
        var rdd = res.map(a => PriceDist( Vectors.sqdist(Vectors.dense(london._1, london._2), Vectors.dense(a._2._2._1, a._2._2._2)), a._2._1.price))
        var df = spark.sqlContext.createDataFrame(rdd)
        // corr defaults to the Pearson method.
        statistics += Statistic(t, n, df.stat.corr("dist", "price"))
      })
    )

    println(statistics.mkString("\n"))

    // task10 is keyed on type and newbuild together, so it keeps all eight statistics.
    CassandraConnector(spark.sparkContext.getConf).withSessionDo(_.execute(
      "CREATE TABLE clo.task10 (type text, newbuild text, correlation double, PRIMARY KEY (type, newbuild))"))
    spark.sparkContext.parallelize(statistics).saveToCassandra("clo", "task10")

    println("Time (ms): " + startTime.until(java.time.LocalTime.now, java.time.temporal.ChronoUnit.MILLIS))

    spark.stop()
  }
}
