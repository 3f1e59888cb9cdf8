package com.lanvivik.dao.replication.ipc;

import com.lanvivik.dao.DbConfig;
import com.lanvivik.dao.Pool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ColdServer implements Runnable {
	
	private static final Logger LOG = Logger.getLogger(ColdServer.class);
	
	ServerSocket ss = null;
	private static int MAX_CLIENTS = 10;
	
	private static ColdServer thisInstance = null;
	
	/*
	 * txnNo vs status.
	 * status could be in (READY, PROCESSING, ERROR)
	 */
	public Map<String, String> txnStatuses = new ConcurrentHashMap<String, String>();
	public String status = ColdServerUtil.STATUS_STOPPED;
	public long lastProcessingTime = 5000;
	public long lastTxnNo = 0;
	
	BroadcastClient client = null;
	
	private String broadcastServerIp = "";
	private int broadcastServerPort = 0;
	private String coldServerIp = "";
	private int coldServerPort = 0;
	private String backupScriptUri = "";
	
	
	private ColdServer()  {
	}
	
	private ColdServer(String coldServerIp, int coldServerPort, String broadcastServerIp, int broadcastServerPort, String backupScriptUri) throws UnknownHostException, IOException{
		this.coldServerIp = coldServerIp;
		this.coldServerPort = coldServerPort;
		this.broadcastServerIp = broadcastServerIp;
		this.broadcastServerPort = broadcastServerPort;
		this.backupScriptUri = backupScriptUri;
		ss = new ServerSocket(coldServerPort, MAX_CLIENTS, InetAddress.getByName(coldServerIp));
	}
	
	public static ColdServer getInstance(String coldServerIp, int coldServerPort, String broadcastServerIp, int broadcastServerPort, String backupScriptUri){
		if(null == thisInstance) {
			try {
				thisInstance = new ColdServer(coldServerIp, coldServerPort, broadcastServerIp, broadcastServerPort, backupScriptUri);
			} catch (Exception ex) {
				LOG.fatal(ex);
				System.exit(1);
			}
		}
		return thisInstance;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while(true) {
			Socket s = null;
			try {
				LOG.debug("\n\nWaitting to accept a command.");
				s = ss.accept();
				if(LOG.isDebugEnabled()){
					LOG.debug(s.getRemoteSocketAddress() + " is accepted");
				}
				byte[] readBuf = new byte[16*1024];
				String data = ColdServerUtil.read(s, readBuf);
				char intent = data.charAt(0);
				if(LOG.isDebugEnabled()){
					LOG.debug("Intent: " + intent);
				}
				switch(intent) {
				case INTENT.CAPTURE: 
					{
						//Get current transaction number 
						// Send it back to the client.
						ColdServerUtil.write(s, String.valueOf(snapshot()));
					}
					break;
				case INTENT.HOLD: 
					hold(3000);
					break;
				case INTENT.MONITOR: 
					String processedLastTxnId = data.substring(1);
					if(LOG.isDebugEnabled()){
						LOG.debug("Process the processedLastTxnId = " + processedLastTxnId);
					}
					String txnStatus = txnStatuses.get(processedLastTxnId);
					ColdServerUtil.write(s, txnStatus);
					break;
				case INTENT.STOP: 
					stop();
					break;
				default:
					ColdServerUtil.write(s, "-1");
					LOG.fatal("Unknown intention [" + intent + "]");
				}
			} catch (SocketException ex) {
				LOG.fatal(ex);
			} catch (IOException ex) {
				LOG.fatal(ex);
			} finally {
				if(null !=  s) {
					try {
						s.close();
					} catch(Exception ex){
						LOG.warn(ex);
					}
				}
			}
		}
	}
	
	/**
	 * Connects to the broadcast server and marks this server as ready
	 * once the broadcast client is running.
	 * @throws IOException 
	 */
	public void init() throws IOException{
		/*
		 * Connect with broadcast server with current as 0.
		 */
		client = BroadcastClient.getInstance(broadcastServerIp, broadcastServerPort);
		try{
			/*
			 * Give the broadcast client a moment before starting it.
			 */
			Thread.sleep(500);
		} catch (InterruptedException ex){
			LOG.warn(ex);
		}
		client.start(0L);
		if(client.isRunning){
			status = ColdServerUtil.STATUS_READY;
		}
	}
	
	/**
	 * Stop will stop the broadcast client processing. Also mark status as STOPPED.
	 */
	public void stop(){
		status = ColdServerUtil.STATUS_STOPPED;
		client.receiver.isProcessing = false; 
	}
	
	public void hold(long millis){
		client.hold(millis);
	}
	
	/** 
	 * Issue snapshot.
	 * This cold server will get broadcast server hold it.
	 * 
	 */
	public synchronized Long snapshot(){
		if(status == ColdServerUtil.STATUS_PROCESSING){
			return lastTxnNo;
		} else if(status != ColdServerUtil.STATUS_READY){
			/*
			 * if it in error, or stopped, then stop taking backup.
			 */
			return null;
		}
		LOG.debug("Taking the snapshot");
		status = ColdServerUtil.STATUS_PROCESSING;
		client.hold(lastProcessingTime);
		LOG.debug("The broadcast client is put on hold");
		while(client.receiver.isProcessing){
			try{
				Thread.sleep(100);
			} catch(InterruptedException ie){
				LOG.warn(ie);
			}
		}
		/*
		 *Once it in hold, 
		 * get last processing txnno and 
		 * use it to backup 
		 */
		long stopTxnNo = client.receiver.processor.getLastTxn();
		lastTxnNo = stopTxnNo;
		/*
		 * Start the backup process with the txn no
		 * The status will be at PROCESSING.
		 * Once done, it'll be set as READY, or as ERROR if the backup fails.
		 */
		String stopTxnNoS = Long.toString(stopTxnNo);
		LOG.debug("Cold backup server is starting up");
		/*
		 * Record the status for this txn id.
		 */
		txnStatuses.put(stopTxnNoS, status);
		ColdServerBackup csb = new ColdServerBackup(stopTxnNoS, this, backupScriptUri);
		Thread backupThread = new Thread(csb);
		backupThread.setDaemon(true);
		backupThread.start();
		LOG.debug("Sending back the last transaction.");
		return lastTxnNo;
	}
	
	public static void main(String [] args){
		if(args.length != 9){
			System.out.println("Total provided params are " + args.length);
			System.out.println("Usage::\ncom.oneline.dao.replication.ipc.ColdServer [jdbcdriver] [schema] [uid] [password] [cold host] [cold Port] [broadcast host] [broadcast Port] [backup script]");
			System.out.println("Exanple:\n com.lanvivik.dao.replication.ipc.ColdServer com.mysql.jdbc.Driver jdbc:mysql://localhost/replication root root localhost 9091 localhost 9090 c:\\cold.bat");
			System.exit(1);
		}
		try {
			DbConfig dbConfig = new DbConfig();
			dbConfig.DRIVER_NAME = args[0]; 
			dbConfig.CONNECTION_URL = args[1];
			dbConfig.DB_USER = args[2];
			dbConfig.DB_PASSWORD = args[3];
			dbConfig.IDEL_CONNECTION = 1;
			Pool.getInstance().start(dbConfig);
			ColdServer cs = ColdServer.getInstance(args[4], Integer.valueOf(args[5]), 
					args[6], Integer.valueOf(args[7]), 
					args[8]);
			cs.init();
			Thread csThread = new Thread(cs);
			csThread.setDaemon(true);
			csThread.start();
			Thread.currentThread().join();
		} catch (Exception ex){
			LOG.fatal(ex);
			System.exit(1);
		}
	}
}
