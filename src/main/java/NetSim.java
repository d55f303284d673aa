import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Starts the Petri net simulator: loads the PNML file named by args[0], connects to the testbed on
 * 127.0.0.1 port 7999 and opens PNSimFrame.
 */
public class NetSim {
	/** Holds the testbed socket and the encoder that PNSimFrame sends its messages with. */
	public static class SISSender {
		public final Socket S;
		public final MsgEncoder ME = new MsgEncoder();

		public SISSender(Socket s) {
			S = s;
		}
	}

	/**
	 * Reads the messages that come in from the testbed, until the server closes the connection.
	 */
	public static class SISThread extends Thread {
		/** Set by each incoming message; SimThread spends its next step on a repaint only and clears it. */
		public volatile boolean Refresh = false;
		private final Socket socket;

		public SISThread(Socket s) {
			socket = s;
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while (in.readLine() != null)
					Refresh = true;
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		PnmlData pnml = new PnmlData(args[0]);
		Socket s = new Socket("127.0.0.1", 7999);
		SISThread inThread = new SISThread(s);
		SISSender outThread = new SISSender(s);
		inThread.start();
		new PNSimFrame(pnml, inThread, outThread);
	}
}
