/*
 * Single-character codes and tag strings for the replication XML. Each tag's char is the first
 * letter of its name, which SqlProcessor matches against the first character of every closing tag.
 * EXECUTE through EXECUTE_BATCH are operation codes carried as the text inside <o>.
 */
package com.lanvivik.dao.replication;

public interface SQLOPS {

	public static final char ROOT = 'a';
	public static final String ROOT_START = "<a>";
	public static final String ROOT_END = "</a>";

	public static final char REPLICATION = 'r';
	public static final String REPLICATION_START = "<r>";
	public static final String REPLICATION_END = "</r>";

	public static final char TXN = 't';
	public static final String TXN_START = "<t>";
	public static final String TXN_END = "</t>";

	/**
	 * Operation codes are read from <o> text, never from tag names, so EXECUTE sharing 'a' with
	 * ROOT causes no clash.
	 */
	public static final char EXECUTE = 'a';
	public static final char INSERT = 'b';
	public static final char BEGIN_TRANSACTION = 'c';
	public static final char COMMIT_TRANSACTION = 'd';
	public static final char ROLLBACK_TRANSACTION = 'e';
	public static final char EXECUTE_BATCH = 'f';

	/**
	 * The text inside <i> is parsed as a long transaction number.
	 */
	public static final char TXNID = 'i';
	public static final String TXNID_START = "<i>";
	public static final String TXNID_END = "</i>";

	public static final char OPERATION = 'o';
	public static final String OPERATION_START = "<o>";
	public static final String OPERATION_END = "</o>";

	public static final char STATEMENT = 's';
	public static final String STATEMENT_START = "<s>";
	public static final String STATEMENT_END = "</s>";

	/**
	 * Each <p> holds one value in "type:value" form, such as "b:546".
	 */
	public static final char PARAMS = 'p';
	public static final String PARAMS_START = "<p>";
	public static final String PARAMS_END = "</p>";

	/**
	 * This is the original massged statements if any.
	 */
	public static final char REPLACED_STMT = 'x';
	public static final String REPLACED_STMT_START = "<x>";
	public static final String REPLACED_STMT_END = "</x>";
}
