import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Simulates a Petri Net, given in a PnmlData file.
 * 
 * This frame displays the Petri Net on screen, drives a simulation
 * by moving tokens around, and sends messages through the testbed.
 */
public class PNSimFrame extends JFrame implements MouseListener {
	/**
	 * Color to draw token markers (moving entities) in
	 */
	private static final Color ColorMarker = newColor(Color.getHSBColor(0.7416667f, 0.95f, 1f), 1f);
	/**
	 * Color to draw outside of selection (bounding box) of a selected element. 
	 */
	private static final Color ColorSelBorder = newColor(Color.getHSBColor(0f, 0f, 0.4f), 1f);
	/**
	 * Color to draw arcs in 
	 */
	private static final Color ColorArrow = newColor(Color.getHSBColor(0.7416667f, 0.24f, 0.90f), 1f);
	/**
	 * Color to draw <b>selected</b> arcs in
	 */
	private static final Color ColorArrowSel = newColor(Color.getHSBColor(0.7416667f, 0.90f, 1f), 1f);
	/** Color to draw places in */
	private static final Color ColorPlace = newColor(Color.getHSBColor(0.59444445f, 0.45f, 1f), .5f);
	/** Color to draw <b>selected</b> places in */
	private static final Color ColorPlaceSel = newColor(Color.getHSBColor(0.59444445f, 0.70f, 1f), 1f);
	/** Color to draw transitions in */
	private static final Color ColorTrans = newColor(Color.getHSBColor(0.055555556f, 0.45f, 1f), .5f);
	/** Color to draw <b>selected</b> transitions in */
	private static final Color ColorTransSel = newColor(Color.getHSBColor(0.055555556f, 0.70f, 1f), 1f);
	
	
	/** The data for the PetriNet. */
	public final PnmlData PNData;
	
	/** List of outgoing messages. */
	public ArrayList<KeyValueList> OutgoingMsgs = new ArrayList<KeyValueList>();
	
	/**
	 * Delay per simulation step (in ms).
	 * Is also the delay that the simulation pauses when it is waiting for a
	 * new incoming (sis) message. 
	 */
	public int SimDelayMS = 200;
	
	/**
	 * The  currently selected element (a PNPlace or PNTransition) or null.
	 */
	Object selected = null;
	
	/** The SISSender thread, for sending messages out through the testbed (simulator). */
	private final NetSim.SISSender SISOutThread;
	private final NetSim.SISThread SISInThread;

	public PNSimFrame(PnmlData pnml, NetSim.SISThread inThread, NetSim.SISSender outThread) {
		PNData = pnml;
		
		SISOutThread = outThread;
		SISInThread = inThread;
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(500, 350);
		setTitle("Jordan's Petri Net Simulator for SIS Testbed - (" + pnml.getNetId() + ")");
		getContentPane().addMouseListener(this);
		
		SimThread st = new SimThread(this);
		st.start();
		setVisible(true);
		// Created after setVisible because a buffer strategy needs a displayable frame. The
		// simulation thread is already running, so until now paint finds no strategy and returns
		// without drawing.
		this.createBufferStrategy(2);
	}
	
	/** A Thread for simulating the visual dynamics and the procedural workings. */
	class SimThread extends Thread {
		private PNSimFrame Sim;
		
		/**
		 * Construct a simulation thread, given the running Sim instance.
		 * @param owner
		 */
		public SimThread(PNSimFrame owner) {
			// Daemon, so this endless loop never keeps the JVM alive by itself.
			setDaemon(true);
			Sim = owner;
		}
		
		/**
		 * Main loop / run, executed within [this] Thread.
		 */
		public void run() {
			final ArrayList<String> newTokenPlaceIds = new ArrayList<String>();

			while (true) {

				// Check whether we have received a new message during the
				// previous delay (works for refresh = true) 
				if (!SISInThread.Refresh) {

					// Inputs are cleared as each transition fires, so when two transitions share
					// an input place only the first in list order fires this step. Outputs are
					// applied only after the scan, so a token made now enables nothing until the
					// next step.
					newTokenPlaceIds.clear();
					for (PNTransition t : Sim.PNData.Transitions) {
						// check whether fire, by scanning input places for
						// presence of tokens
						boolean fire = true;
						// Without this, a transition with no inputs would keep fire true and fire
						// on every step.
						if (t.InputIds.length < 1)
							continue;					
				
						// Every input id must name a PNPlace; any other node type throws
						// ClassCastException, which ends this thread.
						for (String s : t.InputIds)
							if (!((PNPlace) Sim.PNData.getNodeById(s)).HasToken)
								fire = false;

						if (!fire)
							continue;
						
						// All input places have tokens. Fire!
						// remove input tokens and add output tokens
						for (String s : t.InputIds)
							((PNPlace) Sim.PNData.getNodeById(s)).HasToken = false;

						// The same KeyValueList object is queued each time the transition fires.
						if (t.OnFire != null)
							OutgoingMsgs.add(t.OnFire);
						
						// (save output tokens for later, as we otherwise might add them
						// below, prior to iterating over all transition nodes. Adding
						// transitions here would bypass the transition-check logic).
						for (String s : t.OutputIds) {
							newTokenPlaceIds.add(s);
						}
					}

					// Tokens are boolean: several tokens arriving at one place still leave one,
					// and a place that was both input and output of a firing ends with a token.
					for (String s : newTokenPlaceIds)
						((PNPlace) Sim.PNData.getNodeById(s)).HasToken = true;
				} else {
					// A refresh step fires nothing; firing resumes on the following step, one
					// SimDelayMS later.
					SISInThread.Refresh = false;
				}

				Sim.repaint();
				
					
				//Checking if we have any outgoing message 
				
				MsgEncoder me = SISOutThread.ME;
				// Drains from the end, so messages queued in one step go out in reverse firing
				// order. A message whose send throws IOException is still removed and not retried.
				while (OutgoingMsgs.size() > 0) {
					KeyValueList msg = OutgoingMsgs.get(OutgoingMsgs.size() - 1);
					try {
						me.sendMsg(msg, SISOutThread.S.getOutputStream());
					} catch (IOException e) {
						e.printStackTrace();
					}
					OutgoingMsgs.remove(msg);
					
				}
			
				try {
					// Interrupts are ignored; the loop only ends with the JVM.
					Thread.sleep(Sim.SimDelayMS);
				} catch (InterruptedException e) {
				}
			} // while(true)
		} // run()
	} // class simthread
	
	/**
	 *  ReDraw current simulation state (the net, the markers, arrow-states).
	 */
	public void paint(Graphics g) {
		
		// The passed Graphics is unused; all drawing goes to the back buffer and appears only at
		// show().
		Graphics2D g2d = null;
		try{
			g2d = (Graphics2D)this.getBufferStrategy().getDrawGraphics();
		}catch(Exception ee){
			// no buffer strategy available yet
			return;
		}
		// Mouse events come from the content pane, so shifting by the insets puts drawing and
		// click hit-tests in the same coordinates.
		g2d.translate(getInsets().left, getInsets().top);
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, getWidth(), getHeight());

		// Arcs first, so places and transitions paint over their ends.
		drawArcs(g2d);
		for (PNPlace p : PNData.Places)
			drawPlace(g2d, p);
		for (PNTransition t : PNData.Transitions)
			drawTrans(g2d, t);
		
		g2d.dispose();
		this.getBufferStrategy().show();
	}

	/**
	 * Draw the PNs arcs with the specified graphics context.
	 * @param g
	 */
	void drawArcs(Graphics2D g) {
		for (PnmlData.ArcData ad : PNData.Arcs) {
			PNPlace p;
			PNTransition t;
			
			// Direction is found by casting: a ClassCastException here means the arc runs from a
			// transition to a place.
			try {
				// try PLACE as source and TRANS as target
				p = (PNPlace) PNData.getNodeById(ad.SourceId);
				t = (PNTransition) PNData.getNodeById(ad.TargetId);
			} catch (Exception e) {
				try {
					// try TRANS as source and PLACE as target
					t = (PNTransition) PNData.getNodeById(ad.SourceId);
					p = (PNPlace) PNData.getNodeById(ad.TargetId);
				}catch(Exception ex){
					// this level shouldn't happen...
					ex.printStackTrace();
					// An arc between two places or two transitions fails both casts and aborts the
					// whole paint.
					throw new RuntimeException("Shouldnta happened. "+ex);
				}
			}
			// by ref
			if (p == PNData.getNodeById(ad.SourceId))
				drawArrow(g, ColorArrow, p.Position, t.Position);
			else
				drawArrow(g, ColorArrow, t.Position, p.Position);
		}
	}

	/**
	 * Draw a directional arrow between the [from] and [to] points, using specified color [c].
	 * @param g
	 * @param c
	 * @param from
	 * @param to
	 */
	void drawArrow(Graphics2D g, Color c, Point from, Point to) {
		g.setColor(c);
		g.drawLine(from.x, from.y, to.x, to.y);
		
		// (dx, dy) points from the target back toward the source, so the wings at ang plus or
		// minus PI/8 (22.5 degrees) open backward. Example: from (0,0) to (100,0) gives ang = PI,
		// toOff = (96,0) and wing ends (84,-5) and (84,5).
		double dx = from.x - to.x;
		double dy = from.y - to.y;

		double len = Math.sqrt(dx * dx + dy * dy);
		double ang = Math.atan2(dy, dx);
		double a1 = ang + Math.PI / 8.0;
		double a2 = ang - Math.PI / 8.0;
		double uvx = dx / len; // unit vec x
		double uvy = dy / len;

		// point slightly back from the destination point, along the arc
		Point toOff = new Point((int)(to.x + uvx * 4.0), (int)(to.y + uvy * 4.0));
		g.drawLine(toOff.x, toOff.y, toOff.x + (int) (14.0 * Math.cos(a1)), toOff.y + (int) (14.0 * Math.sin(a1)));
		g.drawLine(toOff.x, toOff.y, toOff.x + (int) (14.0 * Math.cos(a2)), toOff.y + (int) (14.0 * Math.sin(a2)));
	}

	/**
	 * Draw a PNPlace.
	 * @param g
	 * @param plc
	 */
	void drawPlace(Graphics2D g, PNPlace plc) {

		Point p = plc.Position;
		g.setColor(ColorPlace);
		if(selected == plc){
			g.setColor(ColorSelBorder);
			// The border is one pixel larger on every side than the fill drawn over it.
			g.fillOval(p.x-plc.Radius-1, p.y-plc.Radius-1, plc.Radius*2+2, plc.Radius*2+2);
			g.setColor(ColorPlaceSel);
		}
		g.fillOval(p.x-plc.Radius, p.y-plc.Radius, plc.Radius*2, plc.Radius*2);
		// *after* drawing circle, draw token marker, if needed
		if (plc.HasToken) {
			g.setColor(ColorMarker);
			// The marker is a fixed 10-pixel dot centered on the place, whatever its Radius.
			g.fillOval(p.x-5, p.y-5, 10, 10);
		}
	}

	/**
	 * Draw a PN Transition.
	 * @param g
	 * @param trs
	 */
	void drawTrans(Graphics2D g, PNTransition trs) {
		Point p = trs.Position;
		g.setColor(ColorTrans);
		if(selected == trs){
			g.setColor(ColorSelBorder);
			g.fillRect(p.x-trs.Width/2-1, p.y-trs.Height/2-1, trs.Width+2, trs.Height+2);
			g.setColor(ColorTransSel);
		}
		g.fillRect(p.x-trs.Width/2, p.y-trs.Height/2, trs.Width, trs.Height);
	}
	
	
	/** Returns a color with the same RGB combination as the source color,
	 *  but with a specified alpha value.
	 * @param source A standard (no-alpha) color such as RED or WHITE.
	 * @param alpha Alpha value normalized from 0 to 1.
	 * @return 
	 */
	static Color newColor(Color source, float alpha){
		// Keeps only RGB; alpha is truncated, so 0.5 gives 127 and 1 gives 255.
		return new Color(source.getRed(), source.getGreen(), source.getBlue(), (int)(alpha*255));
	}



	@Override
	public void mouseClicked(MouseEvent arg0) {
		// A click on empty space clears the selection. Places and transitions are both checked; if
		// both are hit, the transition becomes selected and two detail frames open. Every hit
		// opens a new frame.
		selected = null;
		for(PNPlace pl : PNData.Places){
			if(pl.isClick(arg0.getPoint())){
				new PNDetailFrame(this,pl).setVisible(true);
				selected = pl;
				break;
			}
		}
		for(PNTransition tr : PNData.Transitions){
			if(tr.isClick(arg0.getPoint())){
				new PNDetailFrame(this,tr).setVisible(true);
				selected = tr;
				break;
			}
		}
		repaint();
	}


	@Override
	public void mouseEntered(MouseEvent arg0) {
	}


	@Override
	public void mouseExited(MouseEvent arg0) {
		
	}


	@Override
	public void mousePressed(MouseEvent arg0) {
	
	}


	@Override
	public void mouseReleased(MouseEvent arg0) {
		
	}
}
