// A stand-in for cqlsh, which no registry here serves: runs every statement of the CQL files
// that it is given against the Cassandra host that it is given, through the Java driver.
// Usage: Cqlsh HOST FILE...
package cqlsh

import java.net.InetSocketAddress
import java.nio.file.{Files, Paths}

import com.datastax.oss.driver.api.core.CqlSession

object Cqlsh {
  def session(host: String): CqlSession =
    CqlSession.builder.addContactPoint(new InetSocketAddress(host, 9042)).withLocalDatacenter("datacenter1").build()

  def main(args: Array[String]): Unit = {
    val cql = session(args(0))
    try {
      // Statements end with ';', which the shipped files use nowhere else.
      for (file <- args.tail; statement <- new String(Files.readAllBytes(Paths.get(file)), "UTF-8").split(";")
           if statement.trim.nonEmpty)
        cql.execute(statement)
    } finally cql.close()
  }
}
