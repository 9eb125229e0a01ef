package kin.sim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Brings up and short message "toasts" on the screen
 */
public class ToastDialog extends JDialog {

    private static final long serialVersionUID = 149579445416L;

    private static final long TOAST_TIME = 3 * 1000;
    private static final long TOAST_TIME_LONG = 10 * 1000;

    private Font toastFont = null;
    private FontMetrics fontMet = null;
    private String toastText = "?";
    private Frame owner;
    private boolean isVisible = false;
    private int width = -1;
    private int height = -1;
    private int stringWidth = -1;
    private long visibleUntil = -1;

    /**
     *
     * @param parent parent frame
     */
    public ToastDialog(Frame parent) {
        super(parent, "A toast...", false);
        owner = parent;
        toastFont = Fonts.createFont("SansSerif", Font.PLAIN, 24);
        // getGraphics returns null for a component that is not displayable, so the parent frame
        // has to be on screen already.
        fontMet = parent.getGraphics().getFontMetrics(toastFont);
        try {
            setUndecorated(true);
        } catch (Exception e) {
System.out.println("Minor issue displaying the startup dialog: " + e);
        }
        defineText("?");
        setVisible(false);
        // Polls every 200 ms, so a toast disappears up to 200 ms after visibleUntil.
        new Thread(this::checkVisibility).start();
    }

    private void checkVisibility() {
        while(true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {}
            // On the event thread, as sayToast, so a new toast cannot be hidden halfway.
            SwingUtilities.invokeLater(() -> {
                if (isVisible) {
                    if (System.currentTimeMillis() > visibleUntil) {
                        setVisible(false);
                        isVisible = false;
                    }
                }
            });
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Sets the toast text and from it the size and position of the dialog.
     * A text too wide for 9/10 of the owner's width is cut in steps of 10 characters
     * and ended with "...".
     */
    private void defineText(String text) {
        stringWidth = fontMet.stringWidth(text);
        String shortText = text;
        // The full text is tried first without "...". Example: a 35-character text too wide is
        // then tried as 25, 15 and 5 characters, each with "..." added, and the first that fits is
        // kept.
        for (int i = text.length(); i >= 0; i -= 10) {
            shortText = text.substring(0, i);
            if (i < text.length()) {
                shortText += "...";
            }
            stringWidth = fontMet.stringWidth(shortText);
            // Integer arithmetic. Example: an owner 1000 px wide allows text narrower than 900 px.
            if (stringWidth < 9 * owner.getWidth() / 10) {
                break;
            }
        }
        toastText = shortText;
        // 10 px margin on each side of the text.
        width = stringWidth + 20;
        height = fontMet.getHeight() *5/4;
        setSize(width, height);
        Point parentPos = owner.getLocationOnScreen();
        int x = parentPos.x + (owner.getWidth() - width) / 2;
        // Centred horizontally, with the bottom edge at 9/10 of the owner's height.
        int y = parentPos.y + 9 * owner.getHeight() / 10 - height;
        setLocation(x, y);
    }

    /**
     * pops up the toast and keeps it on the screen a defined time long.
     * @param msg   content of the toast.
     * @param doubleTime  if true, the toast stays on the screen longer than usual.
     */
    public void sayToast (String msg, boolean doubleTime) {
        SwingUtilities.invokeLater(() -> {
            // A new toast while one is showing restarts the time from now, with the new text.
            visibleUntil = System.currentTimeMillis() + (doubleTime ? TOAST_TIME_LONG : TOAST_TIME);
            defineText(msg);
            if (!isVisible) {
                setVisible(true); // else only repaint
                isVisible = true;
            }
        });
    }

    /**
     * draws the toast on screen.
     * The visibility thread hides it again.
     */
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // xc - width/2 is 0 for even widths, so the rectangle fills the dialog. The text is
        // centred horizontally and drawn with its baseline 8 px below the centre.
        final int xc = width/2;
        final int yc = height/2;

        g2d.setColor(new Color(255, 255, 189));
        g2d.fillRect(xc - width/2, yc - height/2, width, height);

        g2d.setColor(new Color(0, 0, 100));
        g2d.setStroke(new BasicStroke(3));
        g2d.drawRect(xc - width/2, yc - height/2 , width, height);

        g2d.setFont(toastFont);
        g2d.drawString(toastText, xc - stringWidth / 2, yc + 8);
    }

}
