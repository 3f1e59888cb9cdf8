/*
 * Contract for consuming one replication unit while tracking transaction numbers.
 */
package com.lanvivik.dao.replication;

public interface IProcessor {

	public boolean process(String unit);
	
	public long getLastTxn();
	
	public void setStartTxn(long startFrom);
}
