/*
 * Feeds SqlProcessor units built by txn and checks the rows that land in an in-memory H2 database
 * reached through the pool. A unit is an <r> holding either <t> transactions, each with an id, an
 * op letter, SQL and typed parameters, or an <x> statement. The tests also check which malformed
 * units process refuses, and that parameter values survive serialize and deserialize.
 */
package com.lanvivik.dao.replication.agent;

import static org.junit.Assert.*;

import com.lanvivik.dao.DbConfig;
import com.lanvivik.dao.Pool;
import com.lanvivik.dao.ReadScalar;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SqlProcessorTest {

	@BeforeClass
	public static void startPool() throws SQLException {
		Pool.getInstance().start(DbConfig.getMysqlConfig("jdbc:h2:mem:sp;DB_CLOSE_DELAY=-1", "sa", ""));
	}

	/**
	 * SQL and parameters are inserted as given, with no escaping.
	 */
	private static String txn(int id, char op, String sql, String... params) {
		StringBuilder t = new StringBuilder("<t><i>" + id + "</i><o>" + op + "</o><s>" + sql + "</s>");
		for (String param : params) {
			t.append("<p>").append(param).append("</p>");
		}
		return t.append("</t>").toString();
	}

	@Test
	public void unitsAfterTheStartAreApplied() throws Exception {
		// Transaction 1 is not after the start of 1, so its row with id 9 must not appear.
		SqlProcessor processor = new SqlProcessor(1);
		String insert = "insert into item (id, name, amount, at) values (?, ?, ?, ?)";
		Timestamp at = new Timestamp(1700000000123L);

		assertTrue(processor.process("<r>" + txn(1, 'b', insert, "b:9", "a:rejected", "e:0", "j:0")
				+ txn(2, 'a', "create table item (id int, name varchar(20), amount decimal(10,2), at timestamp)")
				+ txn(3, 'b', insert, "b:1", "a:one", "e:1.50", "j:" + at.getTime())
				+ txn(4, 'a', "update item set name = ? where id = ?", "a:uno", "b:1") + "</r>"));
		// A unit opened with op c and closed with d keeps its insert; the next, closed with e,
		// drops row 3.
		assertTrue(processor.process("<r>" + txn(5, 'c', "") + txn(6, 'b', insert, "b:2", "a:kept", "e:2", "j:0")
				+ txn(7, 'd', "") + "</r>"));
		assertTrue(processor.process("<r>" + txn(8, 'c', "") + txn(9, 'b', insert, "b:3", "a:dropped", "e:3", "j:0")
				+ txn(10, 'e', "") + "</r>"));
		assertTrue(processor.process("<r><x>insert into item (id, name) values (4, 'replaced')</x></r>"));

		ReadScalar read = new ReadScalar();
		assertEquals(Arrays.asList(1, 2, 4), read.execute("select id from item order by id", new Object[0], null));
		assertEquals(Arrays.asList("uno"), read.execute("select name from item where id = 1", new Object[0], null));
		assertEquals(Arrays.asList(new BigDecimal("1.50")), read.execute("select amount from item where id = 1", new Object[0], null));
		assertEquals(Arrays.asList(at), read.execute("select at from item where id = 1", new Object[0], null));
		// The <x> unit carries no id, so the last transaction is still 10.
		assertEquals(10, processor.getLastTxn());
	}

	@Test
	public void brokenUnitsAreNotProcessed() {
		// Starting at 1, transaction 1 is skipped and 3 leaves a gap after it.
		assertFalse("gap", new SqlProcessor(1).process("<r>" + txn(1, 'a', "x") + txn(3, 'a', "x") + "</r>"));
		assertFalse("no id", new SqlProcessor(0).process("<r>" + txn(1, 'z', "x") + "<t><o>a</o><s>x</s></t></r>"));
		assertFalse("unknown tag", new SqlProcessor(0).process("<r><q>x</q></r>"));
		assertFalse("batch", new SqlProcessor(0).process("<r>" + txn(1, 'f', "x") + "</r>"));
		SqlProcessor afterFailure = new SqlProcessor(0);
		assertFalse("sql error", afterFailure.process("<r>" + txn(1, 'b', "insert into missing values (?)", "b:1") + "</r>"));
		// The failed transaction 1 still counts, or 2 would be a gap, and the processor goes on
		// after the error.
		assertTrue("next unit", afterFailure.process("<r>" + txn(2, 'a', "create table after_failure (id int)") + "</r>"));
	}

	@Test
	public void parametersSurviveTheWireFormat() throws Exception {
		Object[] values = { "it's", 7L, 7, new Date(1700000000000L), 7.5d, new BigDecimal("7.25"), 7.5f,
				new Time(1700000000000L), (short) 7, new Timestamp(1700000000123L) };
		for (Object value : values) {
			assertEquals(value, SqlProcessor.deserialize(SqlProcessor.serialize(value)));
		}
		// Arrays compare by identity, so the bytes need assertArrayEquals.
		assertArrayEquals("bytes".getBytes(), (byte[]) SqlProcessor.deserialize(SqlProcessor.serialize("bytes".getBytes())));
		// comboStmt inlines the values and doubles the single quote.
		assertEquals("update t set a = 'it''s' where b = 7",
				SqlProcessor.comboStmt("update t set a = ? where b = ?", new Object[] { "it's", 7 }));
	}
}
