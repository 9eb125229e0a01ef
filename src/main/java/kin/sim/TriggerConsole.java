package kin.sim;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import platform.PlatformTime;
import platform.Syslog;

/**
 * Dialog that lists sent triggers and lets the user send one. Lines arrive through a queue that a
 * single background thread drains, and the lines it takes are kept, on the event thread, in a ring
 * of the last MAX_LINE_CNT lines so the text can be rebuilt when the dialog is shown again.
 */
public class TriggerConsole extends JDialog implements ActionListener,WindowListener {
	private static final long serialVersionUID = 85435984412L;
	
	/**
	 * Bounds both the displayed text and the ring buffer. The queue holds up to twice this many
	 * pending lines.
	 */
	private static final int MAX_LINE_CNT = 100;

	//---------- values ----------
	
	private boolean inited = false;
	
	private int posX;
	private int posY;
	private int sizeX;
	private int sizeY;
	
	//---------- UI ----------
	
	private JTextField triggerInstanceField,triggerStringField;
	
	private JScrollPane resultScrollPane = null;
	private JTextArea textArea = null;
	private JButton sendButton;
	
	//---------- Attributes for thread safety ----------
	
	// Queued lines are taken by a separate thread and added to the textArea on the event thread
	// Lines are only added to the textArea while it is shown
	// So, if the textArea is shown again later it is restored by adding the last 100 lines to it
	//  and for that the last 100 lines are remembered
	
	private boolean showed = false; // only true if visible; used by addLine() & showTriggerConsole()
	/**
	 * Capacity is 200, and offer() drops a line once 200 lines are waiting to be taken.
	 */
	private BlockingQueue<String> queuedLines = new ArrayBlockingQueue<String>(2*MAX_LINE_CNT);
	/**
	 * Ring buffer: lineCnt entries starting at firstLine are valid, oldest first, wrapping past
	 * the end.
	 */
	private String[] displayedLines = new String[MAX_LINE_CNT];
	private int nextFreeLine = 0;
	private int firstLine = 0;
	private int lineCnt = 0; // this is necessary since I don't want to call getLineCount() of JTextArea from another thread
	
	//----------------------------------------------------------------
	//	Constructor
	//----------------------------------------------------------------
	
	// set all values to default ones (showTriggerConsole() has to be called manually)
	public TriggerConsole(ArmBot controller) {
		// init screen configuration
		super(controller,"Trigger");
		
		// init thread
		Thread controlThread = new Thread(
			new Runnable() {
				@Override
				public void run() {
					while(true) {
						// get next print
						String newLine;
						try {
							// Pauses before every take, so queued lines are drained at most one
							// per pause.
							PlatformTime.sleepOrg(2);
							newLine = queuedLines.take();
						} catch (InterruptedException e) {
							// An interrupt only restarts the loop; nothing leaves it, so this
							// thread runs for the life of the process.
							continue;
						}
						
						// on the event thread, which also runs showTriggerConsole()
						SwingUtilities.invokeLater(() -> {
							// now print it (if console is shown)
							if (showed)
								addLine(newLine);
						
							// remember string
							displayedLines[nextFreeLine] = newLine;
							// With 100 slots, the index wraps from 99 back to 0.
							nextFreeLine = (nextFreeLine+1)%(MAX_LINE_CNT);
							++lineCnt;
							// Once the ring is full, the oldest entry is the slot that gets
							// overwritten next. For example, after 101 lines lineCnt stays 100 and
							// firstLine is 1.
							if (lineCnt > MAX_LINE_CNT) {
								lineCnt = MAX_LINE_CNT;
								firstLine = nextFreeLine;
							}
						});
					}
				}
			}
		);
		controlThread.start();
		
	}
	
	/**
	 * Appends one line and trims the start of the text so its line count stays at MAX_LINE_CNT.
	 */
	private void addLine(String line) {
		// append at end
		textArea.append(line+"\n");
		
		// remove start (we only display the last MAX_LINE_CNT lines)
	    int lineCount = textArea.getLineCount();
	    if (lineCount > MAX_LINE_CNT) {
	        try {
				// Removes everything before line lineCount-MAX_LINE_CNT, leaving exactly
				// MAX_LINE_CNT lines as counted by getLineCount(), including the empty one after
				// the final newline.
				textArea.replaceRange("",0, textArea.getLineStartOffset(lineCount-MAX_LINE_CNT));
			} catch (BadLocationException e) {
				Syslog.printStackTrace(e);
			}
	    }

	    // move to last line
	    textArea.setCaretPosition(textArea.getDocument().getLength());
	}
	
	/**
	 * Applies position and size at once; the stored fields are only written here.
	 */
	public void setScreenConfiguration(int posX,int posY,int sizeX,int sizeY) {
		this.posX = posX;
		this.posY = posY;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		
		setLocation(new Point(posX,posY));
		setSize(sizeX,sizeY);
	}
	/**
	 * Reads the live window, so user moves and resizes are included, as {x, y, width, height}.
	 */
	public int[] getScreenConfiguration() {
		Point location = getLocation();
		Dimension size = getSize();
		return new int[]{location.x,location.y,size.width,size.height};
	}

	//----------------------------------------------------------------
	//	Show/Hide trigger console
	//----------------------------------------------------------------
	
	// call initUI() to set up the UI, restore the remembered lines & show the console
	public void showTriggerConsole() {
		// On later shows this only clears the text, so the replay below does not duplicate lines.
		initUI();
		
		// print lines to cleaned textArea
		for(int i=0;i<lineCnt;++i) {
			// With firstLine 37, i = 63 reads slot 0.
			String line = displayedLines[(i+firstLine)%(MAX_LINE_CNT)];
			textArea.append(line+"\n");
		}
		
		// move to last line
	    textArea.setCaretPosition(textArea.getDocument().getLength());
		
		setVisible(true);
		// While this is false, taken lines go only to the ring and appear at the next
		// showTriggerConsole().
		showed = true;
	}
	
	// hide the console
	public void hideTriggerConsole() {
		setVisible(false);
		showed = false;
	}
	
	/**
	 * Reports the flag, not Component's on-screen check.
	 */
	@Override
	public boolean isShowing() {
		return showed;
	}
	
	//----------------------------------------------------------------
	//	do the UI stuff
	//----------------------------------------------------------------
	
	private void initUI() {
		// if ui was already initialized: just remove all text
		if (inited) {
			textArea.setText("");
			return;
		}
		
		// set Icon
		try {
			// Any failure while loading the icon is ignored and the default icon stays.
			setIconImage(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/commander32x32.png")));
		} catch (Exception exc) {}
		
		// create layout
		GridBagLayout layout = new GridBagLayout();
		// One constraints object is reused, so each field that differs must be set again before
		// every setConstraints().
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);
		
		// Trigger label
		JLabel triggerLab = new JLabel("Trigger (instance number, trigger string)");
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(triggerLab, constraints);
		add(triggerLab);
		
		// trigger instance
		triggerInstanceField = new JTextField();
		triggerInstanceField.setColumns(5);	
		triggerInstanceField.setHorizontalAlignment(JTextField.LEFT);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(triggerInstanceField, constraints);
		add(triggerInstanceField);
		
		// trigger string
		triggerStringField = new JTextField();
		triggerStringField.setColumns(20);	
		triggerStringField.setHorizontalAlignment(JTextField.LEFT);
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(triggerStringField, constraints);
		add(triggerStringField);
		// Enter in the string field sends just like the button; the instance field has no
		// listener.
		triggerStringField.addActionListener(this);
		
		// send button
		sendButton = new JButton("Send");
		constraints.gridx = 2;
		constraints.gridy = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		// fill and anchor are carried over from the previous component.
		layout.setConstraints(sendButton, constraints);
		add(sendButton);
		sendButton.addActionListener(this);
		
		// text Area
		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setToolTipText("Transmitted triggers");
		resultScrollPane = new JScrollPane(textArea);
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(resultScrollPane, constraints);
		add(resultScrollPane);
		
		// add window listener (needed for closing)
		addWindowListener(this);
		
		// evaluate configuration
		doLayout();
		inited = true;
	}
	
	//----------------------------------------------------------------
	//	handle user input events
	//----------------------------------------------------------------
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// send button or enter in trigger string field
		if (actionEvent.getSource() == sendButton || actionEvent.getSource() == triggerStringField) {
			// get instance number
			String instanceString = triggerInstanceField.getText().trim();
			if (instanceString.length() == 0) {
				JOptionPane.showMessageDialog(null,"Instance number must not be emtpy","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			int instance;
			try {
				instance = Integer.parseInt(instanceString);
			} catch (NumberFormatException exc) {
				JOptionPane.showMessageDialog(null,"Illegal instance number (not a number)","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Accepts -1 and every value from 0 upward.
			if (instance < -1) {
				JOptionPane.showMessageDialog(null,"Instance number must be positive or -1","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// get trigger string
			String triggerString = triggerStringField.getText().trim();
			if (triggerString.length() == 0) {
				JOptionPane.showMessageDialog(null,"Trigger string must not be emtpy","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			
			// perform trigger
			SwingUtilities.invokeLater(
				() -> {
					// Runs on the event thread after this handler returns; failures are shown in
					// this console and logged.
					if (ArmBot.triggerSystem == null) {
						String excetionMsg = "Cannot perform trigger: ArmBot has null TriggerSystem";
						addTriggerError(excetionMsg);
						Syslog.println("TRIGR> "+excetionMsg);
					}
					else {
						try {
							// The sender instance is always passed as -1.
							ArmBot.triggerSystem.sendTrigger(-1,instance,triggerString);
						}
						catch (Exception exc) {
							String excetionMsg = "Exception performing trigger: "+exc.toString();
							addTriggerError(excetionMsg);
							Syslog.println("TRIGR> "+excetionMsg);
						}
					}
				}
			);
		}
	}
	
	//----------------------------------------------------------------
    // handle user input events (window events)
    //----------------------------------------------------------------
	
	@Override
	public void windowActivated(WindowEvent event) {}
	@Override
	public void windowClosed(WindowEvent event) {}
	@Override
	public void windowClosing(WindowEvent event) {
		// Closing only hides the dialog; the thread and the remembered lines stay.
		hideTriggerConsole();
	}
	@Override
	public void windowDeactivated(WindowEvent event) {}
	@Override
	public void windowDeiconified(WindowEvent event) {}
	@Override
	public void windowIconified(WindowEvent event) {}
	@Override
	public void windowOpened(WindowEvent event) {}
	
	//----------------------------------------------------------------
	// public method to add text information
	//----------------------------------------------------------------
	
	public void addTrigger(int fromInstance,int toInstance,String trigger) {
		// From 2 to 5 with "go" this gives "#2 to #5: go".
		String msg = "#"+fromInstance+" to #"+toInstance+": "+trigger;
		ArmBot.simDebugConsole.println("Trigger "+msg);
		// Dropped from the console when 200 lines are already pending.
		queuedLines.offer(msg);
	}
	
	public void addTriggerError(String error) {
		String msg = "Trigger error: "+error;
		queuedLines.offer(msg);
	}
	
}
