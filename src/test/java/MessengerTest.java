/*
 * Drives messenger against a server socket that the test binds on port 7999, and reads what it
 * shows and sends: the connect exchange, sending the messages of a list file, a list file that
 * does not exist, and the error shown when no server listens. The sending test plays the server
 * side on the test thread while messenger's constructor runs on another. Components are found by
 * walking the window's container tree with find.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * messenger's jobs, the test acting as the testbed on port 7999. Tests run from target/, as the
 * README starts messenger.
 */
class MessengerTest {
	/** The first component of this type in the container. */
	static <T> T find(Container c, Class<T> type) {
		// Depth first in component order: a child is checked before its own descendants, so the
		// first match in that order wins; null when none matches.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void connectsThenSendsList() throws Exception {
		// The port is bound before messenger is created so that its connect succeeds; closing it
		// at the end frees 7999 for the other tests.
		try (ServerSocket server = new ServerSocket(7999)) {
			// messenger's constructor waits for the acknowledgement, so it runs beside the server side.
			CompletableFuture<messenger> started = CompletableFuture.supplyAsync(messenger::new);
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// The first line messenger sends must carry MsgID 23.
				assertTrue(in.readLine().startsWith("MsgID$$$23$$$"));
				// Autoflush plus println delivers the reply as one whole line; it carries MsgID
				// 26.
				new PrintStream(s.getOutputStream(), true).println("MsgID$$$26$$$Description$$$Connection acknowledged");
				// The timeout makes an unanswered constructor fail the test instead of hanging it.
				messenger m = started.get(10, TimeUnit.SECONDS);
				JTextArea jta = find(m.getContentPane(), JTextArea.class);
				JTextField jtf = find(m.getContentPane(), JTextField.class);
				assertTrue(jta.getText().contains("Recieved acknowledgement message"));

				jtf.setText("examples/messages.txt");
				// postActionEvent fires the field's action listeners as Enter would; the list path
				// resolves against the working directory.
				jtf.postActionEvent();
				// Each listed message arrives as its own line, in list order.
				assertEquals("MsgID$$$30$$$Description$$$Sensor reading$$$Temperature$$$21$$$Unit$$$C", in.readLine());
				assertEquals("MsgID$$$31$$$Description$$$Alert$$$Level$$$high", in.readLine());
				assertTrue(jta.getText().contains("../examples/msg2.xml"));

				jtf.setText("examples/missing.txt");
				jtf.postActionEvent();
				assertTrue(jta.getText().contains("File Do Not Exists! Please Re-enter the File List Name!"));
				m.dispose();
			}
		}
	}

	@Test
	void showsConnectionErrorWithoutServer() {
		// No server listens here, so the constructor returns after the connect fails, with the
		// exception shown in the text area.
		messenger m = new messenger();
		JTextArea jta = find(m.getContentPane(), JTextArea.class);
		assertTrue(jta.getText().contains("java.net.ConnectException"));
		// A list entered without a connection sends nothing, and says so.
		JTextField jtf = find(m.getContentPane(), JTextField.class);
		jtf.setText("examples/messages.txt");
		jtf.postActionEvent();
		assertTrue(jta.getText().contains("Not connected to the server, nothing sent!"));
		m.dispose();
	}
}
