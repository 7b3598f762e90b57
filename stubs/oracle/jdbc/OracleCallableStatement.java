/*
 * Stand-in for the interface of Oracle's JDBC driver that the code casts to: only the members it
 * calls. StubDriver's statements implement it.
 */
package oracle.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.SQLException;

public interface OracleCallableStatement extends CallableStatement {

	void setStringAtName(String name, String value) throws SQLException;

	void setBlobAtName(String name, Blob value) throws SQLException;

	void setLongAtName(String name, long value) throws SQLException;

}
