package com.lanvivik.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of the writers. Statements run inside the open transaction, or, with
 * none open, on a connection borrowed for that statement alone.
 */
public class WriteBase {

	/* The connection of the open transaction. */
	private Connection con = null;

	public void beginTransaction() throws SQLException {
		if (null == con) {
			con = Pool.getInstance().getConnection();
		}
		con.setAutoCommit(false);
	}

	public void commitTransaction() throws SQLException {
		try {
			con.commit();
		} finally {
			endTransaction();
		}
	}

	public void rollbackTransaction() throws SQLException {
		try {
			con.rollback();
		} finally {
			endTransaction();
		}
	}

	private void endTransaction() throws SQLException {
		Connection c = con;
		con = null;
		try {
			c.setAutoCommit(true);
		} finally {
			Pool.getInstance().releaseConnection(c);
		}
	}

	public int execute(String sql, Object[] params) throws SQLException {
		Connection c = (null == con) ? Pool.getInstance().getConnection() : con;
		try (PreparedStatement stmt = ReadBase.prepare(c, sql, params)) {
			return stmt.executeUpdate();
		} finally {
			if (c != con) {
				Pool.getInstance().releaseConnection(c);
			}
		}
	}

	public int insert(String sql, Object[] params) throws SQLException {
		return execute(sql, params);
	}
}
