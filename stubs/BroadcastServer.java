/*
 * A stand-in for the broadcast server, which belongs to the master side and is not in this
 * project. It serves one file of units, one <r>...</r> unit a line, to every client that plugs
 * in with the passcode, then goes on sending what is appended to the file.
 *
 * java -cp "target/classes:target/lib/*" stubs/BroadcastServer.java PORT UNITS_FILE
 */
import com.lanvivik.dao.replication.ipc.ColdServerUtil;
import com.lanvivik.dao.replication.ipc.INTENT;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class BroadcastServer {

	private static final Logger LOG = Logger.getLogger(BroadcastServer.class);

	public static void main(String[] args) throws IOException {
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1"));
		LOG.debug("Broadcasting " + args[1] + " on " + ss.getLocalSocketAddress());
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s, args[1])).start();
		}
	}

	private static void serve(Socket s, String unitsFile) {
		try (s; InputStream in = new FileInputStream(unitsFile)) {
			String plug = ColdServerUtil.read(s, new byte[1024]);
			OutputStream out = s.getOutputStream();
			if (!(INTENT.PLUG + INTENT.PASSCODE).equals(plug)) {
				LOG.warn("Rejecting " + plug);
				out.write(INTENT.RES_REJECTED);
				return;
			}
			LOG.debug(s.getRemoteSocketAddress() + " is plugged in");
			byte[] buf = new byte[16 * 1024];
			while (true) {
				int n = in.read(buf);
				if (n > 0) {
					out.write(buf, 0, n);
				} else {
					Thread.sleep(200);
				}
			}
		} catch (IOException | InterruptedException ex) {
			LOG.debug(s.getRemoteSocketAddress() + " is gone: " + ex);
		}
	}
}
