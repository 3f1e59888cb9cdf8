/*
 * Brings a client database up from the cold server's backup and then resumes replication. process
 * asks the cold server for a snapshot and polls that transaction's status once a second. When it
 * reads READY it runs a wakeup script, then starts the broadcast client from the returned
 * transaction number. Each exchange opens and closes its own connection, since the server closes
 * the socket after answering one command.
 */
package com.lanvivik.dao.replication.ipc;

import com.lanvivik.dao.DbConfig;
import com.lanvivik.dao.Pool;
import com.lanvivik.dao.replication.ShutdownHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class JumpStartClient {
	private static final Logger LOG = Logger.getLogger(JumpStartClient.class);
	
	private InetAddress coldServerAddr;
	private int coldServerPort;
	private String bcServer;
	private int bcServerPort;
	
	private Socket socket = null;
	private int timeoutMs = 2000;
	BroadcastClient bcClient = null;
	private byte[] readBuf = new byte[16*1024];
	
	static JumpStartClient thisInstance = null;
	
	/**
	 * Creates one shared instance on first call; later calls return it and ignore their arguments.
	 */
	public static JumpStartClient getInstance(String csHostName, int csPort, String bsHostName, int bsPort) throws IOException {
		if(null == thisInstance) {
			thisInstance = new JumpStartClient(InetAddress.getByName(csHostName), csPort, bsHostName, bsPort);
		}
		return thisInstance;
	}
	
	private JumpStartClient(){
	}
	
	private JumpStartClient(InetAddress csHost, int csPort, String bcHostName, int bcPort) throws IOException{
		this.coldServerAddr = csHost;
		this.coldServerPort = csPort;
		this.bcServer = bcHostName;
		this.bcServerPort = bcPort;
	}
	
	/**
	 * Connects with a 2000 ms timeout; unknown-host and timeout failures are reported to
	 * ShutdownHandler and rethrown as IOException, and other IOExceptions propagate directly.
	 */
	private void connect() throws IOException{
		try{
			SocketAddress sockaddr = new InetSocketAddress(coldServerAddr, coldServerPort);
			socket = new Socket();
			socket.connect(sockaddr, timeoutMs);
		}catch(UnknownHostException e) {
			ShutdownHandler.handleClientDown("Unknown host " + e.getMessage());
			throw new IOException(e.getMessage());
		}catch(SocketTimeoutException e) {
			ShutdownHandler.handleClientDown("Socket timedout " + e.getMessage());
			throw new IOException(e.getMessage());
		}
	}
	
	public void process(String wakeupScript) throws IOException{
		bcClient = BroadcastClient.getInstance(bcServer, bcServerPort);
		try {
			Thread.sleep(3000);
		} catch(InterruptedException ex){
		}
		connect();
		/*
		 * Ask the cold server for a snapshot and its last transaction number.
		 */
		ColdServerUtil.write(socket, INTENT.CAPTURE);
		// The reply is the server's snapshot result as text. If the server was neither READY nor
		// PROCESSING, it sends "null", which has no status entry, so the first poll also reads
		// "null" and throws.
		String lastTxnNo = ColdServerUtil.read(socket, readBuf);
		if(LOG.isDebugEnabled()){
			LOG.debug("Returned Txn No = " + lastTxnNo);
		}
		socket.close();
		while(true){
			connect();
			// The char and string concatenation gives, for example, "M42", and the server strips
			// the first character to look up "42".
			ColdServerUtil.write(socket,  INTENT.MONITOR + lastTxnNo);
			String state = ColdServerUtil.read(socket, readBuf);
			if(LOG.isDebugEnabled()){
				LOG.debug("The state is = " + state);
			}
			socket.close();
			if(!ColdServerUtil.STATUS_PROCESSING.equals(state)){
				// Any state other than PROCESSING or READY, such as ERROR, aborts with an
				// IOException.
				if(!ColdServerUtil.STATUS_READY.equals(state)){
					throw new IOException("The backup of transaction " + lastTxnNo + " is " + state);
				}
				if(LOG.isDebugEnabled()){
					LOG.debug("The db is backedup.. Get data files and start it using " + wakeupScript);
				}
				try { // Run the wakeup script
					// using the Runtime exec method:
					LOG.debug("Running the wakeup script");
					Process p = Runtime.getRuntime().exec(wakeupScript);
					LOG.debug("Process is created");
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(p
							.getInputStream()));

					String s = null;
					// read the output from the command
					while ((s = stdInput.readLine()) != null) {
						System.out.println(s);
					}
					// This IOException is caught just below, so a failed wakeup script exits the
					// JVM with status 1 instead of reaching the caller.
					if(p.waitFor() != 0){
						throw new IOException("The wakeup script failed.");
					}
					LOG.debug("Wake up is complete.");
				} catch (IOException | InterruptedException ex) {
					LOG.fatal(ex);
					System.exit(1);
				}
				break;
			}
			try {
				Thread.sleep(1000);
			} catch(Exception ex){
			}
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("Starting processing again from - " + lastTxnNo);
		}
		// Replication restarts from the transaction at which the backup was taken.
		bcClient.start(Long.valueOf(lastTxnNo));
	}
	
	public static void main(String [] args) {
		try {
			if(args.length != 9){
				System.out.println("Usage::\ncom.oneline.dao.replication.ipc.JumpStartClient [jdbcdriver] [schema] [uid] [password] [cold host] [cold Port] [broadcast host] [broadcast Port] [wakeup script]");
				System.out.println("Exanple:\ncom.oneline.dao.replication.ipc.JumpStartClient com.mysql.jdbc.Driver jdbc:mysql://localhost/client root root localhost 9091 localhost 9090 c:\\hot.bat");
				System.exit(1);
			}
			DbConfig dbConfig = new DbConfig();
			dbConfig.DRIVER_NAME = args[0]; 
			dbConfig.CONNECTION_URL = args[1];
			dbConfig.DB_USER = args[2];
			dbConfig.DB_PASSWORD = args[3];
			dbConfig.IDEL_CONNECTION = 1;
			Pool.getInstance().start(dbConfig);
			JumpStartClient client = JumpStartClient.getInstance(args[4], 
					Integer.valueOf(args[5]),
					args[6],
					Integer.valueOf(args[7]));
			client.process(args[8]);
			LOG.debug("The jump start is sucessful.");
			// Joining the current thread never returns, so main stays blocked indefinitely after
			// setup.
			Thread.currentThread().join();
		} catch (Exception ex){
			LOG.fatal(ex);
			System.exit(1);
		}
	}
}
