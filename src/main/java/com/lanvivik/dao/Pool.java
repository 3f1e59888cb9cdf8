/*
 * Keeps one JVM-wide set of JDBC connections, guarded by the instance lock. start loads the
 * driver, opens IDEL_CONNECTION connections and starts a daemon thread that runs checkHealth every
 * HEALTH_CHECK_DURATION ms. It must run before the other methods, since they all read config.
 * getConnection takes the oldest entry of the insertion-ordered idle map, and releaseConnection
 * appends the connection with the current time, so idle stays ordered longest idle first. total
 * counts idle and lent connections and changes only in open and drop.
 */
package com.lanvivik.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The connection pool, one per JVM, configured by a DbConfig.
 */
public class Pool {

	private static final Logger LOG = Logger.getLogger(Pool.class);

	private static final int VALID_TIMEOUT_SECONDS = 5;

	private static Pool thisInstance = new Pool();

	private DbConfig config = null;

	/* Idle connections vs the time they were given back, the longest idle first. */
	private LinkedHashMap<Connection, Long> idle = new LinkedHashMap<Connection, Long>();

	/* Idle and lent connections. */
	private int total = 0;

	private Pool() {
	}

	public static Pool getInstance() {
		return thisInstance;
	}

	public synchronized void start(DbConfig config) throws SQLException {
		this.config = config;
		try {
			Class.forName(config.DRIVER_NAME);
		} catch (ClassNotFoundException ex) {
			throw new SQLException("JDBC driver not found - " + config.DRIVER_NAME, ex);
		}
		open(config.IDEL_CONNECTION);
		Thread healthCheck = new Thread(new Runnable() {
			public void run() {
				// Interrupts are only logged, so the loop never ends; the daemon flag keeps it
				// from holding the JVM open.
				while (true) {
					try {
						Thread.sleep(Pool.this.config.HEALTH_CHECK_DURATION);
						checkHealth();
					} catch (InterruptedException ex) {
						LOG.warn(ex);
					}
				}
			}
		}, "pool-health-check");
		healthCheck.setDaemon(true);
		healthCheck.start();
		LOG.debug("Pool started with " + total + " connections to " + config.CONNECTION_URL);
	}

	/**
	 * Lends an idle connection, opening INCREMENT_BY more when none is idle.
	 * @throws SQLException when MAX_CONNECTION are lent already.
	 */
	public synchronized Connection getConnection() throws SQLException {
		while (true) {
			if (idle.isEmpty()) {
				if (total >= config.MAX_CONNECTION) {
					throw new SQLException("All " + total + " connections of the pool are in use.");
				}
				// Grows by INCREMENT_BY but never past MAX_CONNECTION: with INCREMENT_BY 2,
				// MAX_CONNECTION 3 and total 2, one connection is opened.
				open(Math.min(config.INCREMENT_BY, config.MAX_CONNECTION - total));
			}
			Iterator<Connection> it = idle.keySet().iterator();
			Connection con = it.next();
			it.remove();
			// A connection failing the borrow test is dropped, and the loop tries the next one,
			// opening more if idle runs out.
			if (!config.TEST_CONNECTION_ON_BORROW || con.isValid(VALID_TIMEOUT_SECONDS)) {
				return con;
			}
			drop(con);
		}
	}

	public synchronized void releaseConnection(Connection con) throws SQLException {
		if (config.TEST_CONNECTION_ON_RETURN && !con.isValid(VALID_TIMEOUT_SECONDS)) {
			drop(con);
		} else {
			idle.put(con, System.currentTimeMillis());
		}
	}

	private void open(int count) throws SQLException {
		Properties props = new Properties();
		props.put("user", config.DB_USER);
		props.put("password", config.DB_PASSWORD);
		if (config.MULTI_QUERIES) {
			props.put("allowMultiQueries", "true");
		}
		for (int i = 0; i < count; i++) {
			Connection con = DriverManager.getConnection(config.CONNECTION_URL, props);
			con.setTransactionIsolation(config.ISOLATION_LEVEL);
			idle.put(con, System.currentTimeMillis());
			// A failure part way keeps the connections already opened and counted.
			total++;
		}
	}

	private void drop(Connection con) {
		total--;
		try {
			con.close();
		} catch (SQLException ex) {
			LOG.warn(ex);
		}
	}

	private synchronized void checkHealth() {
		long now = System.currentTimeMillis();
		int tested = 0;
		Iterator<Map.Entry<Connection, Long>> it = idle.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Connection, Long> entry = it.next();
			boolean dead = false;
			// Short-circuiting keeps tested from counting when idle testing is off; at most
			// ONECYCLE_TEST_NUM of the oldest connections are tested per run.
			if (config.TEST_CONNECTION_ON_IDEL && tested++ < config.ONECYCLE_TEST_NUM) {
				try {
					dead = !entry.getKey().isValid(VALID_TIMEOUT_SECONDS);
				} catch (SQLException ex) {
					dead = true;
				}
			}
			// The size shrinks as entries go, so trimming stops at IDEL_CONNECTION: with
			// IDEL_CONNECTION 1 and three connections idle longer than LAZY_TIME, the first two
			// are dropped.
			if (dead || (idle.size() > config.IDEL_CONNECTION && now - entry.getValue() > config.LAZY_TIME)) {
				it.remove();
				drop(entry.getKey());
			}
		}
	}
}
