/*
 * Shows an undecorated splash dialog for about two seconds while it is being built: the
 * constructor makes it visible, sleeps 2000 ms on the calling thread and hides it again. paint
 * draws a filled, framed box containing the logo image, if it loaded, and text lines in two fonts
 * from Fonts. Every call to paint also logs the two version lines through Syslog.
 */
package kin.sim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

import platform.PlatformTime;
import platform.Syslog;

/**
 * This dialog is displayed as the application is started up, showing some basic copyright and version information.
 */
public class StartupDialog extends JDialog {

    private static final long serialVersionUID = 149779465416L;
    private static final String VERSION_PROMPT = "VER> ";

    private ImageIcon armbotLogo = null;

    /**
     * Fonts.createFont returns cached instances and ends the program for an unknown family name.
     */
    private final Font copyrightFont =      Fonts.createFont("Serif", Font.BOLD, 33);
    private final Font copyrightFontSmall = Fonts.createFont("SansSerif", Font.BOLD, 20);

    private int width = -1;
    private int height = -1;

    /**
     * @param parent parent frame
     */
    public StartupDialog(Frame parent) {
        super(parent, "Startup...", false);
        try {
            // A missing image resource throws here and leaves armbotLogo null, which paint checks.
            armbotLogo     = new ImageIcon(ArmBot.class.getClassLoader().getResource("resources/armbotlogo.png"));
        } catch (Exception ignored) {} // skip if there is no icon
        // The size is set before width and height are read, so paint centers on 200, 175.
        setSize(400, 350);
        setLocationRelativeTo(parent); // centers window relatively to the parent frame
        width = getWidth();
        height = getHeight();
        try {
            // setUndecorated throws once the dialog is displayable; the exception is only printed.
            setUndecorated(true);
        } catch (Exception e) {
System.out.println("Minor issue displaying the startup dialog: " + e);
        }
        setVisible(true);

        // The constructor returns only after this pause, with the dialog hidden again.
        PlatformTime.sleepOrg(2000);
        setVisible(false);
    }

    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // width and height match boxWidth and boxHeight, so the box starts at 0, 0 and covers the
        // whole dialog.
        final int xc = width/2;
        final int yc = height/2;

        final int boxWidth = 400;
        final int boxHeight = 350;
        g2d.setColor(new Color(255, 255, 189));
        g2d.fillRect(xc - boxWidth/2, yc - boxHeight/2, boxWidth, boxHeight);

        g2d.setColor(new Color(0, 0, 100));
        g2d.setStroke(new BasicStroke(2));
        g2d.drawRect(xc - boxWidth/2, yc - boxHeight/2 , boxWidth, boxHeight);

        if (armbotLogo != null) {
            // The logo's top-left corner is 100 px left of center and 10 px below the top of the
            // box.
            g2d.drawImage(armbotLogo.getImage(), xc-100, yc-boxHeight/2+10, null);
        }

        g2d.setFont(copyrightFont);
        g2d.drawString("ArmBot Simulator",                  xc - 140, yc - 10 + 20);
        g2d.drawString("by Alex Miller",                    xc - 140, yc + 25 + 20);

        g2d.setFont(copyrightFontSmall);
        g2d.drawString("Version",                           xc - 140, yc + 75 + 20);
        g2d.drawString("1.01",                              xc +  50, yc + 75 + 20);
        g2d.drawString("Robot Interface",                   xc - 140, yc +100 + 20);
        g2d.drawString("1.01",                              xc +  50, yc +100 + 20);

        // Runs on every paint call, so these lines are logged again on each repaint.
        Syslog.println(VERSION_PROMPT + "ArmBot Simulator: 1.01");
        Syslog.println(VERSION_PROMPT + "Robot Interface:  1.01");
    }

}
