/*
 * Exercises Pool, ReadScalar and WriteBase on an in-memory H2 database that DB_CLOSE_DELAY=-1
 * keeps alive while connections come and go. All tests share the one pool and database, so each
 * creates its own table.
 */
package com.lanvivik.dao;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DaoTest {

	@BeforeClass
	public static void startPool() throws SQLException {
		DbConfig dbConfig = new DbConfig();
		dbConfig.DRIVER_NAME = "org.h2.Driver";
		dbConfig.CONNECTION_URL = "jdbc:h2:mem:dao;DB_CLOSE_DELAY=-1";
		dbConfig.DB_USER = "sa";
		dbConfig.DB_PASSWORD = "";
		dbConfig.IDEL_CONNECTION = 1;
		dbConfig.INCREMENT_BY = 2;
		dbConfig.MAX_CONNECTION = 3;
		// One connection is idle at start, so the first extra borrow opens two and reaches the
		// maximum of three. The borrow test lets the last test's closed connection be dropped.
		dbConfig.TEST_CONNECTION_ON_BORROW = true;
		Pool.getInstance().start(dbConfig);
	}

	@Test
	public void readScalarReadsTheFirstColumnOfEveryRow() throws SQLException {
		WriteBase writer = new WriteBase();
		writer.execute("create table person (id int, name varchar(20))", new Object[0]);
		writer.insert("insert into person values (?, ?), (?, ?), (?, ?)", new Object[] { 1, "ann", 2, "bob", 3, "cy" });
		String query = "select name from person where id > ? order by id";

		assertEquals(Arrays.asList("bob", "cy"), new ReadScalar().execute(query, new Object[] { 1 }, String.class));
		Connection con = Pool.getInstance().getConnection();
		// Given a connection, ReadScalar uses it and leaves it open and unreleased, so the test
		// gives it back.
		assertEquals(Arrays.asList("cy"), new ReadScalar(con).execute(query, new Object[] { 2 }, String.class));
		assertFalse(con.isClosed());
		Pool.getInstance().releaseConnection(con);
	}

	@Test
	public void writeBaseKeepsWhatIsCommittedOrOutsideATransaction() throws SQLException {
		WriteBase writer = new WriteBase();
		writer.execute("create table ledger (id int)", new Object[0]);
		writer.beginTransaction();
		writer.insert("insert into ledger values (?)", new Object[] { 1 });
		writer.commitTransaction();
		writer.beginTransaction();
		writer.insert("insert into ledger values (?)", new Object[] { 2 });
		writer.rollbackTransaction();
		// Outside a transaction the borrowed connection autocommits, so rows 1 and 3 stay and the
		// rolled-back 2 does not.
		writer.execute("insert into ledger values (?)", new Object[] { 3 });

		assertEquals(Arrays.asList(1, 3), new ReadScalar().execute("select id from ledger order by id", new Object[0], null));
	}

	@Test
	public void poolGrowsToItsMaximumAndDropsDeadConnections() throws SQLException {
		Pool pool = Pool.getInstance();
		Connection[] lent = { pool.getConnection(), pool.getConnection(), pool.getConnection() };
		try {
			pool.getConnection();
			fail("a fourth connection was lent");
		} catch (SQLException expected) {
		}
		// Trace with idle holding lent[0], lent[1] and lent[2]: the first borrow drops the closed
		// lent[0] and returns lent[1], the second returns lent[2], and the third finds idle empty
		// with total 2 and opens one new connection.
		lent[0].close();
		for (Connection con : lent) {
			pool.releaseConnection(con);
		}

		List<Connection> again = Arrays.asList(pool.getConnection(), pool.getConnection(), pool.getConnection());
		assertFalse(again.contains(lent[0]));
		for (Connection con : again) {
			assertFalse(con.isClosed());
			pool.releaseConnection(con);
		}
	}
}
