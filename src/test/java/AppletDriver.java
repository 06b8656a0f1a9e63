import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hosts HypercubeV2 through AppletFrame (its stub and context) and drives the real controls the
 * way the AWT would deliver a user's actions; reads what the user sees.
 */
class AppletDriver {

  final AppletFrame frame;
  final HypercubeV2 applet;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final PrintStream savedOut = System.out;

  AppletDriver(String... args) {
    // MouseEvent's class initializer takes the AWT lock; run it here, before any window, or the
    // first MouseEvent made on the event thread can deadlock with the toolkit thread making one.
    try {
      Class.forName(MouseEvent.class.getName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    System.setOut(new PrintStream(out, true));
    applet = new HypercubeV2();
    frame = new AppletFrame(applet, args);
    onEdt(() -> { frame.launch(); return null; });
  }

  void close() {
    onEdt(() -> {
      frame.close();
      for (Window w : Window.getWindows()) w.dispose();
      return null;
    });
    System.setOut(savedOut);
  }

  /** What the program printed since it started. */
  String printed() {
    return out.toString();
  }

  // ---------------------------------------------------------------- finding controls

  static <T> T onEdt(Callable<T> c) {
    AtomicReference<T> r = new AtomicReference<T>();
    AtomicReference<Exception> ex = new AtomicReference<Exception>();
    try {
      EventQueue.invokeAndWait(() -> {
        try { r.set(c.call()); } catch (Exception e) { ex.set(e); }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (ex.get() != null) throw new RuntimeException(ex.get());
    return r.get();
  }

  static <T extends Component> List<T> all(Container root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    collect(root, type, found);
    return found;
  }

  private static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) collect((Container) child, type, found);
    }
  }

  /** Searches the applet and any frames it opened. */
  <T extends Component> List<T> find(Class<T> type) {
    List<T> found = all(applet, type);
    for (Frame f : Frame.getFrames()) {
      if (f != frame && f.isDisplayable()) found.addAll(all(f, type));
    }
    return found;
  }

  Button button(String label) {
    for (Button b : find(Button.class)) if (b.getLabel().trim().equals(label)) return b;
    throw new AssertionError("no button " + label);
  }

  Checkbox checkbox(String label) {
    for (Checkbox c : find(Checkbox.class)) if (c.getLabel().equals(label)) return c;
    return null;
  }

  /** The control placed after the label, as addChoice and addScrollbar place them. */
  Component after(String label, int n) {
    for (Label l : find(Label.class)) {
      if (l.getText().equals(label)) {
        Container p = l.getParent();
        for (int i = 0; i < p.getComponentCount(); i++) {
          if (p.getComponent(i) == l) return p.getComponent(i + n);
        }
      }
    }
    throw new AssertionError("no label " + label);
  }

  Choice choice(String label) {
    return (Choice) after(label, 1);
  }

  Component slider(String label) {
    return after(label, 1);
  }

  String sliderText(String label) {
    return onEdt(() -> ((TextField) after(label, 2)).getText());
  }

  String status() {
    return onEdt(() -> {
      for (TextField t : all(applet, TextField.class)) {
        if (Color.orange.equals(t.getBackground())) return t.getText();
      }
      throw new AssertionError("no status line");
    });
  }

  GraphicsPanel graphicsPanel() {
    return find(GraphicsPanel.class).get(0);
  }

  // ---------------------------------------------------------------- acting

  void select(Choice c, String item) {
    onEdt(() -> {
      c.select(item);
      c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
      return null;
    });
  }

  void click(Button b) {
    onEdt(() -> {
      b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
      return null;
    });
  }

  void tick(Checkbox c, boolean state) {
    onEdt(() -> {
      c.setState(state);
      c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
          state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
      return null;
    });
  }

  /** Presses and releases the mouse on a scroll bar's right (up) or left (down) arrow. */
  void step(String sliderLabel, boolean up, int times) {
    Component sb = slider(sliderLabel);
    for (int i = 0; i < times; i++) {
      int x = up ? sb.getWidth() - 3 : 2;
      mouse(sb, MouseEvent.MOUSE_PRESSED, x, sb.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
      mouse(sb, MouseEvent.MOUSE_RELEASED, x, sb.getHeight() / 2, 0);
    }
  }

  static void mouse(Component c, int id, int x, int y, int modifiers) {
    onEdt(() -> {
      int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON
          : (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
      c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
          button));
      return null;
    });
  }

  /** A drag across the component's middle, with the given button or modifier mask. */
  static void drag(Component c, int modifiers) {
    int y = c.getHeight() / 2;
    int x = c.getWidth() / 2;
    mouse(c, MouseEvent.MOUSE_PRESSED, x, y, modifiers);
    for (int i = 1; i <= 5; i++) mouse(c, MouseEvent.MOUSE_DRAGGED, x + 10 * i, y + 4 * i, modifiers);
    mouse(c, MouseEvent.MOUSE_RELEASED, x + 50, y + 20, modifiers & ~InputEvent.BUTTON1_DOWN_MASK
        & ~InputEvent.BUTTON3_DOWN_MASK);
  }

  // ---------------------------------------------------------------- seeing

  /** The pixels of the graphics area as they are on the screen. */
  BufferedImage picture() {
    Rectangle r = onEdt(() -> {
      Component gp = graphicsPanel();
      Point p = gp.getLocationOnScreen();
      return new Rectangle(p.x, p.y, gp.getWidth(), gp.getHeight());
    });
    try {
      return new Robot().createScreenCapture(r);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Pixels that differ from the corner pixel, the background. */
  static int drawnPixels(BufferedImage img) {
    int bg = img.getRGB(0, 0);
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        if (img.getRGB(x, y) != bg) n++;
    return n;
  }

  static int differingPixels(BufferedImage a, BufferedImage b) {
    int n = 0;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
    return n;
  }

  /** Waits until the status reads the text and the picture shows an object. */
  BufferedImage awaitDrawn(String statusText) {
    await(() -> statusText.equals(status()) && drawnPixels(picture()) > 500,
        "status \"" + statusText + "\" and a picture");
    return picture();
  }

  /** Waits until the picture is still for a moment and returns it. */
  BufferedImage awaitStill() {
    BufferedImage[] last = { picture() };
    await(() -> {
      Thread.sleep(300);
      BufferedImage now = picture();
      boolean still = differingPixels(now, last[0]) == 0;
      last[0] = now;
      return still;
    }, "a still picture");
    return last[0];
  }

  /** Waits until the picture differs from the given one. */
  BufferedImage awaitChangeFrom(BufferedImage before) {
    await(() -> differingPixels(picture(), before) > 50, "a changed picture");
    return picture();
  }

  static void await(Callable<Boolean> cond, String what) {
    long end = System.currentTimeMillis() + 30000;
    try {
      while (!cond.call()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        Thread.sleep(50);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Stops the rotation through the Stop button and waits for a still picture. */
  BufferedImage stopRotation() {
    click(button("Stop"));
    assertTrue(button("Start") != null);
    return awaitStill();
  }
}
