package com.lanvivik.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Base of the readers: runs a query and lets the subclass populate the rows.
 * Built without a connection it borrows one from the Pool for each query.
 */
public abstract class ReadBase {

	protected Connection con = null;

	protected ResultSet rs = null;

	protected abstract List populate(Class classToFill) throws SQLException;

	public List execute(String query, Object[] params, Class classToFill) throws SQLException {
		Connection c = (null == con) ? Pool.getInstance().getConnection() : con;
		try (PreparedStatement stmt = prepare(c, query, params)) {
			rs = stmt.executeQuery();
			try {
				return populate(classToFill);
			} finally {
				rs.close();
				rs = null;
			}
		} finally {
			if (c != con) {
				Pool.getInstance().releaseConnection(c);
			}
		}
	}

	/* Binds the parameters in order. */
	static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}
}
