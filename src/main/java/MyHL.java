/*
 * Canvas that draws its text in blue with a thick underline, as a clickable link. A mouse press
 * repaints it with a border, opens the link through the applet context in a window named after a
 * shared click counter, and then notifies the callback. The preferred size comes from the font
 * metrics of the text, measured once in the constructor.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.net.MalformedURLException;
import java.net.URL;

public class MyHL extends Canvas {
  static public interface MyHLCallback {
     public void linkClicked(String link);
   }
  /**
   * Shared by all instances and guarded by gsync1, so each click gets a distinct window name.
   */
  private static int target = 0;
  private static final Object gsync1 = new Object();
  private String text;
  private String link;
  private Applet applet;
  private MyHLCallback callback;
  private Font font;
  private boolean bMouseDown;
  private int descent;
  private int width;
  private int height;
  
  public MyHL(String text, Applet applet, MyHLCallback callback, Font font) {
    this(text, text, applet, callback, font);
  }

  /**
   * The link and the displayed text can differ here, and the one-argument form uses the text for
   * both.
   */
  public MyHL(String link, String text, Applet applet, MyHLCallback callback, Font font) {
    super.setFont(font);
    this.text = text;
    this.link = link;
    this.applet = applet;
    this.callback = callback;
    this.font = font;
    FontMetrics fm = getFontMetrics(font);
    descent = fm.getDescent();
    Rectangle2D bounds = fm.getStringBounds(text, null);
    width = (int) Math.round(bounds.getWidth());
    height = (int) Math.round(bounds.getHeight());
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    MouseListener ml = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Held-down state only controls the border that paint draws.
        bMouseDown = true;
        repaint();
        handleMousePress();
      }
      public void mouseReleased(MouseEvent e) {
        bMouseDown = false;
        repaint();
      }
      public void mouseEntered(MouseEvent e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      public void mouseExited(MouseEvent e) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    };
    addMouseListener(ml);
  }

  private void handleMousePress() {
    int mytarget;
    synchronized(gsync1) {
      target ++;
      mytarget = target;
     }
     AppletContext ac = applet.getAppletContext();
     // Without an applet context, nothing opens and the callback is not called.
     if (ac == null) { return; }
     try {
       ac.showDocument(new URL(link), "linkwindow" + mytarget);
     } catch (MalformedURLException e) {
      System.out.println("bad URL: " + link);
     }
     if (callback != null) {
       callback.linkClicked(link);
     }
  }
  
  public Dimension getPreferredSize() {
    return new Dimension(width, height);
  }
  
  public boolean isOpaque() { return false; }
  
  public void paint(Graphics g) {
    int dx = getWidth();
    int dy = getHeight();
    g.setColor(Color.blue);
    if (bMouseDown) {
      g.drawRect(0, 0, dx-1, dy-1);
    }
    g.setFont(font);
    // The baseline sits descent pixels above the bottom so descenders fit, and the 2-pixel
    // underline starts just below the baseline.
    g.drawString(text, 0, dy - descent);
    g.fillRect(0, dy - descent + 1, dx, 2);
  }
}
