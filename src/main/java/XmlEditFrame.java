/*
 * Swing window that edits the key/value message a PNTransition sends when it fires, held in
 * Trans.OnFire. The constructor snapshots that message into InitialState, builds four stacked
 * rows, and turns each pair into a key field and value field through initWithData. Buttons and
 * focus-lost events write changes straight into Trans.OnFire and set needsSave. On close the user
 * chooses to keep the edits through Trans.updateOnFire, to restore InitialState, or to cancel.
 * noClose is raised around modal dialogs so that windowLostFocus does not take focus back from
 * them.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Editor window for the Xml msg sent by a transition
 */
public class XmlEditFrame extends JFrame implements WindowFocusListener, WindowListener, ActionListener, FocusListener {
	/**
	 * Key field of one row; key holds the name stored in the list, which can differ from the
	 * field's text until focusLost commits a rename, and val is the paired value field.
	 */
	class KVKeyField extends JTextField{
		KeyValueList kvl;
  		String key;
    	JTextField val;
		public KVKeyField(KeyValueList kvl,String key,JTextField valField) {
 			this.kvl=kvl;
    		this.key=key;
    		val=valField;
    		setText(key);
    		// The value field always shows the list's value for key, replacing any text the field
    		// was built with.
    		val.setText(kvl.getValue(key));
		}
	}
	/**
	 * Static, so every edit window shares one chooser and its current directory.
	 */
	static final JFileChooser FileChooser = new JFileChooser();
	final PNSimFrame ParentFrame;
	final PNTransition Trans;
	
	GridBagLayout mainLayout = new GridBagLayout();
	GridLayout msgIdLayout = new GridLayout(1,2);
	GridBagLayout kvLayout = new GridBagLayout();
	/**
	 * With gridx fixed and gridy left RELATIVE, each key goes below the previous key in column 0
	 * and each value below the previous value in column 1, so pairs added key-then-value line up
	 * in rows.
	 */
	GridBagConstraints keySetup = new GridBagConstraints();
	GridBagConstraints valSetup = new GridBagConstraints();
	GridLayout ctrlLayout = new GridLayout(2,2);
	
	JPanel mainPanel = new JPanel(mainLayout);
	JPanel infoPanel = new JPanel();
	JPanel msgIdPanel = new JPanel(msgIdLayout);
	JPanel kvPanel = new JPanel(kvLayout);
	JScrollPane kvScroll = new JScrollPane(kvPanel);
	JPanel ctrlPanel = new JPanel(ctrlLayout);
	
	JLabel infoLabel = new JLabel();
	JLabel msgIdLabel = new JLabel("MsgID: ");
	JTextField msgIdTxt = new JTextField();
	
	ArrayList<KVKeyField> keys = new ArrayList<KVKeyField>();
	
	JButton addBtn = new JButton("Add Key/Value");
	JButton loadBtn = new JButton("Load Xml Msg...");
	JButton clearBtn = new JButton("Clear Msg");
	
	/**
	 * True while a modal dialog or chooser is open, so windowLostFocus leaves focus with it.
	 */
	private boolean noClose = false;
	/**
	 * Set by every change to Trans.OnFire and read only in windowClosing.
	 */
	private boolean needsSave=false;
	/**
	 * Snapshot of the message when the window opened, or null if there was none; restored when the
	 * user declines to save.
	 */
	final KeyValueList InitialState;
	
	/**
	 * Create a new Xml Edit Frame
	 * 
	 * @param simFrame - The parent frame
	 * @param targetTrans - The transition whose msg is edited
	 */
	public XmlEditFrame(PNSimFrame simFrame,PNTransition targetTrans){
		super();
		ParentFrame=simFrame;
		Trans=targetTrans;
		if (Trans.OnFire!=null)
		{
			// The pairs go into a new list so that in-place edits to Trans.OnFire leave the
			// snapshot unchanged.
			InitialState=new KeyValueList();
			for (int i=0;i<Trans.OnFire.size();i++)
			{
				InitialState.addPair(Trans.OnFire.keyAt(i), Trans.OnFire.valueAt(i));	
			}
		}
		else 
			InitialState=targetTrans.OnFire;
		this.setTitle("Xml Msg Edit - ("+Trans.Id+")");
		add(mainPanel);
		
		// One constraints object is reused for all four rows. Only the scroll pane in row 2 gets
		// weighty 1, so it alone takes extra height when the window is resized.
		GridBagConstraints mainSetup = new GridBagConstraints();
		mainSetup.weightx=1;
		mainSetup.gridwidth=1;
		mainSetup.gridheight=1;
		mainSetup.gridx=0;
		mainSetup.ipady=5;

		mainSetup.anchor=GridBagConstraints.NORTH;
		mainSetup.fill=GridBagConstraints.HORIZONTAL;
		mainSetup.gridy=0;
		mainSetup.weighty=0;
		mainPanel.add(infoPanel,mainSetup);
		
		mainSetup.anchor=GridBagConstraints.NORTH;
		mainSetup.fill=GridBagConstraints.HORIZONTAL;
		mainSetup.gridy=1;
		mainSetup.weighty=0;
		mainPanel.add(msgIdPanel,mainSetup);
		
		mainSetup.anchor=GridBagConstraints.CENTER;
		mainSetup.fill=GridBagConstraints.BOTH;
		mainSetup.gridy=2;
		mainSetup.weighty=1;
		mainPanel.add(kvScroll,mainSetup);
	
		mainSetup.anchor=GridBagConstraints.SOUTH;
		mainSetup.fill=GridBagConstraints.HORIZONTAL;
		mainSetup.gridy=3;
		mainSetup.weighty=0;
		mainPanel.add(ctrlPanel,mainSetup);
	
		infoPanel.add(infoLabel);
		infoLabel.setText("Msg sent by Transition "+Trans.Id+": ");
		if (Trans.OnFire==null)
		{
			infoLabel.setText(infoLabel.getText()+"none set");	
		}
		
		msgIdPanel.add(msgIdLabel);
		msgIdPanel.add(msgIdTxt);	
		
		// Preferred size that pack uses for the key/value area.
		kvScroll.setPreferredSize(new Dimension(300,150));
		keySetup.fill=GridBagConstraints.HORIZONTAL;
		keySetup.weightx=.5;
		keySetup.gridx=0;
		valSetup.fill=GridBagConstraints.HORIZONTAL;
		valSetup.weightx=1;
		valSetup.gridx=1;
		
		addBtn.setActionCommand("add");
		loadBtn.setActionCommand("load");
		clearBtn.setActionCommand("clear");
		addBtn.addActionListener(this);
		loadBtn.addActionListener(this);
		clearBtn.addActionListener(this);
		
		ctrlPanel.add(addBtn);
		ctrlPanel.add(loadBtn);
		ctrlPanel.add(clearBtn);
				
		// Without a message, the MsgID field and Clear stay disabled until Add or Load creates
		// one.
		if (Trans.OnFire!=null){
			initWithData(Trans.OnFire);
		}
		else{
			initWithoutData();
		}
		// The window does not close by itself; windowClosing decides whether to dispose it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		msgIdTxt.addFocusListener(this);
		addWindowFocusListener(this);
		addWindowListener(this);
		
		// Opens beside the parent's right edge, level with its top.
		setLocation(ParentFrame.getX()+ParentFrame.getWidth(),ParentFrame.getY());
		pack();
		setVisible(true);
	}
	
	/**
	 * Routes the "MsgID" pair to msgIdTxt and turns every other pair into a row. Each key and
	 * value field reports to focusLost so edits reach the list.
	 */
	void initWithData(KeyValueList kv){
		for (int i=0;i<kv.size();i++){
			String k = kv.keyAt(i);
			if ("MsgID".equals(k))
			{
				msgIdTxt.setText(kv.getValue(k));
			}
			else
			{
				keys.add(new KVKeyField(kv,k,new JTextField(kv.getValue(k))));
			
				kvPanel.add(keys.get(keys.size()-1),keySetup);
				kvPanel.add(keys.get(keys.size()-1).val,valSetup);
				
				keys.get(keys.size()-1).addFocusListener(this);
				keys.get(keys.size()-1).val.addFocusListener(this);
			}
		}
	}
	
	void initWithoutData(){
		msgIdTxt.setEnabled(false);
		clearBtn.setEnabled(false);
	}
	
	/**
	 * A cancelled prompt passes null, and non-numeric input is not an integer; either case throws
	 * NumberFormatException and leaves OnFire unchanged. Entering "7" creates the list if needed
	 * and stores "7" under MsgID.
	 */
	void promptForMsgId(){
		try{
			noClose=true;
			int id = Integer.parseInt(JOptionPane.showInputDialog("Enter the MsgID for the Xml Msg:"));
			if (Trans.OnFire==null)
			{
				Trans.OnFire=new KeyValueList();
				Trans.OnFire.addPair("MsgID", "");
			}
			Trans.OnFire.setValue(Trans.OnFire.lookupKey("MsgID"), ""+id);
			msgIdTxt.setEnabled(true);
			msgIdTxt.setText(""+id);
			// Drops the "none set" suffix the constructor adds when there is no message.
			infoLabel.setText(infoLabel.getText().replaceAll("none set", ""));
			clearBtn.setEnabled(true);
		}
		catch(NumberFormatException e){}
		// Reached after both success and failure, so focus locking always resumes.
		noClose=false;
	}
		
	/**
	 * Removes the pair from the model and from keys but leaves its fields on the panel; callers
	 * remove them.
	 */
	void removeKVPair(KVKeyField kf){
		Trans.OnFire.removePair(kf.key);
		needsSave=true;
		keys.remove(kf);
	}
	
	void doSave(){
		
	}

	/** Ignore focus events
	 * 
	 */
	public void windowGainedFocus(WindowEvent arg0) {
	}

	/** Used to force window to stay focused until taken care of
	 * 
	 */
	public void windowLostFocus(WindowEvent arg0) {
		// Pulls focus back unless a dialog opened by this window holds it.
		if (noClose)
			return;
		requestFocus();
	}

	/* Manage button actions
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The command is checked against each branch in turn, and every path reaches pack and
		// repaint.
		if ("add".equals(e.getActionCommand()))
		{
			//add a new key/value pair
			if (Trans.OnFire==null){
				promptForMsgId();
				// The MsgID prompt was cancelled or invalid, so no pair is added.
				if (Trans.OnFire==null)
					return;
			}
			String dummyKey = "key";
			int i;
			// Finds the lowest unused "keyN". With key0 and key1 present, i stops at 2 and "key2"
			// is added with an empty value.
			for(i=0;Trans.OnFire.lookupKey(dummyKey+i)>=0;i++){}
			Trans.OnFire.addPair(dummyKey+i, "");
			needsSave=true;
			keys.add(new KVKeyField(Trans.OnFire,dummyKey+i,new JTextField()));

			kvPanel.add(keys.get(keys.size()-1),keySetup);
			kvPanel.add(keys.get(keys.size()-1).val,valSetup);
	
			keys.get(keys.size()-1).addFocusListener(this);
			keys.get(keys.size()-1).val.addFocusListener(this);
		}
		if ("load".equals(e.getActionCommand()))
		{
			// Lets the file chooser, and the error message below, keep focus.
			noClose=true;
			int returnVal = FileChooser.showOpenDialog(this);

	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            try{
	            	File f = FileChooser.getSelectedFile();
	            	BufferedReader rdr = new BufferedReader(new FileReader(f));
	            	String line;
	            	StringBuilder xmlMsg = new StringBuilder();
	            	// readLine strips line breaks, so the lines are joined with nothing between
	            	// them before parseXmlMsg.
	            	while((line=rdr.readLine())!=null)
	            		xmlMsg.append(line);
	            	rdr.close();
	            	KeyValueList newKvl = PNTransition.parseXmlMsg(xmlMsg.toString());
	            	Trans.OnFire=newKvl;
	            	needsSave=true;
	            	// Old rows come off the panel before rows are rebuilt from the loaded list.
	            	for (KVKeyField tf:keys)
	            	{
	            		kvPanel.remove(tf);
	            		kvPanel.remove(tf.val);
	            	}
	            	keys.clear();
	            	initWithData(Trans.OnFire);	            		
	            	// A transition that had no message now has one to edit and clear.
	            	msgIdTxt.setEnabled(true);
	            	infoLabel.setText(infoLabel.getText().replaceAll("none set", ""));
	            	clearBtn.setEnabled(true);
	            }catch(Throwable t){
	            	JOptionPane.showMessageDialog(ParentFrame,"An error occurred: "+t);
	            }
	        }
	        noClose=false;
		}
		if ("clear".equals(e.getActionCommand()))
		{
			noClose=true;
			// Only Yes clears the message; No, Cancel or closing the prompt keep it.
			int res=JOptionPane.showConfirmDialog(this, "You are about to delete a Msg action from Transition "+Trans.Id+".  This cannot be undone, are you sure?");
			if (res==JOptionPane.YES_OPTION){
				Trans.OnFire=null;
				needsSave=true;
				for (KVKeyField tf:keys)
            	{
            		kvPanel.remove(tf);
            		kvPanel.remove(tf.val);
            	}
            	keys.clear();
            	msgIdTxt.setText("");
				msgIdTxt.setEnabled(false);
			}
			noClose=false;
		}
		pack();
		repaint();
	}

	/** Ignore focus events
	 * 
	 */
	public void focusGained(FocusEvent arg0) {}

	/** Used to trigger key/value edits
	 */
	public void focusLost(FocusEvent arg0){
		// Focus left either a row field or the MsgID field; each case is handled separately.
		if (!arg0.getComponent().equals(msgIdTxt)){
			for (int i=0;i<keys.size();i++){
				KVKeyField kvf = keys.get(i);
				if (arg0.getComponent().equals( kvf.val)){
					String newVal = kvf.val.getText();
					// Writes the value only when it differs, finding the pair by the key field's
					// text.
					if (!newVal.equals(Trans.OnFire.getValue(kvf.getText()))){
						Trans.OnFire.setValue(Trans.OnFire.lookupKey(kvf.getText()), newVal);
						needsSave=true;
					}
				}
				else if (arg0.getComponent().equals(kvf)){
					String key = kvf.getText().trim();
					// An unchanged key needs no work and ends the scan.
					if (key.equals(kvf.key))
						break;
					// A name already in the list is refused and the field reverts to the stored
					// key.
					if (Trans.OnFire.lookupKey(key)>=0){
						JOptionPane.showMessageDialog(this, "This is a duplicate Key");
						kvf.setText(kvf.key);
						return;
					}
					removeKVPair(kvf);
					// Clearing a key's text deletes the pair and takes its row off the panel.
					if (key.length()<1){
						kvPanel.remove(kvf.val);
						kvPanel.remove(kvf);
						repaint();
						return;
					}
					else{
						// A rename removes the old pair and adds the new name with the current
						// value, so both the pair and its row move to the end.
						Trans.OnFire.addPair(key, kvf.val.getText());
						kvf.key=key;
						kvf.setText(key);
						keys.add(kvf);
					}
				}
			}
		}
		else {
			try{
				// Text that is not an integer, such as "abc", makes parseInt throw, and the field
				// reverts to the stored MsgID.
				int newMsgId = Integer.parseInt(msgIdTxt.getText());
				if (newMsgId!=Integer.parseInt(Trans.OnFire.getValue("MsgID"))){
					Trans.OnFire.setValue(Trans.OnFire.lookupKey("MsgID"), newMsgId+"");
					needsSave=true;
				}
			}catch(Exception e){
				msgIdTxt.setText(Trans.OnFire.getValue("MsgID"));
			}
		}
	}

	public void windowActivated(WindowEvent arg0) {
		
	}

	public void windowClosed(WindowEvent arg0) {}

	public void windowClosing(WindowEvent arg0) {
		// Without changes the window closes at once.
		if (needsSave){
			this.setVisible(true);
			int resp=JOptionPane.showConfirmDialog(this, "Do you wish to save changes?");
			// Cancel, or closing the prompt, keeps the window open with edits intact.
			if (resp==JOptionPane.CANCEL_OPTION || resp==JOptionPane.CLOSED_OPTION)
				return;
			else if (resp==JOptionPane.YES_OPTION){
				// Yes commits through updateOnFire with the parent's PNData.
				Trans.updateOnFire(ParentFrame.PNData);
			}else if (resp==JOptionPane.NO_OPTION)
				Trans.OnFire=InitialState;
		}
		// Reached after Yes, after No, or when nothing changed.
		setVisible(false);
		this.dispose();
	}

	public void windowDeactivated(WindowEvent arg0) {}

	public void windowDeiconified(WindowEvent arg0) {
		
	}

	public void windowIconified(WindowEvent arg0) {
		
	}

	public void windowOpened(WindowEvent arg0) {
		
	}

	
}//end XmlEditFrame
