/*
 * Starts the simulator through NetSim.main against a server socket that the test binds on port
 * 7999, then checks in a fixed order the first firing message and the token's path, SISThread's
 * refresh flag, selection by click with its detail windows, editing a transition's message, and
 * loading one from a file. All tests share the one PNSimFrame and connection made in start, so
 * each sees the net, windows and messages that earlier ones left; @Order keeps that sequence.
 * Swing work that opens modal dialogs is queued on the event thread, and the test polls with
 * waitFor until windows show.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The simulator as NetSim starts it on the README's example net, the test acting as the testbed on
 * port 7999: simulation, inspection and the editing of a transition's message.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetSimTest {
	static ServerSocket server;
	/** The testbed's side of NetSim's connection. */
	static Socket testbed;
	static PNSimFrame sim;

	@BeforeAll
	static void start() throws Exception {
		// Bound before main, whose connect would otherwise fail.
		server = new ServerSocket(7999);
		NetSim.main(new String[] { "../examples/net.pnml" });
		// accept returns the testbed end of NetSim's socket; the 10 second read timeout makes a
		// silent simulator fail readLine rather than block the run.
		testbed = server.accept();
		testbed.setSoTimeout(10000);
		// If several PNSimFrames were open the last one listed would be kept; sim stays null if
		// none is.
		for (Frame f : Frame.getFrames())
			if (f instanceof PNSimFrame)
				sim = (PNSimFrame) f;
	}

	@AfterAll
	static void stop() throws Exception {
		// Disposes every frame, detail windows and editors opened by the tests included, before
		// closing both sockets.
		for (Frame f : Frame.getFrames())
			f.dispose();
		testbed.close();
		server.close();
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times with 50 ms sleeps, about 5 seconds; it returns quietly on
		// timeout, so the caller's assertion reports the failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	@Order(1)
	void simulatesExampleNet() throws Exception {
		// The title ends with the net id in parentheses.
		assertTrue(sim.getTitle().endsWith("(example-net)"));
		BufferedReader fromSim = new BufferedReader(new InputStreamReader(testbed.getInputStream()));
		// t1 fires first, since p1 starts with the token, and reports the move as one line.
		assertEquals("MsgID$$$101$$$Description$$$Transition t1 fired$$$From$$$p1$$$To$$$p2", fromSim.readLine());
		PNPlace p3 = (PNPlace) sim.PNData.getNodeById("p3");
		// The simulation runs on its own thread, so the token's arrival in p3 is waited for rather
		// than assumed.
		waitFor(() -> p3.HasToken);
		assertTrue(p3.HasToken);
		assertFalse(((PNPlace) sim.PNData.getNodeById("p1")).HasToken);
	}

	@Test
	@Order(2)
	void incomingMessageSetsRefresh() throws Exception {
		// A separate pair of sockets on a free port (0) tests SISThread without touching NetSim's
		// connection.
		try (ServerSocket local = new ServerSocket(0);
				Socket client = new Socket("127.0.0.1", local.getLocalPort());
				Socket peer = local.accept()) {
			NetSim.SISThread in = new NetSim.SISThread(client);
			in.start();
			new PrintStream(peer.getOutputStream(), true).println("MsgID$$$26$$$Description$$$Connection acknowledged");
			waitFor(() -> in.Refresh);
			assertTrue(in.Refresh);
			// The thread ends when the server closes the connection.
			peer.close();
			// Closing the peer makes readLine return null, which ends the loop and the thread; the
			// join is bounded to 5 seconds.
			in.join(5000);
			assertFalse(in.isAlive());
		}
	}

	/**
	 * Counts visible detail windows; tests compare counts before and after, because earlier
	 * windows may still be open.
	 */
	static int shownDetails() {
		int n = 0;
		for (Frame f : Frame.getFrames())
			if (f instanceof PNDetailFrame && f.isVisible())
				n++;
		return n;
	}

	static void click(java.awt.Point p) {
		// Sends MOUSE_CLICKED with click count 1 straight to the content pane, at a point in its
		// coordinates.
		sim.getContentPane().dispatchEvent(new MouseEvent(sim.getContentPane(), MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false));
	}

	@Test
	@Order(3)
	void clickSelectsAndShowsDetails() {
		PNPlace p2 = (PNPlace) sim.PNData.getNodeById("p2");
		PNTransition t2 = (PNTransition) sim.PNData.getNodeById("t2");
		int shown = shownDetails();
		// The offset (10, 10) lies about 14.1 from p2's center, inside Radius 15, so it hits p2.
		click(new java.awt.Point(p2.Position.x + 10, p2.Position.y + 10));
		assertSame(p2, sim.selected);
		click(new java.awt.Point(t2.Position.x + 4, t2.Position.y - 15));
		assertSame(t2, sim.selected);
		// Each of the two hits opened one detail window.
		assertEquals(shown + 2, shownDetails());
		// A click on empty space clears the selection and opens no window.
		click(new java.awt.Point(10, 10));
		assertNull(sim.selected);
		assertEquals(shown + 2, shownDetails());
	}

	/** The editor that the transition's detail window opens. */
	static XmlEditFrame openEditor(PNTransition trans) {
		// The detail window is never shown; its button opens the editor, which is found by its
		// Trans being this transition, or null.
		new PNDetailFrame(sim, trans).editBtn.doClick();
		XmlEditFrame edit = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof XmlEditFrame && ((XmlEditFrame) f).Trans == trans)
				edit = (XmlEditFrame) f;
		return edit;
	}

	@Test
	@Order(4)
	void editsTransitionMessage() {
		PNTransition t1 = (PNTransition) sim.PNData.getNodeById("t1");
		XmlEditFrame edit = openEditor(t1);

		// t1 has a message, so "add" asks for no MsgID.
		edit.addBtn.doClick();
		// The row added last is the one just made.
		XmlEditFrame.KVKeyField row = edit.keys.get(edit.keys.size() - 1);
		row.val.setText("fast");
		// focusLost is called directly because no real focus change takes place; the value is set
		// before the key, and the assertions below check that no pair is left under key0.
		edit.focusLost(new FocusEvent(row.val, FocusEvent.FOCUS_LOST));
		row.setText("Speed");
		edit.focusLost(new FocusEvent(row, FocusEvent.FOCUS_LOST));
		edit.msgIdTxt.setText("102");
		edit.focusLost(new FocusEvent(edit.msgIdTxt, FocusEvent.FOCUS_LOST));

		assertEquals("fast", t1.OnFire.getValue("Speed"));
		assertEquals(-1, t1.OnFire.lookupKey("key0"));
		assertEquals("102", t1.OnFire.getValue("MsgID"));
	}

	/** The dialog that the editor's button or close opened, once it shows. */
	static Window shownDialog(XmlEditFrame owner) throws InterruptedException {
		// A one-element array lets the lambda store the window it finds.
		Window[] dialog = new Window[1];
		// Takes a showing window owned by the editor; returns null if none shows within about 5
		// seconds.
		waitFor(() -> {
			for (Window w : owner.getOwnedWindows())
				if (w.isShowing())
					dialog[0] = w;
			return dialog[0] != null;
		});
		return dialog[0];
	}

	@Test
	@Order(5)
	void loadsMessageThenKeepsItWhenPromptIsClosed() throws Exception {
		PNTransition t2 = (PNTransition) sim.PNData.getNodeById("t2");
		XmlEditFrame editor = openEditor(t2);

		// t2 has no message: one loaded from a file can then be edited and cleared.
		XmlEditFrame.FileChooser.setSelectedFile(new File("../examples/msg1.xml").getAbsoluteFile());
		// invokeLater, since the click shows a modal chooser that would block the test thread;
		// approving it once shown completes the load.
		SwingUtilities.invokeLater(editor.loadBtn::doClick);
		shownDialog(editor);
		SwingUtilities.invokeAndWait(XmlEditFrame.FileChooser::approveSelection);
		// An empty task run with invokeAndWait returns only after the events queued before it have
		// run.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("30", t2.OnFire.getValue("MsgID"));
		assertTrue(editor.msgIdTxt.isEnabled());
		assertTrue(editor.clearBtn.isEnabled());

		// Closing the save prompt itself, not a button, keeps the editor open with its edits.
		SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
		// Closing the editor opens a save prompt that it owns.
		Window prompt = shownDialog(editor);
		SwingUtilities.invokeAndWait(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !prompt.isShowing());
		SwingUtilities.invokeAndWait(() -> {});
		// Still displayable means the editor was not disposed.
		assertTrue(editor.isDisplayable());
		assertEquals("30", t2.OnFire.getValue("MsgID"));
	}
}
