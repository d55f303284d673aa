import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a KeyValueList to the testbed as one line: its keys and values in order, joined by "$$$".
 */
public class MsgEncoder {
	/**
	 * Send one message, then flush. The stream stays open for the next message.
	 * @param msg
	 * @param out
	 * @throws IOException
	 */
	public void sendMsg(KeyValueList msg, OutputStream out) throws IOException {
		final String delimiter = "$$$";
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < msg.size(); i++) {
			if (i > 0)
				line.append(delimiter);
			line.append(msg.keyAt(i)).append(delimiter).append(msg.valueAt(i));
		}
		line.append('\n');
		out.write(line.toString().getBytes());
		out.flush();
	}
}
