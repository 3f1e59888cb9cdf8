package com.lanvivik.dao;

import java.sql.Connection;

/**
 * 连接池配置项
 *
 */
public class DbConfig {

	/**
	 * The number of connections the pool will create initially
	 */
	public int IDEL_CONNECTION      = 5;

	public int MAX_CONNECTION       = 100;

	public int INCREMENT_BY         = 5;

	/**
	 * Whether pool should test a connection when redeemed from the pool.
	 * Will affect the performance.
	 */
	public boolean TEST_CONNECTION_ON_BORROW = false;

	/**
	 * Whether pool should test idle connections.
	 * This will effect the performance.
	 */
	public boolean TEST_CONNECTION_ON_IDEL   = true;

	/** The size of the idle cycle. */
	public int ONECYCLE_TEST_NUM             = 4;
	
	public boolean TEST_CONNECTION_ON_RETURN  = false;

	/**
	 * Number of milliseconds in a health check cycle
	 */
	public long HEALTH_CHECK_DURATION = 29 *60*1000;

	/**
	 * Lazy time in milliseconds. Lazy time ensures that idle
	 * connections are not removed repeatedly due to load/unload cycles
	 * and some system time.
	 */
	public int LAZY_TIME              = 50;

	/**
	 * Connections isolation level. Normally this should be
	 * Connection.TRANSACTION_READ_COMMITTED
	 */
	public int ISOLATION_LEVEL        = Connection.TRANSACTION_READ_COMMITTED;

	/**
	 * Does connections to this database allow multiple queries. This
	 * only useful for MySQL and Sybase.
	 */
	public boolean MULTI_QUERIES          = false;

	/**
	 * The class name of the JDBC driver used to open connections.
	 */
	public String DRIVER_NAME;

	public String CONNECTION_URL;

	public String DB_USER;

	public String DB_PASSWORD;



	/**
	 * Builds a small pool that starts with one connection, grows one at a time, and holds at most
	 * two.
	 */
	public static DbConfig getMysqlConfig(String connectionUrl, String userId,String passWord) {
		DbConfig dbConfig = new DbConfig();
		dbConfig.DRIVER_NAME="com.mysql.jdbc.Driver";
		dbConfig.CONNECTION_URL = connectionUrl;
		dbConfig.DB_USER = userId;
		dbConfig.DB_PASSWORD = passWord;
		// In milliseconds, like the default of 29 minutes (29 * 60 * 1000 = 1,740,000 ms), so
		// checks here run every 30 ms.
		dbConfig.HEALTH_CHECK_DURATION=30;
		dbConfig.IDEL_CONNECTION=1;
		dbConfig.INCREMENT_BY=1;
		dbConfig.MAX_CONNECTION=2;
		dbConfig.LAZY_TIME=5;
		return dbConfig;
	}



}
