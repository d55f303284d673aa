import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Shows the details of a place or transition clicked in PNSimFrame; a transition's window opens
 * the editor of its Xml msg.
 */
public class PNDetailFrame extends JFrame implements ActionListener {
	final PNSimFrame ParentFrame;
	/** The transition shown, or null for a place. */
	final PNTransition Trans;

	JButton editBtn = new JButton("Edit Xml Msg...");

	public PNDetailFrame(PNSimFrame simFrame, PNPlace place) {
		this(simFrame, null, place.Id, place.toString());
	}

	public PNDetailFrame(PNSimFrame simFrame, PNTransition trans) {
		this(simFrame, trans, trans.Id, trans.toString());
	}

	private PNDetailFrame(PNSimFrame simFrame, PNTransition trans, String id, String details) {
		ParentFrame = simFrame;
		Trans = trans;
		setTitle("Details - (" + id + ")");
		add(new JLabel(details), BorderLayout.CENTER);
		if (Trans != null) {
			editBtn.addActionListener(this);
			add(editBtn, BorderLayout.SOUTH);
		}
		// Closing disposes this window alone; the simulation runs on.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Opens just below the parent frame, left edges aligned. The caller makes it visible.
		setLocation(ParentFrame.getX(), ParentFrame.getY() + ParentFrame.getHeight());
		pack();
	}

	/** Open the editor of the transition's Xml msg; it makes itself visible. */
	public void actionPerformed(ActionEvent e) {
		new XmlEditFrame(ParentFrame, Trans);
	}
}
