import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the applet host, which no longer runs on Java 17: a Frame holding the applet, an
 * AppletStub that answers the page parameters from name=value arguments, and a stand-in for the
 * browser's AppletContext whose showDocument only prints the URL and target it was asked to open.
 */
public class AppletFrame extends Frame implements AppletStub, AppletContext {

  private final Applet applet;
  private final Map<String,String> params=new HashMap<String,String>();
  private boolean bActive;

  public AppletFrame(Applet applet,String[] args) {
    super(HypercubeV2.FRAME_TITLE);
    this.applet=applet;
    for(String arg:args) {
      int eq=arg.indexOf('=');
      if(eq>0) params.put(arg.substring(0,eq),arg.substring(eq+1));
    }
    applet.setStub(this);
    add(applet,BorderLayout.CENTER);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close();
        System.exit(0);
      }
    });
  }

  public static void main(String[] args) {
    new AppletFrame(new HypercubeV2(),args).launch();
  }

  /** Does what the host does when the page opens: init, show, start. */
  public void launch() {
    applet.init();
    pack();
    setVisible(true);
    bActive=true;
    applet.start();
  }

  /** Does what the host does when the page closes: stop, destroy, and away with the window. */
  public void close() {
    bActive=false;
    applet.stop();
    applet.destroy();
    dispose();
  }

  // AppletStub

  public boolean isActive() { return bActive; }
  public URL getDocumentBase() { return null; }
  public URL getCodeBase() { return null; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width,int height) { }

  // AppletContext

  public void showDocument(URL url) {
    showDocument(url,"_self");
  }

  public void showDocument(URL url,String target) {
    System.out.println("showDocument: "+url+" in "+target);
  }

  public void showStatus(String status) {
    System.out.println(status);
  }

  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public void setStream(String key,InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
