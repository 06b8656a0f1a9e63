/*
 * Exercises the applet end to end the way a user would. Each test starts it through AppletDriver,
 * which hosts it in AppletFrame, then drives its controls on the event thread and checks status
 * text, slider read-outs, control states and screen captures. The driver is kept in app so that
 * tearDown can close the windows and restore System.out even after an assertion fails. Timing is
 * never assumed: awaitDrawn, awaitChangeFrom and awaitStill poll screen captures for up to 30
 * seconds. The picker tests reach into the separate RectFrame window by component order rather
 * than by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** The applet's jobs, started the way the launcher starts it. */
public class HypercubeV2Test {

  /**
   * Set by start and read by tearDown; it stays null when a test fails before starting, and then
   * there is nothing to close.
   */
  private AppletDriver app;

  /**
   * The args are page parameters in name=value form, which AppletFrame serves through
   * getParameter.
   */
  private AppletDriver start(String... args) {
    app = new AppletDriver(args);
    return app;
  }

  /** Starts the applet, waits for the hypercube and stops its rotation; returns the still picture. */
  private BufferedImage startStopped() {
    start();
    app.awaitDrawn("Hypercube");
    // Stopping first matters for the pixel comparisons that follow: awaitStill inside stopRotation
    // waits for two identical captures 300 ms apart, which a turning picture would not give before
    // the timeout.
    return app.stopRotation();
  }

  @After
  public void tearDown() {
    // Disposing every window here keeps Frame.getFrames searches in the next test from finding
    // leftover pickers, detached frames or About boxes.
    if (app != null) app.close();
  }

  @Test
  public void startShowsTheTurningHypercube() {
    start();
    BufferedImage first = app.awaitDrawn("Hypercube");
    // A second capture that differs from the first by more than 50 pixels shows the picture turns
    // without any user action.
    app.awaitChangeFrom(first);
    // checkbox returns null instead of throwing, so the absence of a control can be asserted.
    assertNull("no OpenGL checkbox unless the page asks", app.checkbox("OpenGL"));
    // Slider read-outs come from the text field placed two components after the slider's label.
    assertEquals("0.7", app.sliderText("Projection:"));
    assertEquals("15.0 FPS", app.sliderText("Max Speed:"));
  }

  @Test
  public void eachObjectIsBuiltDrawnAndNamed() {
    start();
    app.awaitDrawn("Hypercube");
    Choice objects = app.choice("Object:");
    // Each pair is a Choice item and the status text expected once it is drawn; Hypercube comes
    // last, so returning to the starting object is waited for as well.
    String[][] entries = {
      {"A x B", "2x2: {13/4}x{13}"},
      {"2 Hypercubes", "Compound of 2 Hypercubes"},
      {"3 Hypercubes", "Compound of 3 Hypercubes"},
      {"Cross Polytope", "Cross Polytope"},
      {"2 Cross Polys", "Compound of 2 Cross Polytopes"},
      {"3 Cross Polys", "Compound of 3 Cross Polytopes"},
      {"24-cell", "24-Cell"},
      {"Simplex", "Simplex"},
      {"120-Cell", "120-Cell"},
      {"600-Cell", "600-Cell"},
      {"Hypercube", "Hypercube"},
    };
    // The loop only visits listed items, so this count is what catches an item the table does not
    // name.
    assertEquals(entries.length, objects.getItemCount());
    for (String[] e : entries) {
      app.select(objects, e[0]);
      // awaitDrawn needs both the status text and more than 500 non-background pixels, so an
      // object that is named but not drawn fails here after the timeout.
      app.awaitDrawn(e[1]);
    }
  }

  // ---------------------------------------------------------------- the A x B picker

  private RectFrame openPicker() {
    start();
    app.awaitDrawn("Hypercube");
    // The button label has two spaces, matched after trim; clicking it also switches the applet to
    // the picker's starting formula, hence the status awaited next.
    app.click(app.button("Pick  A x B"));
    app.awaitDrawn("2x2: {13/4}x{13}");
    // The picker is found among all frames; the visibility check skips ones that exist but are not
    // shown.
    for (java.awt.Frame f : java.awt.Frame.getFrames()) {
      if (f instanceof RectFrame && f.isVisible()) return (RectFrame) f;
    }
    throw new AssertionError("the picker did not open");
  }

  /**
   * Searches depth first in container order, so n counts matches in the order the panel was built;
   * the tests rely on text field 0 being the formula and 1 the message line.
   */
  private static <T extends java.awt.Component> T nth(RectFrame picker, Class<T> type, int n) {
    return AppletDriver.all(picker.getContentPane(), type).get(n);
  }

  /**
   * Runs synchronously through invokeAndWait, so when it returns the field's Enter handling has
   * already run and the message line can be read directly.
   */
  private static void enter(javax.swing.JTextField field, String text) {
    AppletDriver.onEdt(() -> {
      field.setText(text);
      // Only KEY_PRESSED is sent; no typed or released event follows.
      field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED,
          System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
      return null;
    });
  }

  @Test
  public void pickerSendsTypedFormulaToTheApplet() {
    RectFrame picker = openPicker();
    javax.swing.JTextField formula = nth(picker, javax.swing.JTextField.class, 0);
    enter(formula, "{5}x{4}");
    // The status repeats the typed formula after the "2x2: " prefix.
    app.awaitDrawn("2x2: {5}x{4}");
    AppletDriver.onEdt(() -> {
      // This formula names two polytopes joined by &, so the rows below must follow it once Go is
      // clicked.
      formula.setText("{7/2r}x{3} & {5}x{5} p2143");
      AppletDriver.all(picker.getContentPane(), javax.swing.JButton.class).stream()
          .filter(b -> b.getText().equals("Go")).findFirst().get().doClick();
      return null;
    });
    app.awaitDrawn("2x2: {7/2r}x{3} & {5}x{5} p2143");
    // Component 1 of row 1 is the second row's active checkbox, which is what
    // pickerRowsBuildTheFormula ticks to add a second polytope.
    assertTrue("Go syncs the rows with the formula",
        AppletDriver.onEdt(() -> rowControl(picker, 1, 1, javax.swing.JCheckBox.class).isSelected()));
  }

  @Test
  public void pickerListSendsOnPickWithAutoAndOnUseWithout() {
    RectFrame picker = openPicker();
    // Stopped here so that awaitStill further down can settle.
    app.stopRotation();
    javax.swing.JComboBox<?> list = nth(picker, javax.swing.JComboBox.class, 0);
    // With Auto on, picking a list entry alone sends it to the applet and copies its name into the
    // formula field.
    AppletDriver.onEdt(() -> { list.setSelectedItem(RectParser.lookup3x1("TET")); return null; });
    app.awaitDrawn("3x1: TET");
    assertEquals("TET", AppletDriver.onEdt(() -> nth(picker, javax.swing.JTextField.class, 0).getText()));
    AppletDriver.onEdt(() -> {
      // Auto is the picker's first checkbox; once it is off, picking GSD must not send anything.
      nth(picker, javax.swing.JCheckBox.class, 0).doClick(); // Auto off
      list.setSelectedItem(RectParser.lookup3x1("GSD"));
      return null;
    });
    app.awaitStill();
    // A still picture with the status still on TET shows the GSD pick was not sent.
    assertEquals("3x1: TET", app.status());
    // Use button 0 belongs to the 3x1 list and sends the current pick.
    AppletDriver.onEdt(() -> { use(picker, 0).doClick(); return null; });
    app.awaitDrawn("3x1: GSD");
  }

  /** The n-th "Use" button: 0 for the 3x1 list, 1 for the 2x2 rows. */
  private static javax.swing.JButton use(RectFrame picker, int n) {
    // skip(n) counts Use buttons in component order, so n=1 is the second one.
    return AppletDriver.all(picker.getContentPane(), javax.swing.JButton.class).stream()
        .filter(b -> b.getText().equals("Use")).skip(n).findFirst().get();
  }

  /** Component k of 2x2 row r, in the order RectFields.addToPanel places them. */
  private static <T> T rowControl(RectFrame picker, int r, int k, Class<T> type) {
    // The rows sit in the view of the picker's first scroll pane.
    javax.swing.JScrollPane scroll = nth(picker, javax.swing.JScrollPane.class, 0);
    java.awt.Container rows = (java.awt.Container) scroll.getViewport().getView();
    // The index assumes each row adds exactly 18 components: row 1, component 7 is child 25.
    // Changing the row layout shifts every index used in these tests.
    return type.cast(rows.getComponent(18 * r + k));
  }

  @Test
  public void pickerRowsBuildTheFormula() {
    RectFrame picker = openPicker();
    AppletDriver.onEdt(() -> {
      rowControl(picker, 1, 1, javax.swing.JCheckBox.class).doClick(); // row 2 active
      return null;
    });
    // Activating row 2 appends its starting polytope to the formula, which is sent at once.
    app.awaitDrawn("2x2: {13/4}x{13} & {3}x{3}");
    AppletDriver.onEdt(() -> {
      // Together these three edits give the awaited "{3r}x{4} p1324": component 7 adds r to the
      // first polygon, the step on spinner 11 turns the second polygon's 3 into 4, and item 2 of
      // combo 17 adds p1324.
      rowControl(picker, 1, 7, javax.swing.JCheckBox.class).doClick(); // rotate first polygon
      javax.swing.JSpinner numerator2 = rowControl(picker, 1, 11, javax.swing.JSpinner.class);
      // getNextValue steps by the spinner's own model rather than by a number fixed in the test.
      numerator2.setValue(numerator2.getNextValue());
      rowControl(picker, 1, 17, javax.swing.JComboBox.class).setSelectedIndex(2);
      return null;
    });
    app.awaitDrawn("2x2: {13/4}x{13} & {3r}x{4} p1324");
    AppletDriver.onEdt(() -> {
      // Turning row 1 off drops its polytope, so only row 2's part is sent.
      rowControl(picker, 0, 1, javax.swing.JCheckBox.class).doClick(); // row 1 off
      return null;
    });
    app.awaitDrawn("2x2: {3r}x{4} p1324");
  }

  @Test
  public void pickerShowsErrorForBadFormulaAndSendsNothing() {
    RectFrame picker = openPicker();
    // The still picture taken before the bad input is the reference that shows nothing was
    // redrawn.
    BufferedImage before = app.stopRotation();
    javax.swing.JTextField message = nth(picker, javax.swing.JTextField.class, 1);
    enter(nth(picker, javax.swing.JTextField.class, 0), "{5}x");
    // "{5}x" lacks a second polygon and gets a specific message; "XYZ" below gets the generic one.
    assertEquals("Polytope 1: only one polygon", AppletDriver.onEdt(() -> message.getText()));
    enter(nth(picker, javax.swing.JTextField.class, 0), "XYZ");
    assertEquals("Invalid Formula", AppletDriver.onEdt(() -> message.getText()));
    // Zero differing pixels and the status still on the opening formula show that neither bad
    // formula reached the applet.
    assertEquals(0, AppletDriver.differingPixels(before, app.awaitStill()));
    assertEquals("2x2: {13/4}x{13}", app.status());
  }

  // ---------------------------------------------------------------- stereo, colours, rotation

  @Test
  public void stereoModesDrawAndKeepTheirOwnSeparation() {
    BufferedImage before = startStopped();
    Choice modes = app.choice("Stereo Mode:");
    // Each mode is compared with the still picture of the mode before it, so the order of this
    // list matters.
    for (String mode : new String[] {"ColorCode", "Single", "Cross-Eyed", "Parallel", "Anaglyph"}) {
      app.select(modes, mode);
      app.awaitChangeFrom(before);
      before = app.awaitStill();
      assertTrue(mode, AppletDriver.drawnPixels(before) > 500);
    }
    // Read after the loop ends on Anaglyph.
    assertEquals("0.0", app.sliderText("Separation:"));
    app.select(modes, "Cross-Eyed");
    assertEquals("1.0", app.sliderText("Separation:"));
    // Three steps of 0.01 each take Cross-Eyed from 1.0 to 1.03.
    app.step("Separation:", true, 3);
    assertEquals("1.03", app.sliderText("Separation:"));
    // Switching away and back shows each mode keeps its own value: Anaglyph 0.0, Parallel 1.0,
    // Cross-Eyed still 1.03.
    app.select(modes, "Anaglyph");
    assertEquals("0.0", app.sliderText("Separation:"));
    app.select(modes, "Parallel");
    assertEquals("1.0", app.sliderText("Separation:"));
    app.select(modes, "Cross-Eyed");
    assertEquals("1.03", app.sliderText("Separation:"));
    app.select(modes, "Single");
    // Single disables both the Separation and Roundness sliders, and ColorCode enables them again.
    assertFalse(app.slider("Separation:").isEnabled());
    assertFalse(app.slider("Roundness:").isEnabled());
    app.select(modes, "ColorCode");
    assertTrue(app.slider("Separation:").isEnabled());
    assertTrue(app.slider("Roundness:").isEnabled());
  }

  @Test
  public void colorSchemesColorsButtonAndMmaLighting() {
    BufferedImage before = startStopped();
    Choice colors = app.choice("Color Scheme:");
    assertEquals("Red-Blue-Cyan", colors.getItem(0));
    // The Colors button is off for the first scheme and becomes usable after Random-Cyan is
    // chosen.
    assertFalse(app.button("Colors").isEnabled());
    app.select(colors, "Random-Cyan");
    before = app.awaitChangeFrom(before);
    assertTrue(app.button("Colors").isEnabled());
    app.select(app.choice("Stereo Mode:"), "Single");
    // Changing the stereo mode can replace the selected scheme; under Single it reads Random.
    assertEquals("Random", AppletDriver.onEdt(() -> colors.getSelectedItem()));
    before = app.awaitChangeFrom(before);
    // Each press of Colors must give a new picture.
    app.click(app.button("Colors"));
    before = app.awaitChangeFrom(before);

    app.tick(app.checkbox("Lighting"), false);
    before = app.awaitChangeFrom(before);
    app.select(colors, "MMA");
    app.awaitChangeFrom(before);
    // MMA disables Lighting and shows it ticked even though the user unticked it; Mono restores
    // the user's unticked state.
    assertFalse(app.checkbox("Lighting").isEnabled());
    assertTrue(app.checkbox("Lighting").getState());
    assertFalse(app.button("Colors").isEnabled());
    app.select(colors, "Mono");
    assertTrue(app.checkbox("Lighting").isEnabled());
    assertFalse("the user's own setting comes back", app.checkbox("Lighting").getState());

    app.select(app.choice("Stereo Mode:"), "Anaglyph");
    // These readings pin which scheme Anaglyph and Parallel show after the choices made above.
    assertEquals("Random-Cyan", AppletDriver.onEdt(() -> colors.getSelectedItem()));
    app.select(app.choice("Stereo Mode:"), "Parallel");
    assertEquals("Mono", AppletDriver.onEdt(() -> colors.getSelectedItem()));
  }

  @Test
  public void rotationModesStartStopAndSpeed() {
    start();
    BufferedImage before = app.awaitDrawn("Hypercube");
    for (String mode : new String[] {"3D", "4D", "4D + 3D"}) {
      app.select(app.choice("Rotation:"), mode);
      // Two successive changes per mode show the picture keeps turning, not that it was redrawn
      // once when the mode was picked.
      before = app.awaitChangeFrom(before);
      before = app.awaitChangeFrom(before);
    }
    app.stopRotation();
    app.click(app.button("Start"));
    // button throws when no button has that label, so this also proves the label switched back to
    // Stop.
    assertEquals("Stop", app.button("Stop").getLabel());
    app.awaitChangeFrom(app.picture());
    app.step("Max Speed:", true, 2);
    // Two steps of 0.1 FPS take the default 15.0 to 15.2.
    assertEquals("15.2 FPS", app.sliderText("Max Speed:"));
    // Below 5 FPS, which setSpeed accepts, the picture still turns.
    AppletDriver.onEdt(() -> { app.graphicsPanel().setSpeed(30); return null; });
    app.awaitDrawn("Hypercube");
    // awaitDrawn returns a capture, and a later change from it shows the picture still turns at
    // this speed.
    app.awaitChangeFrom(app.awaitDrawn("Hypercube"));
  }

  @Test
  public void orientationIsAppliedAndKeptPerObject() {
    BufferedImage before = startStopped();
    Choice orient = app.choice("Orientation:");
    assertTrue(orient.getItemCount() > 1);
    // Item 1 is a non-default orientation.
    app.select(orient, orient.getItem(1));
    app.awaitChangeFrom(before);
    BufferedImage oriented = app.awaitStill();
    AppletDriver.drag(app.graphicsPanel(), java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    app.awaitChangeFrom(oriented);
    app.click(app.button("Orient"));
    // After the drag, Orient must restore the oriented picture exactly, down to zero differing
    // pixels.
    AppletDriver.await(() -> AppletDriver.differingPixels(app.picture(), oriented) == 0,
        "the oriented picture again");

    app.select(app.choice("Object:"), "24-cell");
    app.awaitDrawn("24-Cell");
    // Orientation is kept per object: 24-cell shows the default index 0, and Hypercube gets its
    // index 1 back.
    assertEquals(0, orient.getSelectedIndex());
    app.select(app.choice("Object:"), "Hypercube");
    app.awaitDrawn("Hypercube");
    assertEquals(1, orient.getSelectedIndex());
  }

  // ---------------------------------------------------------------- sliders and checkboxes

  @Test
  public void slidersChangeThePictureAndShowTheirValue() {
    BufferedImage before = startStopped();
    // Each row gives the label, whether to press the right arrow, the step count and the expected
    // read-out. Size reads as a power of two, so four left steps give (float) 2^(-4/64), about
    // 0.958. Viewpoint goes up 0.015 per step to 0.075, and twenty steps down still read 0.0, not
    // a negative value.
    Object[][] steps = {
      {"Projection:", true, 5, "0.725"},
      {"Size:", false, 4, "" + (float) Math.pow(2, -4 / 64.0)},
      {"Thickness:", true, 4, "0.06"},
      {"Roundness:", true, 5, "70"},
      {"Viewpoint:", true, 5, "0.075"},
      {"Viewpoint:", false, 20, "0.0"},
    };
    for (Object[] s : steps) {
      app.step((String) s[0], (Boolean) s[1], (Integer) s[2]);
      assertEquals((String) s[0], s[3], app.sliderText((String) s[0]));
      before = app.awaitChangeFrom(before);
      // Waiting for a still picture gives the next row a settled picture to compare against.
      before = app.awaitStill();
    }
  }

  @Test
  public void checkboxesChangeThePicture() {
    BufferedImage before = startStopped();
    Object[][] ticks = {
      {"4d Struts", true}, {"Vertices", true}, {"Lines", true}, {"Compensate", false},
      {"Lighting", false}, {"Vertices", false},
    };
    for (Object[] t : ticks) {
      app.tick(app.checkbox((String) t[0]), (Boolean) t[1]);
      before = app.awaitChangeFrom(before);
      before = app.awaitStill();
      // Toggling display options must leave the object, and so the status, unchanged.
      assertEquals((String) t[0], "Hypercube", app.status());
    }
    // A compound must still draw with all the options changed above.
    app.select(app.choice("Object:"), "2 Cross Polys");
    app.awaitDrawn("Compound of 2 Cross Polytopes");
  }

  // ---------------------------------------------------------------- OpenGL

  @Test
  public void openGLCheckboxSwitchesRenderers() {
    // AppletFrame passes this name=value argument as a page parameter; it makes the OpenGL
    // checkbox appear.
    start("opengl-checkbox=show");
    BufferedImage java2d = app.awaitDrawn("Hypercube");
    java.awt.Checkbox gl = app.checkbox("OpenGL");
    assertFalse(gl.getState());
    app.tick(gl, true);
    // The OpenGL renderer marks itself in the status with " (OpenGL)".
    app.awaitDrawn("Hypercube (OpenGL)");
    // OpenGL mode puts exactly one GLCanvas inside the graphics panel, and switching back removes
    // it, leaving no children.
    assertEquals(1, AppletDriver.all(app.graphicsPanel(), com.jogamp.opengl.awt.GLCanvas.class).size());
    app.awaitChangeFrom(app.picture());
    app.tick(gl, false);
    app.awaitDrawn("Hypercube");
    assertEquals(0, app.graphicsPanel().getComponentCount());
    // The Java2D picture differs from the first one because the rotation went on meanwhile.
    app.awaitChangeFrom(java2d);
  }

  @Test
  public void openGLRunningParameterStartsWithOpenGL() {
    // opengl-running=yes starts in OpenGL mode with the box already ticked.
    start("opengl-checkbox=show", "opengl-running=yes");
    app.awaitDrawn("Hypercube (OpenGL)");
    assertTrue(app.checkbox("OpenGL").getState());
  }

  // ---------------------------------------------------------------- frames and links

  private java.util.List<java.awt.Frame> detachedFrames() {
    java.util.List<java.awt.Frame> frames = new java.util.ArrayList<java.awt.Frame>();
    for (java.awt.Frame f : java.awt.Frame.getFrames()) {
      // Detached frames share the applet frame's title, so the host frame is excluded by identity
      // and disposed frames by isDisplayable.
      if (f != app.frame && f.isDisplayable() && f.getTitle().equals(HypercubeV2.FRAME_TITLE)) frames.add(f);
    }
    return frames;
  }

  @Test
  public void detachMovesPanelsIntoFramesAndAttachBringsThemBack() {
    start();
    app.awaitDrawn("Hypercube");
    app.click(app.button("Detach"));
    java.util.List<java.awt.Frame> frames = detachedFrames();
    // Detach moves the panels into two frames, the graphics panel into the first one.
    assertEquals(2, frames.size());
    assertTrue(javax.swing.SwingUtilities.isDescendingFrom(app.graphicsPanel(), frames.get(0)));
    // Exact matching is needed here because button() trims labels and would only return the first
    // " Attach ".
    assertEquals(2, app.find(java.awt.Button.class).stream()
        .filter(b -> b.getLabel().equals(" Attach ")).count());
    app.awaitChangeFrom(app.picture());
    // A mouse release on each placeholder left in the applet must not close the detached frames.
    for (java.awt.Component placeholder : AppletDriver.all(app.applet, com.rennoren.beans.BorderPnl.class)) {
      if (placeholder.getClass().getName().equals("HypercubeV2$DummyPanel")) {
        AppletDriver.mouse(placeholder, java.awt.event.MouseEvent.MOUSE_RELEASED, 5, 5, 0);
      }
    }
    for (java.awt.Frame f : frames) assertTrue(f.isVisible());
    app.click(app.button("Attach"));
    // Attach closes both frames and puts the graphics panel back into the applet.
    assertEquals(0, detachedFrames().size());
    assertTrue(javax.swing.SwingUtilities.isDescendingFrom(app.graphicsPanel(), app.applet));
    app.awaitChangeFrom(app.picture());

    app.click(app.button("Detach"));
    java.awt.Frame lower = detachedFrames().get(1);
    AppletDriver.onEdt(() -> {
      // A WINDOW_CLOSING event on one frame is enough to attach both.
      lower.dispatchEvent(new java.awt.event.WindowEvent(lower, java.awt.event.WindowEvent.WINDOW_CLOSING));
      return null;
    });
    assertEquals("closing a frame attaches both", 0, detachedFrames().size());
  }

  @Test
  public void aboutBoxAndLinksAskTheContextToShowTheirUrl() {
    start();
    app.awaitDrawn("Hypercube");
    app.click(app.button("About"));
    java.awt.Frame about = null;
    for (java.awt.Frame f : java.awt.Frame.getFrames()) {
      // The About box is told apart from other frames by its title.
      if (f.isVisible() && f.getTitle().equals(Symmetry.getSymmetry(0))) about = f;
    }
    assertTrue("About opens its box", about != null);
    java.util.List<String> labels = new java.util.ArrayList<String>();
    for (java.awt.Label l : AppletDriver.all(about, java.awt.Label.class)) labels.add(l.getText());
    // The box's labels must appear in exactly this order.
    assertEquals(java.util.Arrays.asList(Symmetry.getSymmetry(2), Symmetry.getSymmetry(3),
        Symmetry.getSymmetry(4), Symmetry.getSymmetry(5), Symmetry.getSymmetry(7),
        Symmetry.getSymmetry(8), Symmetry.getSymmetry(9)), labels);
    MyHL link = AppletDriver.all(about, MyHL.class).get(0);
    // AppletFrame's showDocument only prints, so the printed line shows which URL and target the
    // link asked for; the target is linkwindow followed by digits.
    AppletDriver.mouse(link, java.awt.event.MouseEvent.MOUSE_PRESSED, 2, 2, 0);
    assertTrue(app.printed(), app.printed().matches(
        "(?s).*showDocument: \\Q" + Symmetry.getSymmetry(1) + "\\E in linkwindow\\d+.*"));
    assertFalse("a link closes the box", about.isDisplayable());

    // The applet's own first link asks for a different URL, with the same kind of target.
    MyHL pageLink = AppletDriver.all(app.applet, MyHL.class).get(0);
    AppletDriver.mouse(pageLink, java.awt.event.MouseEvent.MOUSE_PRESSED, 2, 2, 0);
    assertTrue(app.printed().contains("showDocument: " + Symmetry.getSymmetry(10) + " in linkwindow"));

    app.click(app.button("About"));
    java.awt.Button close = app.button("Close");
    java.awt.Window box = javax.swing.SwingUtilities.getWindowAncestor(close);
    app.click(close);
    // Close disposes the box it sits in, found here as the button's window ancestor.
    assertFalse(box.isDisplayable());
  }

  // ---------------------------------------------------------------- mouse and keys

  @Test
  public void dragsTurnThePictureAndTheKeySequenceReachesTheApplet() {
    BufferedImage before = startStopped();
    GraphicsPanel gp = app.graphicsPanel();
    // Left drag, right drag and shift-left drag must each turn the picture.
    int[] drags = {java.awt.event.InputEvent.BUTTON1_DOWN_MASK, java.awt.event.InputEvent.BUTTON3_DOWN_MASK,
        java.awt.event.InputEvent.BUTTON1_DOWN_MASK | java.awt.event.InputEvent.SHIFT_DOWN_MASK};
    for (int mask : drags) {
      AppletDriver.drag(gp, mask);
      before = app.awaitChangeFrom(before);
      before = app.awaitStill();
    }
    // Only KEY_PRESSED events are sent; the program reports the sequence on System.out, which the
    // driver captures.
    for (char c : "sshow".toCharArray()) {
      AppletDriver.onEdt(() -> {
        gp.dispatchEvent(new java.awt.event.KeyEvent(gp, java.awt.event.KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c), c));
        return null;
      });
    }
    assertTrue(app.printed().contains("special key seq typed"));
  }
}
