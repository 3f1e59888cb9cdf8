/*
 * Runs an external backup script for one snapshot on its own thread and writes the result back
 * into the shared ColdServer state. ColdServer.snapshot creates it with the stopped transaction
 * number after setting status to PROCESSING. When the script ends, run sets the server status and
 * that transaction's txnStatuses entry (the one MONITOR requests read) to READY or ERROR, and
 * clears the receiver's holdWithCheckDuration.
 */
package com.lanvivik.dao.replication.ipc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ColdServerBackup implements Runnable {
	private static final Logger LOG = Logger.getLogger(ColdServerBackup.class);
	ColdServer cs = null;
	String stopTxnNo = null;
	String backupScript = "/cold.sh";

	@SuppressWarnings("unused")
	private ColdServerBackup() {
	}

	public ColdServerBackup(String lastTxnNo, ColdServer cs, String backupScript) {
		this.cs = cs;
		stopTxnNo = lastTxnNo;
		this.backupScript = backupScript;
	}

	public void run() {
		try { // Run the backup script
			// using the Runtime exec method:
			LOG.debug("Running the backup script");
			Process p = Runtime.getRuntime().exec(backupScript);
			LOG.debug("Process is created");
			// The script's standard output is drained to the console before waitFor, because a
			// child whose output pipe fills up would block and never exit.
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p
					.getInputStream()));

			String s = null;
			// read the output from the command
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}
			// A non-zero exit code becomes an IOException, so it takes the same ERROR path as a
			// launch or read failure.
			if (p.waitFor() != 0) {
				throw new IOException("The backup script failed.");
			}
			LOG.debug("Backup is complete");
		} catch (IOException | InterruptedException ex) {
			cs.status = ColdServerUtil.STATUS_ERROR;
			cs.txnStatuses.put(stopTxnNo, ColdServerUtil.STATUS_ERROR);
			cs.client.receiver.holdWithCheckDuration = 0;
			return;
		}
		cs.client.receiver.holdWithCheckDuration = 0;
		if (LOG.isDebugEnabled()) {
			LOG.debug("Setting back the transaction to ready state - " + stopTxnNo);
		}
		cs.status = ColdServerUtil.STATUS_READY;
		cs.txnStatuses.put(stopTxnNo, ColdServerUtil.STATUS_READY);
	}

	/**
	 * Runs a fixed script path on its own; any failure is logged and the JVM exits with status 1.
	 */
	public static void main(String[] args) {
		try { // Run the backup script
			// using the Runtime exec method:
			LOG.debug("Running the backup script");
			Process p = Runtime.getRuntime().exec("c:\\cold.bat");
			LOG.debug("Process is created");
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p
					.getInputStream()));

			String s = null;
			// read the output from the command
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}
			if (p.waitFor() != 0) {
				throw new IOException("The backup script failed.");
			}
			LOG.debug("Backup is complete");
		} catch (Exception ex) {
			LOG.fatal(ex);
			System.exit(1);
		}
	}
}
