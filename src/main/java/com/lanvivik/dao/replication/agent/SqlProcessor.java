/*
 * Replays replicated SQL units. process feeds an XML string to a pull parser, and processDocument
 * reacts to each closing tag, collecting the operation code, statement and typed parameters into
 * instance fields. When </t> closes, those fields go to applyToDatabase, which writes through a
 * lazily created WriteBase. Transaction ids must rise by one from the first id seen, and units
 * numbered at or below the start id are skipped. deserialize turns "type:value" parameter text
 * into Java objects and serialize produces that form. lastTxnNo and the writer persist across
 * process calls.
 */
package com.lanvivik.dao.replication.agent;

import static com.lanvivik.dao.replication.SQLOPS.*;

import com.lanvivik.dao.DbConfig;
import com.lanvivik.dao.Pool;
import com.lanvivik.dao.WriteBase;
import com.lanvivik.dao.replication.IProcessor;
import com.lanvivik.dao.replication.ShutdownHandler;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SqlProcessor implements IProcessor {

	private static final Logger LOG = Logger.getLogger(ShutdownHandler.class);

	private static String StringEmpty = "";
	private static char CharBlank = ' ';
	private static Object[] ObjectNone = new Object[0];

	private String currentFN = StringEmpty;
	private String currentFV = StringEmpty;

	char nextField = CharBlank;
	char nextOps = CharBlank;
	String nextStmt = StringEmpty;
	
	/**
	 * Number of filled slots at the front of params; only these are passed on by buildParams.
	 */
	int paramCount = 0;
	
	/**
	 * Highest transaction id accepted so far; 0 means none has been seen yet.
	 */
	long lastTxnNo = 0;
	long startFromTxnId = 0;
	

	// Parameters collected while parsing; buildParams copies the used part.
	Object[] params = new Object[100];

	/**
	 * Set by <i> and checked at </t>, so a transaction without an id is refused.
	 */
	boolean isValidated = false;

	WriteBase sqlWriter = null;

	XmlPullParser xpp = null;

	/**
	 * Starts the pool with a configuration built from the first three arguments, then times 100
	 * runs of process over one sample unit.
	 */
	public static void main(String[] args) throws SQLException {
		Pool.getInstance().start(DbConfig.getMysqlConfig(args[0], args[1], args[2]));
		String completeStmt = "<r><x>insert into sadjsank (id,name,value) values (232321,'Sample','Person');</x></r>";
		String u1 = "<t><o>a</o><s>update x where x.id = ?</s><p>b:23312</p><p>g:23.23</p></t>";
		String i1 = "<t><i>1</i><o>b</o><s>insert into sadjsank (id,name,value) values (?,?,?);</s><p>b:546</p><p>a:wqe</p><p>i:2121213213213213</p></t>";
		String bt = "<t><o>c</o></t>";
		String ct = "<t><o>d</o></t>";

		String paramStmt = "<r>" + bt + u1 + i1 + ct + "</r>";

		SqlProcessor sp = new SqlProcessor(0);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			sp.process(paramStmt);
		}
		long end = System.currentTimeMillis();
		LOG.debug("Processing Time = " + (end - start) + " millis");
	}

	public boolean process(String aUnit) {

		try {
			// The same parser is reused for every unit, so its input is replaced on each call.
			xpp.setInput(new StringReader(aUnit));
			processDocument();
			return true;
		} catch (XmlPullParserException ex) {
			LOG.fatal("Xml pull parsing exception.");
			LOG.fatal(ex);
		} catch (IOException ex) {
			LOG.fatal("I/O Error exception.");
			LOG.fatal(ex);
		} catch (SQLException ex) {
			LOG.fatal("Error in writting to database.");
			LOG.fatal(ex);
		}

		// Clears the half-collected statement after a failure; lastTxnNo and isValidated keep
		// their values.
		reset();
		return false;

	}

	@Override
	public long getLastTxn() {
		return lastTxnNo;
	}

	@Override
	public void setStartTxn(long txn) {
		startFromTxnId = txn;
	}

	private SqlProcessor() {
	}

	/**
	 * Builds a namespace-aware parser from the factory named by the system property; a failure is
	 * only logged.
	 */
	public SqlProcessor(long startFromTxnId) {
		this.startFromTxnId = startFromTxnId;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
					System
							.getProperty(XmlPullParserFactory.PROPERTY_NAME),
					null);
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
		} catch (XmlPullParserException ex) {
			LOG.fatal(ex);
		}
	}

	/**
	 * Walks the parsed document and acts on every closing tag: <i> validates
	 * the transaction id, <o> sets the operation (or begins, commits, rolls
	 * back), <s> sets the statement, <p> adds a parameter, <x> executes a
	 * replaced statement and <t> applies the collected transaction.
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SQLException
	 */

	private void processDocument() throws XmlPullParserException, IOException,
			SQLException {
		// Right after setInput the event is START_DOCUMENT, and the loop advances until
		// END_DOCUMENT.
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
			} else if (eventType == XmlPullParser.TEXT) {
				// Text is only remembered here and is interpreted when its tag closes. A closing
				// tag with no text of its own sees the last text read.
				currentFV = xpp.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				currentFN = xpp.getName();
				// Only the first character identifies a tag, so any name starting with 'o' acts as
				// <o>.
				nextField = currentFN.charAt(0);

				if (null == sqlWriter)
					sqlWriter = new WriteBase();

				switch (nextField) {
				case OPERATION:

					// Begin, commit and rollback run at once when </o> closes, before any id
					// check. The execute and insert codes only set nextOps for applyToDatabase.
					nextOps = currentFV.charAt(0);
					switch (nextOps) {
					case BEGIN_TRANSACTION:
						sqlWriter.beginTransaction();
						break;
					case COMMIT_TRANSACTION:
						sqlWriter.commitTransaction();
						break;
					case ROLLBACK_TRANSACTION:
						sqlWriter.rollbackTransaction();
						break;
					}

					break;
				case STATEMENT:
					nextStmt = currentFV;
					break;
				case PARAMS:
					if (paramCount >= params.length) {
						// Doubles the capacity when full, so 100 slots become 200 on the 101st
						// parameter.
						params = Arrays.copyOf(params, params.length * 2);
					}
					// For example, "b:546" is stored as Integer 546.
					params[paramCount++] = deserialize(currentFV);
					break;

				case TXN:
					// A transaction at or below the start id is skipped, but its collected fields
					// are still cleared below. Example: with a start id of 0 and no <i> seen,
					// lastTxnNo is 0, so the unit is rejected.
					if (lastTxnNo <= startFromTxnId) {
						LOG.info("Rejecting -" + lastTxnNo);
					} else if (!isValidated) {
						LOG.warn("Invalid transacion" + nextStmt);
						throw new IOException("Invalid transacion" + nextStmt);
					} else {
						applyToDatabase();
						isValidated = false;
					}

					// Do not move this before check.
					reset();

					break;
				case TXNID:
					// A non-numeric id throws NumberFormatException, which process does not catch.
					long txnId = Long.parseLong(currentFV);
					// The first id seen becomes the baseline. After that, each id must equal the
					// previous one plus one: with lastTxnNo 5, id 6 passes, while id 7 raises
					// lastTxnNo to 6 and then fails.
					if (lastTxnNo == 0) {
						LOG
								.debug("We are just starting our processing.");
						lastTxnNo = txnId;
					} else {
						lastTxnNo += 1;
						if (lastTxnNo != txnId) {
							// We have missing transactions;
							LOG.fatal("Missing transactions detected. [Last Txn No]"
									+ lastTxnNo
									+ " != "
									+ " [Txn No]"
									+ txnId);
							throw new IOException("Missing transactions");
						}
					}
					isValidated = true;
					break;
				case REPLACED_STMT:
					// Replaced statements follow the same skip rule as </t> and run with no
					// parameters.
					if (lastTxnNo <= startFromTxnId) {
						break;
					}
					sqlWriter.execute(currentFV, ObjectNone);
					break;
				case ROOT:
				case REPLICATION:
					break;
				default:
					// Any tag whose first character is not a known code aborts the unit.
					throw new SQLException("Malfunctioned Tag " + currentFN);
				}
			}
			eventType = xpp.next();
		}
	}

	public void applyToDatabase() throws SQLException {
		if (sqlWriter == null)
			sqlWriter = new WriteBase();

		// Only execute and insert write anything. Begin, commit, rollback or a blank code does
		// nothing here, because those codes were already acted on at </o>.
		switch (nextOps) {
		case EXECUTE_BATCH:
			throw new SQLException("Batch transaction is yet not supported.");
		case EXECUTE:
			sqlWriter.execute(nextStmt, buildParams());
			break;
		case INSERT:
			sqlWriter.insert(nextStmt, buildParams());
			break;
		}
	}

	public void reset() {
		currentFN = StringEmpty;
		currentFV = StringEmpty;
		nextField = CharBlank;

		nextOps = CharBlank;
		nextStmt = StringEmpty;
		paramCount = 0;
	}

	/**
	 * Copies exactly paramCount entries, so leftover values from earlier transactions never reach
	 * the writer. For example, paramCount 3 yields a three-element array; the unrolled cases give
	 * the same result as the loop.
	 */
	public Object[] buildParams() {
		Object[] compactParams = null;

		switch (paramCount) {
		case 0:
			compactParams = new Object[0];
			break;
		case 1:
			compactParams = new Object[] {
					params[0]
			};
			break;
		case 2:
			compactParams = new Object[] {
					params[0], params[1]
			};
			break;
		case 3:
			compactParams = new Object[] {
					params[0], params[1], params[2]
			};
			break;
		case 4:
			compactParams = new Object[] {
					params[0], params[1], params[2], params[3]
			};
			break;
		case 5:
			compactParams = new Object[] {
					params[0], params[1], params[2], params[3], params[4]
			};
			break;
		case 6:
			compactParams = new Object[] {
					params[0], params[1], params[2], params[3], params[4],
					params[5]
			};
			break;
		case 7:
			compactParams = new Object[] {
					params[0], params[1], params[2], params[3], params[4],
					params[5], params[6]
			};
			break;
		case 8:
			compactParams = new Object[] {
					params[0], params[1], params[2], params[3], params[4],
					params[5], params[6], params[7]
			};
			break;
		case 9:
			compactParams = new Object[] {
					params[0], params[1], params[2], params[3], params[4],
					params[5], params[6], params[7], params[8]
			};
			break;

		default:
			compactParams = new Object[paramCount];
			for (int i = 0; i < paramCount; i++) {
				compactParams[i] = params[i];
			}
			break;
		}
		return compactParams;
	}

	/**
	 * Represents the value as an object, if the value cannot be instantiated as
	 * an object, null is returned.
	 * 
	 * @return null An object wrapping the string value
	 */
	public static Object deserialize(String val) {

		// The first character is the type code and substring(2) skips it and the colon. For
		// example, "g:23.23" becomes Float 23.23. Input shorter than two characters throws
		// StringIndexOutOfBoundsException.
		char type = val.charAt(0);
		String value = val.substring(2);
		if (null == value)
			return null;

		switch (type) {
		case 'a':
			return value;
		case 'b':
			return Integer.valueOf(value);
		case 'c':
			// Dates, times and timestamps travel as epoch milliseconds.
			return new Date(Long.parseLong(value));
		case 'd':
			return new Time(Long.parseLong(value));
		case 'e':
			return new BigDecimal(value);
		case 'f':
			return Double.valueOf(value);
		case 'g':
			return Float.valueOf(value);
		case 'h':
			return Short.valueOf(value);
		case 'i':
			return Long.valueOf(value);
		case 'j':
			return new Timestamp(Long.parseLong(value));
		case 'k':
			// Converted with the platform default charset.
			return value.getBytes();
		}

		// An unknown type code yields null.
		return null;
	}

	/**
	 * A single builder is shared by every call to serialize and is emptied at the start of each
	 * one.
	 */
	private static StringBuilder serializeSb = new StringBuilder(276);

	public static String serialize(Object obj) throws InvalidClassException {
		// Matches the exact runtime class name, so subclasses fall through to the exception. For
		// example, Long 42 gives "i:42", which deserialize turns back into a Long.
		String name = obj.getClass().getName();
		serializeSb.delete(0, serializeSb.length());
		if ("java.lang.String".equals(name)) {
			serializeSb.append("a:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.lang.Long".equals(name)) {
			serializeSb.append("i:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.lang.Integer".equals(name)) {
			serializeSb.append("b:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.sql.Date".equals(name)) {
			serializeSb.append("c:");
			serializeSb.append(((Date) obj).getTime());
			return serializeSb.toString();
		} else if ("java.lang.Double".equals(name)) {
			serializeSb.append("f:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.math.BigDecimal".equals(name)) {
			serializeSb.append("e:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.lang.Float".equals(name)) {
			serializeSb.append("g:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.sql.Time".equals(name)) {
			serializeSb.append("d:");
			serializeSb.append(((Time) obj).getTime());
			return serializeSb.toString();
		} else if ("java.lang.Short".equals(name)) {
			serializeSb.append("h:");
			serializeSb.append(obj);
			return serializeSb.toString();
		} else if ("java.sql.Timestamp".equals(name)) {
			serializeSb.append("j:");
			serializeSb.append(((Timestamp) obj).getTime());
			return serializeSb.toString();
		} else if ("[B".equals(name)) {
			serializeSb.append("k:");
			serializeSb.append(new String((byte[]) obj));
			return serializeSb.toString();
		} else {
			throw new InvalidClassException(
					"The specified class mapping is not focund - " + name);
		}
	}

	/**
	 * Replaces each '?' in order with the next parameter. Strings are wrapped in single quotes;
	 * other values use their string form. For example, "x.id = ?" with {23312} gives "x.id =
	 * 23312". A null array returns the statement unchanged.
	 */
	public static final String comboStmt(String preparedStmt,
			Object[] preparedParams) {

		int len = preparedStmt.length();
		StringBuilder t = new StringBuilder(len * 2);

		if (preparedParams == null)
			t.append(preparedStmt);

		if (preparedParams != null) {
			int i = 0, limit = 0, base = 0;

			// Every '?' counts, including one inside a literal, so the array needs at least as
			// many entries as there are '?' characters.
			while ((limit = preparedStmt.indexOf('?', limit)) != -1) {
				if (preparedParams[i] instanceof String) {
					t.append(preparedStmt.substring(base, limit));
					t.append('\'');
					// Quotes inside the literal are doubled.
					t.append(((String) preparedParams[i]).replace("'", "''"));
					t.append('\'');
				} else {
					t.append(preparedStmt.substring(base, limit));
					t.append(preparedParams[i]);
				}
				limit++;
				base = limit;

				i++;
			}
			// Appends the text after the last placeholder.
			if (base < len)
				t.append(preparedStmt.substring(base));
		}

		return t.toString();
	}
}
