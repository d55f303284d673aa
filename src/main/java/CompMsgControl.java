/*
 * Groups a component name with two integer lists, InMsgs and OutMsgs.
 */
import java.util.ArrayList;

class CompMsgControl {
	String compname;
	ArrayList<Integer> InMsgs = new ArrayList<Integer>();
	ArrayList<Integer> OutMsgs = new ArrayList<Integer>();
}
