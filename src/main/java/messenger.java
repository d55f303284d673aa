import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Scanner;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Client window: connects to a local server on port 7999, sends a connect message, then sends one
 * message per XML file named in a list file.
 */
public class messenger extends JFrame implements ActionListener {
  /** Main method */
   public static void main(String[] args) {
    new messenger();
  }

  // Text field for the file list name
  private JTextField jtf = new JTextField();
  // Text area for displaying contents
  private JTextArea jta = new JTextArea();
  
  // IO streams
	private DataOutputStream outputToServer;
	private DataInputStream inputFromServer;

  /** Constructor */
  public messenger() {
  	// Panel to hold the label and text field
  	JPanel panel = new JPanel();
  	panel.setLayout(new BorderLayout());
  	panel.add(new JLabel("Enter XML File List Name"), BorderLayout.WEST);
  	panel.add(jtf, BorderLayout.CENTER);
  	jtf.setHorizontalAlignment(JTextField.RIGHT);
  
  	getContentPane().setLayout(new BorderLayout());
  	getContentPane().add(panel, BorderLayout.NORTH);
  	getContentPane().add(new JScrollPane(jta), BorderLayout.CENTER);
  	
  	jtf.addActionListener(this);  // Register listener
  	setTitle("messenger");
  	setSize(500, 300);
  	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  	setVisible(true);

	// One socket is opened here and reused for every file sent. If connecting fails,
	// outputToServer stays null.
	try {
	    // Create a socket to connect to the server
	    Socket socket = new Socket("127.0.0.1", 7999);
	    // Create an output stream to send data to the server
	    outputToServer = new DataOutputStream(socket.getOutputStream());
	    inputFromServer = new DataInputStream(socket.getInputStream());
	    PrintStream toServer = new PrintStream(outputToServer);
	    
	    //Connect to server
	    String msg = "MsgID$$$23$$$Description$$$Connect to server$$$Passcode$$$****$$$SecurityLevel$$$3$$$Name$$$messenger";

	    // Messages are alternating keys and values joined by "$$$", one message per line.
	    toServer.println(msg);
	    BufferedReader fromServer = new BufferedReader(new InputStreamReader(inputFromServer));
	    String strMsg = fromServer.readLine();
	    // "$" is a regex metacharacter, hence the escapes. Element 1 is the value of the reply's
	    // first key, which is compared against "26". A closed connection (null) or a reply with no
	    // delimiter is no acknowledgement.
	    String[] reply = strMsg == null ? new String[0] : strMsg.split("\\$\\$\\$");
	    if (reply.length > 1 && reply[1].matches("26")) {
	    	jta.append("Recieved acknowledgement message");
	   }
  } catch (IOException ex) {
      jta.append(ex.toString() + '\n');
  }  


  }
   /**
    * Flattens an XML file into the same "$$$" form. For example,
    * <MsgID>23</MsgID><Description>x</Description><Key>a</Key><Value>b</Value> gives
    * "MsgID$$$23$$$Description$$$x$$$a$$$b".
    */
   public String xmlParser(String s) throws IOException {
  	String parsedMsg = "", msg  = "";
  	BufferedReader fileReader = new BufferedReader(new FileReader(s));
  	final String delimiter = "$$$";
  	
   	//copy over the xml file as a string object to parse through later
   	while ((msg = fileReader.readLine()) != null) {
  		parsedMsg += msg;
  	}
  	fileReader.close();
    	
  	//Remove white spaces
  	parsedMsg = parsedMsg.trim();
  	
  	int startIndex, endIndex;
  	int keyEndIndex = 0, valueEndIndex = 0;
  	startIndex = parsedMsg.indexOf("<MsgID>");
 		// Text runs from the tag's '>' up to the next '<', so element text cannot contain nested
 		// tags.
 		startIndex = parsedMsg.indexOf(">", startIndex) + 1;
 		endIndex = parsedMsg.indexOf("<", startIndex);
 		msg = "MsgID" + delimiter + parsedMsg.substring(startIndex,endIndex).trim();
 		
    	// Description is searched only after the MsgID element.
    	startIndex = parsedMsg.indexOf("<Description>", endIndex);
 		startIndex = parsedMsg.indexOf(">", startIndex) + 1;
 		endIndex = parsedMsg.indexOf("<", startIndex);
 		msg += delimiter + "Description"+ delimiter + parsedMsg.substring(startIndex,endIndex).trim();
 		
 		keyEndIndex = endIndex;
 		valueEndIndex = endIndex;
 		
 		// Each Key is searched after the previous Value. A Key with no Value after it is appended
 		// alone and ends the loop.
 		while((startIndex = parsedMsg.indexOf("<Key>",valueEndIndex)) != -1) {
	 		startIndex = parsedMsg.indexOf(">", startIndex) + 1;
	 		keyEndIndex = parsedMsg.indexOf("<", startIndex);
	 		msg += delimiter + parsedMsg.substring(startIndex, keyEndIndex).trim();
	 		
	 		
	 		// "<Value" also finds an empty <Value/>.
	 		if ((startIndex = parsedMsg.indexOf("<Value", keyEndIndex)) != -1) {
	 			startIndex = parsedMsg.indexOf(">", startIndex) + 1;
		 		valueEndIndex = parsedMsg.indexOf("<", startIndex);
		 		msg += delimiter + parsedMsg.substring(startIndex, valueEndIndex).trim();
	 		}
	 		else
	 			break;
 		}  
 		
  	return msg;    	
  }
  
	 /** Handle text field event */
  public void actionPerformed(ActionEvent e) {
  	if (e.getSource() instanceof JTextField) {
  		try {
  	  	// Open file
  	  	String f = jtf.getText().trim();
  	  	// The list file, and every file it names, is resolved relative to the parent directory.
  	  	f = "../" + f;
  	  	
  	  	File file = new File(f);
  	  	if(!file.exists()) {
  	  		jta.append("File Do Not Exists! Please Re-enter the File List Name!\n");
  	  	} else if (outputToServer == null) {
  	  		jta.append("Not connected to the server, nothing sent!\n");
  	  	} else{
  	  		Scanner fileReader = new Scanner(file);
  	  		while (fileReader.hasNext())
  	  		{
  	  			// Each line of the list names one XML file.
  	  			String xmlFileName = "../" + fileReader.nextLine().trim();
  	  			// A blank line names no file.
  	  			if (xmlFileName.equals("../"))
  	  				continue;
  	  			jta.append(xmlFileName+"\n");
  	  			
  	  			//Parse 
  	  			String xmlmsg = xmlParser(xmlFileName);
  	  			PrintStream toServer = new PrintStream(outputToServer);
  	  	    	toServer.println(xmlmsg);
  	  		}
  	  		fileReader.close();
    	  
  	  	}
  		

  	} catch(IOException ex) {
  		// An I/O error stops processing of the rest of the list.
  		System.err.println(ex);
  		jta.append(ex.toString() + '\n');
  	}
  }
  }
 

}
