/*
 * Stand-in for the testbed server, which is another program that this project does not hold.
 * It serves messenger and NetSim here. Start it with: java stubs/SISServer.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Stand-in testbed server on port 7999: each line is one message of keys and values joined by
 * "$$$". A Connect message (MsgID 23) is acknowledged to its sender with MsgID 26; every other
 * message is passed on to every other connected client.
 */
public class SISServer {
	static final ArrayList<PrintStream> Clients = new ArrayList<PrintStream>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(7999);
		System.out.println("Testbed stand-in listening on port 7999");
		for (int n = 1; ; n++) {
			Socket s = server.accept();
			final int number = n;
			new Thread(() -> serve(s, number)).start();
		}
	}

	/** Read one client's messages until it disconnects. */
	static void serve(Socket s, int number) {
		String sender = "client " + number;
		PrintStream out = null;
		try {
			out = new PrintStream(s.getOutputStream(), true);
			synchronized (Clients) {
				Clients.add(out);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				String[] kv = line.split("\\$\\$\\$");
				String msgId = null, name = null;
				for (int i = 0; i + 1 < kv.length; i += 2)
					if (kv[i].equals("MsgID"))
						msgId = kv[i + 1];
					else if (kv[i].equals("Name"))
						name = kv[i + 1];
				if ("23".equals(msgId) && name != null)
					sender = name;
				System.out.println(sender + ": " + line);
				if ("23".equals(msgId)) {
					out.println("MsgID$$$26$$$Description$$$Connection acknowledged");
					continue;
				}
				synchronized (Clients) {
					for (PrintStream c : Clients)
						if (c != out)
							c.println(line);
				}
			}
		} catch (IOException e) {
			System.out.println(sender + ": " + e);
		} finally {
			synchronized (Clients) {
				Clients.remove(out);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
