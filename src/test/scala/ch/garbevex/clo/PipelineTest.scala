package ch.garbevex.clo

import scala.collection.JavaConverters._

import com.datastax.oss.driver.api.core.CqlSession
import com.datastax.oss.driver.api.core.cql.Row
import cqlsh.Cqlsh
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{AfterClass, BeforeClass, FixMethodOrder, Test}

// Runs the jobs in pipeline order through their own main, against the Cassandra that
// cassandra/start runs, on src/main/cql/sample.cql; the expected values are worked out by hand
// from that sample.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PipelineTest {
  import PipelineTest._

  @Test def test01Task1CountsEverySale(): Unit = {
    Task1App.main(args)
    assertEquals(Seq(("count", 35L)), rows("task1").map(r => (r.getString("_1"), r.getLong("_2"))))
  }

  @Test def test02Task2DropsSalesWithoutKnownPostcode(): Unit = {
    Task2App.main(args)
    assertEquals(33L, rows("task2_count").head.getLong("_2"))
    val txids = rows("task2_data").map(_.getString("txid")).toSet
    assertEquals(33, txids.size)
    assertFalse(txids("s01") || txids("s02"))
  }

  @Test def test03Task3KeepsCleanSales(): Unit = {
    Task3App.main(args)
    assertEquals(28L, rows("task3_count").head.getLong("_2"))
    val txids = rows("task3_data").map(_.getString("txid")).toSet
    assertEquals(28, txids.size)
    assertEquals(Set(), txids & Set("s03", "s04", "s05", "s06", "s07"))
  }

  @Test def test04Task4PriceRangePerYear(): Unit = {
    Task4App.main(args)
    val years = rows("task4").map(r => r.getInt("\"year(date)\"") ->
      (r.getLong("\"min(price)\""), r.getLong("\"max(price)\""), r.getDouble("\"avg(price)\""))).toMap
    assertEquals(cleanYears, years.keySet)
    // 2008: 150000, 200000, 220000, 250000, 260000 and 300000
    assertEquals((150000L, 300000L, 230000.0), years(2008))
  }

  @Test def test05Task5MedianPerYear(): Unit = {
    Task5App.main(args)
    val medians = rows("task5").map(r => r.getInt("year") -> r.getDouble("median")).toMap
    assertEquals(cleanYears, medians.keySet)
    assertEquals(80000.0, medians(1997), 0)
    // 2008 has six prices; a relative error of 0.25 allows the 2nd to the 4th of them.
    assertTrue(Set(200000.0, 220000.0, 250000.0)(medians(2008)))
  }

  @Test def test06Task6Spreads2008PerPrefix(): Unit = {
    Task6App.main(args)
    // 2008: AB1 150000 and 250000, CD2 200000 to 260000, EF3 a single sale; AB1's other years
    // would widen its spread.
    assertEquals(Map("AB1" -> (2008, 100000L), "CD2" -> (2008, 60000L), "EF3" -> (2008, 0L)),
      rows("task6").map(r => r.getString("\"postcodePrefix\"") -> (r.getInt("year"), r.getLong("difference"))).toMap)
  }

  @Test def test07Task7SumsOnlyRises(): Unit = {
    Task7App.main(args)
    // AB1's yearly averages 90000, 100000, 80000, 200000, 287500 rise by 10000 + 120000 + 87500;
    // its 2013 sale lies outside 1995-2012. The other prefixes never rise.
    assertEquals(Map("AB1" -> 217500L, "CD2" -> 0L, "EF3" -> 0L, "GH4" -> 0L, "IJ5" -> 0L),
      rows("task7").map(r => r.getString("_1") -> r.getLong("_2")).toMap)
  }

  @Test def test08Task8MostFrequentPeakMonth(): Unit = {
    Task8App.main(args)
    // March peaks in 1995, 1997, 2005 and 2008; June has more sales in all, but peaks in only two years.
    assertEquals(Seq(("month", "MARCH")), rows("task8").map(r => (r.getString("_1"), r.getString("_2"))))
  }

  @Test def test09Task9CentresOf2010Sales(): Unit = {
    Task9App.main(args)
    // The 2010 sales lie at four postcodes, fewer than the twenty clusters: each is a centre.
    assertEquals(Set("51.5,-0.25", "51.5,-2.25", "53.5,-0.25", "53.5,-2.25"),
      rows("task9").head.getString("_2").split("\n").toSet)
  }

  @Test def test10Task10CorrelationPerTypeAndNewbuild(): Unit = {
    Task10App.main(args)
    val stats = rows("task10").map(r => (r.getString("type"), r.getString("newbuild")) -> r.getDouble("correlation")).toMap
    assertEquals(8, stats.size)
    // Two sales a group: F,Y's farther sale is the cheaper, F,N's the dearer.
    assertEquals(-1.0, stats(("F", "Y")), 1e-9)
    assertEquals(1.0, stats(("F", "N")), 1e-9)
  }
}

object PipelineTest {
  val args = Array("local[2]", "127.0.0.1")
  val cleanYears = Set(1995, 1996, 1997, 2005, 2008, 2010, 2013)
  var cql: CqlSession = _

  @BeforeClass def load(): Unit = {
    Cqlsh.main(Array(args(1), "src/main/cql/schema.cql", "src/main/cql/sample.cql"))
    cql = Cqlsh.session(args(1))
  }

  @AfterClass def close(): Unit = cql.close()

  def rows(table: String): Seq[Row] = cql.execute(s"SELECT * FROM clo.$table").all.asScala
}
