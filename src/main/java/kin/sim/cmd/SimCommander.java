package kin.sim.cmd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import kin.sim.ArmBot;

import platform.PlatformTime;
import platform.Syslog;

import robotinterface.cmd.CommandListener;
import robotinterface.cmd.Commander;

/**
 * Commander dialog: each entered line goes to a single CommandListener, which later reports
 * success() or failure(). Output uses the same queue and ring scheme as the trigger console.
 */
public class SimCommander extends JDialog implements ActionListener,WindowListener,Commander {
	private static final long serialVersionUID = 88779984412L;
	
	private static final int MAX_LINE_CNT = 100;

	//---------- values ----------
	
	private boolean inited = false;
	
	private int posX;
	private int posY;
	private int sizeX;
	private int sizeY;
	
	//---------- access to "lower layer" ----------
	
	private CommandListener commandListener = null;   // receives the entered commands
	
	//---------- UI ----------
	
	private JTextField commandField;
	private JLabel currentCommand;
	
	private JScrollPane resultScrollPane = null;
	private JTextArea textArea = null;
	private JButton interruptButton;
	
	//---------- Attributes for thread safety ----------
	
	// Queued lines are taken by a separate thread and added to the textArea on the event thread
	// Lines are only added to the textArea while it is shown
	// So, if the textArea is shown again later it is restored by adding the last 100 lines to it
	//  and for that the last 100 lines are remembered
	
	private boolean showed = false; // only true if visible; used by addLine() & showCommander()
	/**
	 * Capacity is 200; println drops a line while it is full.
	 */
	private BlockingQueue<String> queuedLines = new ArrayBlockingQueue<>(2*MAX_LINE_CNT);
	private String[] displayedLines = new String[MAX_LINE_CNT];
	private int nextFreeLine = 0;
	private int firstLine = 0;
	private int lineCnt = 0; // this is necessary since I don't want to call getLineCount() of JTextArea from another thread
	
	/**
	 * Set when a command is handed over and cleared only by success() or failure().
	 */
	private boolean commandExecuting = false;             // whether a command is currently executed
	private String lastCommandString = "";
	private boolean lastCommandSuccess = false;
	private int currentCommandNr = 0;
	
	private String lastFailureSuccessLocation = "???";    // after a failure/success was called this holds an (approximated) location of this failure/success call
	
	
	
	//----------------------------------------------------------------
	//	Constructor
	//----------------------------------------------------------------
	
	// set all values to default ones (showCommander() has to be called manually)
	public SimCommander(ArmBot controller) {
		// init screen configuration
		super(controller,"Commander");
		
		// init thread
		Thread controlThread = new Thread(
			new Runnable() {
				@Override
				public void run() {
					while(true) {
						// get next print
						String newLine;
						try {
							PlatformTime.sleepOrg(2);
							newLine = queuedLines.take();
						} catch (InterruptedException e) {
							continue;
						}
						
						// on the event thread, which also runs showCommander()
						SwingUtilities.invokeLater(() -> {
							// now print it (if console is shown)
							if (showed)
								addLine(newLine);
						
							// remember string
							displayedLines[nextFreeLine] = newLine;
							nextFreeLine = (nextFreeLine+1)%(MAX_LINE_CNT);
							++lineCnt;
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
	
	private void addLine(String line) {
		// append at end
		textArea.append(line+"\n");
		
		// remove start (we only display the last MAX_LINE_CNT lines)
	    int lineCount = textArea.getLineCount();
	    if (lineCount > MAX_LINE_CNT) {
	        try {
				textArea.replaceRange("",0, textArea.getLineStartOffset(lineCount-MAX_LINE_CNT));
			} catch (BadLocationException e) {
				Syslog.printStackTrace(e);		// printStackTrace(Exception) would queue another line to this console
			}
	    }

	    // move to last line
	    textArea.setCaretPosition(textArea.getDocument().getLength());
	}
	
	public void setScreenConfiguration(int posX,int posY,int sizeX,int sizeY) {
		this.posX = posX;
		this.posY = posY;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		
		setLocation(new Point(posX,posY));
		setSize(sizeX,sizeY);
	}
	public int[] getScreenConfiguration() {
		Point location = getLocation();
		Dimension size = getSize();
		return new int[]{location.x,location.y,size.width,size.height};
	}

	// register or unregister the single listener that receives the commands
	@Override
	public void registerCommandListener(CommandListener commandListener) {
		// Registering the same listener again is allowed; registering a different one while one is
		// set throws.
		if (this.commandListener != null && this.commandListener != commandListener)
			throw new RuntimeException("This Commander can only register one listener");
		this.commandListener = commandListener;
		// Returns early until initUI() has built the controls.
		considerState();
		
	}
	@Override
	public void unregisterCommandListener(CommandListener commandListener) {
		// A listener other than the registered one is ignored.
		if (this.commandListener == commandListener)
			this.commandListener = null;
		considerState();
	}
	@Override
	public boolean hasCommandListener() {
		return this.commandListener != null;
	}
	
	//----------------------------------------------------------------
	//	Show/Hide commander
	//----------------------------------------------------------------
	
	// call initUI() to set up the UI, restore the remembered lines & show the commander
	public void showCommander() {
		initUI();
		
		// print lines to cleaned textArea
		for(int i=0;i<lineCnt;++i) {
			String line = displayedLines[(i+firstLine)%(MAX_LINE_CNT)];
			textArea.append(line+"\n");
		}
		
		// move to last line
	    textArea.setCaretPosition(textArea.getDocument().getLength());
		
	    // show ui
		setVisible(true);
		showed = true;
		// Applies any state changes that happened before the controls existed.
		considerState();
	}
	
	// hide the commander
	public void hideCommander() {
		setVisible(false);
		showed = false;
	}
	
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
			setIconImage(Toolkit.getDefaultToolkit().getImage(ArmBot.class.getClassLoader().getResource("resources/commander32x32.png")));
		} catch (Exception exc) {}
		
		// create layout
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);
		
		// command label
		JLabel commandLab = new JLabel("Command (submit with 'Enter')");
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(commandLab, constraints);
		add(commandLab);
		
		// command field
		commandField = new JTextField();
		commandField.setColumns(20);	
		commandField.setHorizontalAlignment(JTextField.LEFT);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(commandField, constraints);
		add(commandField);
		commandField.addActionListener(this);
		
		// interrupt button
		interruptButton = new JButton("Interrupt");
		// Spans rows 0 and 1, to the right of the label and the field.
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 2;
		// fill and anchor are carried over from the label.
		layout.setConstraints(interruptButton, constraints);
		add(interruptButton);
		interruptButton.addActionListener(this);
		
		// current command
		currentCommand = new JLabel("");
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(currentCommand, constraints);
		// A JLabel only paints its background colour when opaque.
		currentCommand.setOpaque(true);
		add(currentCommand);
		
		// text Area
		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setToolTipText("Command replies");
		resultScrollPane = new JScrollPane(textArea);
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(resultScrollPane, constraints);
		add(resultScrollPane);
		
		// add window listener (needed for closing)
		addWindowListener(this);
		
		// evaluate configuration
		doLayout();		
		considerState();

		inited = true;
	}
	
	/** Note: This must be called from the swing gui thread */
	private void considerState() {
		// Every control is null before initUI(). State set earlier is picked up by the call in
		// showCommander().
		if (!inited) return;
		
		// consider commandField state
		commandField.setEnabled(!commandExecuting && commandListener != null);
		if (commandExecuting)
			commandField.setToolTipText("Send command to Robot Controller (currently a command is executed)");
		else {
			if (commandListener == null)
				commandField.setToolTipText("Send command to Robot Controller (no Robot Controller listening)");
			else commandField.setToolTipText("Send command to Robot Controller");
		}
		
		// consider interrupt button
		interruptButton.setEnabled(commandExecuting && commandListener != null);
		if (!commandExecuting)
			interruptButton.setToolTipText("Interrupt command execution (currently no command is executed)");
		else {
			if (commandListener == null)
				interruptButton.setToolTipText("Interrupt command execution (no Robot Controller listening)");
			else interruptButton.setToolTipText("Interrupt command execution");
		}
		
		// consider current command
		currentCommand.setText(lastCommandString);
		// Empty means nothing has been entered yet, or an empty line was just submitted.
		if (lastCommandString.equals("")) {
			currentCommand.setText("-------------------");
			currentCommand.setBackground(Color.white);
			currentCommand.setToolTipText("Last excecuted command (no command was execute before)");
			commandField.requestFocus();
		}
		else {
			if (commandExecuting) {
				currentCommand.setBackground(Color.yellow);
				currentCommand.setToolTipText("Last command (currently executing)");
			}
			else {
				if (lastCommandSuccess) {
					currentCommand.setBackground(Color.green);
					currentCommand.setToolTipText("Last excecuted command (successfull)");
					commandField.requestFocus();
				}
				else {
					currentCommand.setBackground(Color.red);
					currentCommand.setToolTipText("Last excecuted command (failure)");
					commandField.requestFocus();
				}
			}
		}
	}
	
	//----------------------------------------------------------------
	//	handle user input events
	//----------------------------------------------------------------
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// command entered
		if (actionEvent.getSource() == commandField) {
			// get current string
			lastCommandString = commandField.getText();
			// The input is cleared even when no listener is registered, which discards it.
			commandField.setText("");
			
			// execute command
			if (commandListener != null) {
				// consider empty command string
				if (lastCommandString.equals("")) {
					// Empty input is not sent. lastCommandString is now "", so the label falls
					// back to the placeholder.
					considerState();
				}
				else {
					// Deferred to the event thread, so commandExecuting is already true when
					// command() runs and can call success() or failure(). lastCommandString is
					// read at that later point.
					SwingUtilities.invokeLater(
						new Runnable() {
							@Override
							public void run() {
								try {
									commandListener.command(lastCommandString);
								} catch (Exception exc) {
									Syslog.println("Exception calling commmand to "+commandListener.getClass().getName()+": "+exc);
									Syslog.printStackTrace(exc);
								}
							}
						}
					);
					// Counts sent commands; currentCommandNumber() reports the count only while
					// one executes.
					currentCommandNr++;

					commandExecuting = true;
					considerState();
				}
			}
		}
		
		// interrupt button
		if (actionEvent.getSource() == interruptButton) {
			// interrupt previous execution
			if (commandListener != null) {
				// Reachable only while the button is enabled, which means a command is executing.
				SwingUtilities.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							try {
								commandListener.interrupt();
							} catch (Exception exc) {
								Syslog.println("Exception calling interrupt to "+commandListener.getClass().getName()+": "+exc);
								Syslog.printStackTrace(exc);
							}
						}
					}
				);
			}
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
		hideCommander();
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
	
	public void println(String text) {
		// Echoed with a prefix, then queued. Dropped from the dialog when 200 lines are pending.
		System.out.println("CMD> "+text);
		queuedLines.offer(text);
	}
	
	/** Print the stack trace of the given Exception to this console. Note that this also prints it to {@link System#out}. */
	public void printStackTrace(Exception exc) {
		// The whole trace is queued as one multi-line entry, and it reaches System.out twice: once
		// with the "CMD> " prefix and once without.
		StringWriter sw = new StringWriter();
		exc.printStackTrace(new PrintWriter(sw));
		String excInfo = sw.toString();
		println(excInfo);
		System.out.println(excInfo);
	}
	
	@Override
	public void success() throws IllegalStateException {
		// A second report for the same command throws; the message names where the previous report
		// came from.
		if (!commandExecuting)
			throw new IllegalStateException("No command currently executed ("+lastFailureSuccessLocation+")");
		
		storeLocation("success");
		
		commandExecuting = false;
		lastCommandSuccess = true;
		
		considerState();
	}
	@Override
	public void failure() throws IllegalStateException {
		if (!commandExecuting)
			throw new IllegalStateException("No command currently executed ("+lastFailureSuccessLocation+")");
		
		storeLocation("failure");
		
		commandExecuting = false;
		lastCommandSuccess = false;
		
		considerState();
	}
	
	/**
	 * Index 3 skips getStackTrace, storeLocation and success()/failure(), which leaves the caller
	 * that reported. The length check covers VMs that omit frames.
	 */
	private void storeLocation(String type) {
		try {
			StackTraceElement elem[] = Thread.currentThread().getStackTrace();
			if (elem.length > 3)
				lastFailureSuccessLocation = "last "+type+": "+elem[3].getClassName()+"."+elem[3].getMethodName()+" (line "+elem[3].getLineNumber()+")";
			else lastFailureSuccessLocation = "???";
		} catch (Exception exc) {
			lastFailureSuccessLocation = "???";
		}
	}
	
	@Override
	public int currentCommandNumber() {
		// Returns -1 when no command is executing.
		if (!commandExecuting) return -1;
		else return currentCommandNr;
	}
	
	//----------------------------------------------------------------
	// special method for debugging dialogs
	//----------------------------------------------------------------
	
	/** Injects a command as if it was entered via the command field. Use cautiously. */
	public void inject(final String command) {
		// Null or empty commands are ignored.
		if (command == null || command.equals("")) return;
		
		SwingUtilities.invokeLater(
			() -> commandField.setText("")
		);
		// Unlike Enter, this calls the listener on a new thread rather than the event thread.
		lastCommandString = command;
		
		if (commandListener != null) {
			// Marked before the listener's thread starts, which may report at once.
			currentCommandNr++;
			commandExecuting = true;
			new Thread(
				() -> {
					try {
						commandListener.command(lastCommandString);
					} catch (Exception exc) {
						Syslog.println("Exception calling commmand to "+commandListener.getClass().getName()+": "+exc);
						Syslog.printStackTrace(exc);
					}
				}
			).start();
			
		}
		
		
		// Refreshes the controls on the event thread, as considerState() requires.
		SwingUtilities.invokeLater(
			() -> considerState()
		);
		
	}
	

	
}
