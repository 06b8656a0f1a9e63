/*
 * Builds and runs an AWT applet that shows a rotating four-dimensional polytope in a GraphicsPanel
 * and lets the user tune it with sliders, drop-down lists, checkboxes and buttons. The sliders,
 * lists, checkboxes and buttons each report to one of four shared listeners, which pick a handler
 * by the event source. Each handler turns the control's raw value into a field of the shared
 * polyConfig or graphicsConfig, and the dispatcher then hands the changed object back to the
 * graphics panel. init must run once after construction to push every control's starting value in
 * a fixed order; start, stop and destroy are passed on to the panel. The display half and the
 * control half can be detached into two top-level frames and attached again, and the frame bounds
 * are kept between cycles.
 */
import com.rennoren.beans.BorderPnl;
import com.rennoren.beans.MyScrollBar;
import com.rennoren.beans.MyTextField;
import com.rennoren.randomrotation.RandomRotation;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class HypercubeV2 extends Applet {

  public static final String FRAME_TITLE="HypercubeV2 Applet";

  private static final String appletInfoString="HypercubeV2 Java Applet version 1.1\n" +
               "Copyright (c) 2009,2014 by Pat Sample\n" +
               "All rights reserved.\n" +
               "http://hypercube.example\n" +
               "\n" +
               "QuickHull3D Java Implementation\n" +
               "Copyright (c) 2004 by Jordan Example\n" +
               "All rights reserved.\n" +
               "http://quickhull.example/";

  /**
   * One-slot arrays that fixup fills from Symmetry.getSymmetry before each About window is built;
   * slot 0 is the only one used.
   */
  private static final String abTitle[] = new String[1];

  private final String abURL[] = new String[1];

  private final String abTexts[][] = new String[1][];
  private final String abURL2[] = new String[1];
  private final String abTexts2[][] = new String[1][];

  /**
   * The open About window, or null when none is showing; showAB reuses it rather than building a
   * second one.
   */
  private AB ab;

  public static final Color bgColor=new Color(224,224,224);

  /**
   * Per-stereo-mode separation slider ranges, indexed by graphicsConfig.stereoMode, so those mode
   * constants must fall in 0..4. The zero entry is the slider position that maps to zero
   * separation.
   */
  private static long sepSliderMax[]={400L,400L,400L,200L,200L};
  private static long sepSliderZero[]={200L,200L,200L,0L,0L};

  private Font txtFont=new Font("Dialog",Font.PLAIN,12);

  private Font linkFont=new Font("Dialog",Font.PLAIN,14);
  private Font statusTxtFont=new Font("Dialog",Font.BOLD,13);

  /**
   * Remembered slider position for each stereo mode. With zero 200 and max 400, the starting 200
   * gives separation 0; with zero 0 and max 200, the starting 100 gives 2*100/200 = 1.0.
   */
  private long sepSliderVal[]={200L,200L,200L,100L,100L};

  /**
   * Stereo mode whose range is loaded in hsbSep; -1 until stereoModeToSepSlider first runs.
   */
  private int sepSliderStereoMode=-1;

  /**
   * Position of "A x B" in the object list; buildLowerPanel checks it against the list text.
   */
  private int cboObjectRectProdIndex;

  private PolyConfig polyConfig=new PolyConfig();
  private GraphicsConfig graphicsConfig=new GraphicsConfig();

  private Panel bigPanel;
  private Panel upperPanel;
  private Panel lowerPanel;

  private BorderPnl pnlChoices;

  private GraphicsPanel graphicsPanel;

  private Panel dummyPanel1;
  private Panel dummyPanel2;

  private Button btnDetach1;
  private MyTextField txtStatus;

  private Choice cboObject;
  private Choice cboStereoMode;
  private Choice cboColor;
  private Choice cboRotation;
  private Choice cboOrient;

  private Checkbox cbOpenGL;
  private Checkbox cb4dStruts;
  private Checkbox cbVertices;
  private Checkbox cbCompensate;
  private Checkbox cbLighting;
  private Checkbox cbLines;

  private Button btnRectPicker;
  private Button btnStartStop;
  private Button btnOrient;
  private Button btnColors;
  private Button btnDetach2;
  private Button btnAB;

  private MyScrollBar2 hsbProj;
  private MyScrollBar2 hsbSize;
  private MyScrollBar2 hsbThickness;
  private MyScrollBar2 hsbSep;
  private MyScrollBar2 hsbRound;
  private MyScrollBar2 hsbViewPoint;
  private MyScrollBar2 hsbSpeed;

  /**
   * Grid row kept free in the checkbox column so init can add the OpenGL checkbox there.
   */
  private int openGLRow;

  private boolean bUsingOpenGL;

  /**
   * Set once OpenGL setup fails and never cleared in this class; the status text then ends in
   * "(OpenGL failed)".
   */
  private boolean bOpenGLFailed;

  /**
   * Whether animation runs; flipped by the Start/Stop button and sent with every rotation mode
   * change.
   */
  private boolean bRotating=true;

  private AdjustmentListener adjustmentListener;

  private ItemListener checkBoxItemListener;

  private ItemListener comboItemListener;

  private ActionListener btnActionListener;

  private static final double viewPointFactor=1.1111111111111112;

  private static final long maxViewPoint=180;

  /**
   * Lower bound of the viewpoint slider: -maxViewPoint when negative viewpoints are allowed, else
   * 0.
   */
  private long minViewPoint=-maxViewPoint;

  /**
   * Each color index remembers the selection of the color list family not currently shown, so
   * switching stereo modes back and forth restores it.
   */
  private int colorIndex;

  private int anaColorIndex=0;

  private static final String[] anaColorItems={
    "Red-Blue-Cyan", "Red-Blue-Black", "Random-Cyan", "Random-Black"
  };

  private static final String[] stereoModeItems={
    "Anaglyph", "ColorCode", "Single", "Cross-Eyed", "Parallel"
  };

  private static final String[] colorItems={
    "Random", "MMA", "Mono", "White"
  };

  private static final String[] rotationItems={
    "4D + 3D", "4D", "3D"
  };

  // rotation mode ids, in the order of rotationItems
  private static final int[] rotationChoices={
    RandomRotation.MODE_ALL, RandomRotation.MODE_4D, RandomRotation.MODE_3D
  };

  /**
   * The user's own lighting choice, held while MMA colors force the checkbox on.
   */
  private boolean bLighting;

  /**
   * Last text put in the status field; used to skip redundant updates.
   */
  private String statusBarText="";

  private Frame myFrame1;
  private Frame myFrame2;
  private Panel myFramePanel1;
  private Panel myFramePanel2;
  private Rectangle myBounds1;
  private Rectangle myBounds2;

  /**
   * True until the first detach, which alone computes default frame positions.
   */
  private boolean bFirstDetach=true;

  /**
   * Last 4d-struts state sent to the panel; handleCb4dStruts repaints only when the checkbox
   * differs from it.
   */
  private boolean b4dStrutsState;

  /**
   * Saved orientation list index for each object list entry, so returning to an object restores
   * its orientation choice.
   */
  private int[] holdOrientations;

  /**
   * Object list index shown before the current one, or -1 before the first handleObjectChoice.
   */
  private int lastObject=-1;

  private RectFrame rectFrame;

  private boolean bInitted=false;

  /**
   * Orientation names and values for the current object, from PolyBuilder; reOrient indexes its
   * orient array.
   */
  private PolyBuilder.OrientInfo orientInfo;

  /**
   * The listeners must exist before the build methods run, since every control registers one of
   * them as it is created, and graphicsPanel must exist before buildUpperPanel adds it.
   */
  public HypercubeV2() {
    System.out.println("\n"+appletInfoString+"\n");

    adjustmentListener=new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        handleAdjustmentValueChanged(e);
      }
    };

    checkBoxItemListener=new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        handleCheckboxItemChanged(e);
      }
    };

    comboItemListener=new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        handleComboItemChanged(e);
      }
    };

    btnActionListener=new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleButtonAction(e);
      }
    };

    // Callback object the graphics panel uses to reach back into the applet for disabling
    // animation and setting the status text.
    ICtlPanel ctlPanel=new ICtlPanel() {
      public void disableAnimation() {
        handleDisableAnimation();
      }

      public void setStatusMessage(String msg) {
        handleSetStatusMessage(msg);
      }

      public void notifySpecialKeySeq() {
        System.out.println("special key seq typed");
      }
    };

    this.setBackground(bgColor);

    graphicsPanel=new GraphicsPanel(ctlPanel);
    buildUpperPanel();
    buildLowerPanel();
    this.setLayout(new BorderLayout());
    bigPanel=new Panel(new BorderLayout());
    this.add(bigPanel,BorderLayout.CENTER);
    bigPanel.add(upperPanel,BorderLayout.CENTER);
    bigPanel.add(lowerPanel,BorderLayout.SOUTH);
  }

  /**
   * Reads the applet parameters and pushes the initial control values into the configs. The guard
   * makes repeat calls do nothing.
   */
  public void init() {

    if(bInitted) return;
    bInitted=true;

    boolean bShowCb=false;

    String strOpenGLRunning=getParameter("opengl-running");
    // Only the value "yes", in any case, asks for OpenGL at start; a missing parameter means no.
    bUsingOpenGL=strOpenGLRunning!=null && strOpenGLRunning.equalsIgnoreCase("yes");

    String strOpenGLCheckbox=getParameter("opengl-checkbox");
    if(strOpenGLCheckbox!=null && strOpenGLCheckbox.equalsIgnoreCase("show")) {
      bShowCb=true;
    }

    // The OpenGL checkbox exists only when the page asks for it, so cbOpenGL may stay null and
    // every use checks for that.
    if(bShowCb) {
      cbOpenGL=addCheckbox(pnlChoices,"OpenGL",openGLRow,bUsingOpenGL);
    }

    graphicsPanel.init();

    bLighting=cbLighting.getState();

    // Order matters here: handleStereoMode loads the separation range and picks the color list,
    // handleColor reads the stereo mode, and handleLightingEnable reads the color mode that
    // handleColor sets.
    handleStereoMode();
    handleProjection();
    handleSize();
    handleThickness();
    handleSep();
    handleRoundness();
    handleSpeed();
    // Forced, so it runs even though minViewPoint starts negative; it resets the slider range to
    // 0..180 (it was built as 0..100) and keeps the value 10.
    enableNegViewPoint(false,true);
    handleCb4dStruts(false);
    handleCbVertices(false);
    handleCbCompensate(false);
    handleCbLighting(false);
    handleCbLines(false);
    // handleCbOpenGL returns false when OpenGL could not start, so bUsingOpenGL reflects what is
    // really in use.
    bUsingOpenGL=handleCbOpenGL(bUsingOpenGL);
    handleObjectChoice();
    handleColor(true);
    handleRotationChoice();
    handleLightingEnable();

    // The configs are handed over only once all handlers have filled them.
    graphicsPanel.setPolyConfig(polyConfig);
    graphicsPanel.setGraphicsConfig(graphicsConfig);

    Font f=getFont();
    this.setFont(null);
    this.setFont(f);
    // Lays out again, since init may have added the OpenGL checkbox.
    this.validate();
  }

  /**
   * Leaves the animation controls in a fixed stopped state: the rotation list holds only a
   * placeholder item and the speed slider, its label and its text are blanked and disabled.
   */
  private void handleDisableAnimation() {
    btnStartStop.setEnabled(false);
    btnStartStop.setLabel("Stop");
    cboRotation.removeAll();
    cboRotation.addItem("-----");
    cboRotation.setEnabled(false);
    hsbSpeed.setEnabled(false);
    hsbSpeed.label.setEnabled(false);
    hsbSpeed.textField.setEnabled(false);
    hsbSpeed.textField.setText("");
    System.out.println("animation disabled because Thread.setPriority was ignored");
  }

  /**
   * Appends the OpenGL state to the message, with a space between them when both exist. For
   * example "Ready" with OpenGL in use gives "Ready (OpenGL)", and a null message with no OpenGL
   * gives an empty string. The field is rewritten only when the text changes.
   */
  private void handleSetStatusMessage(String msg) {
    StringBuilder sb=new StringBuilder();
    if(msg!=null) {
      sb.append(msg);
      if(bOpenGLFailed || bUsingOpenGL) sb.append(' ');
    }
    if(bOpenGLFailed) {
      sb.append("(OpenGL failed)");
    } else if(bUsingOpenGL) {
      sb.append("(OpenGL)");
    }
    String newText=sb.toString();
    if(!newText.equals(statusBarText)) {
      statusBarText=newText;
      txtStatus.setText(statusBarText);
    }
  }

  public void start() {
    graphicsPanel.start();
  }

  public void stop() {
    graphicsPanel.stop();
  }

  public void destroy() {
    graphicsPanel.destroy();
  }

  public String getAppletInfo() {
    return appletInfoString;
  }

  /**
   * Adds one slider row at grid row y: a right-aligned label in column 0, the bar in column 1
   * taking most of the extra width, and a read-only value field in column 2. The handler for each
   * slider writes that field.
   */
  private MyScrollBar2 addScrollbar(Panel p,String s,int y,long val,long min,long max,int smallStep,int bigStep) {
    MyTextField txt=new MyTextField();
    txt.setFont(txtFont);
    txt.setBackground(Color.white);
    txt.setEditable(false);
    Label label=new Label(s);
    label.setAlignment(Label.RIGHT);
    MyScrollBar2 sb=new MyScrollBar2(txt,label);
    sb.setBackground(Color.white);
    sb.setPreferredThickness(20);
    sb.setUnitIncrement(smallStep);
    sb.setBlockIncrement(bigStep);
    sb.setValue(val);
    sb.setMinimumL(min);
    sb.setMaximumL(max);
    sb.setVisibleAmountL(-1);
    sb.setVstate(MyScrollBar.VSTATE_MID);
    sb.addAdjustmentListener(adjustmentListener);
    p.add(label, makeGBC(0,y,1,1,0.01,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,5,0,5),0,0));
    p.add(sb, makeGBC(1,y,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,0,0,0),0,0));
    p.add(txt, makeGBC(2,y,1,1,0.0001,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,5,0,5),0,0));
    return sb;
  }

  /**
   * Adds a labeled Choice at row y and selects its first item when there is one; an empty list, as
   * for Orientation, is filled later.
   */
  private Choice addChoice(Panel p,String s,int y,String items[]) {
    int labelRMargin=5;
    int gap=2;
    Label label=new Label(s);
    label.setAlignment(Label.RIGHT);
    p.add(label, makeGBC(0,y,1,1,1.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(gap,0,0,labelRMargin),0,0));
    Choice cho=new Choice();
    cho.setBackground(Color.white);
    for(int i=0;i<items.length;++i) {
      cho.addItem(items[i]);
    }
    if(items.length>0) {
      cho.select(0);
    }
    cho.addItemListener(comboItemListener);
    p.add(cho, makeGBC(1,y,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(gap,0,0,0),0,0));
    return cho;
  }

  /**
   * Every checkbox goes in grid column 3, one per row.
   */
  private Checkbox addCheckbox(Panel p,String s,int y,boolean val) {
    Checkbox cb=new Checkbox(s);
    cb.setState(val);
    cb.addItemListener(checkBoxItemListener);
    p.add(cb,makeGBC(3,y,1,1,2.0,0.0,
                     GridBagConstraints.WEST,GridBagConstraints.NONE,
                     new Insets(2,10,0,0),
                     0,0));
    return cb;
  }

  /**
   * Buttons go at column x, row y, anchored east with the given right inset.
   */
  private Button addButton(Panel p,String s,int x,int y,int rightMargin) {
    Button b=new Button(s);
    b.addActionListener(btnActionListener);
    p.add(b,makeGBC(x,y++,1,1,1.0,0.0,
                    GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                    new Insets(2,0,0,rightMargin),
                    0,0));
    return b;
  }

  /**
   * True when the viewpoint slider currently allows negative values.
   */
  public boolean isNegViewPointEnabled() {
    return minViewPoint<0;
  }

  /**
   * Switches the viewpoint slider between the ranges -180..180 and 0..180. Without bForce it
   * returns early when the range is already the one asked for.
   */
  public void enableNegViewPoint(boolean bEnable,boolean bForce) {

    if(!bForce) {
      if(bEnable) {
        if(minViewPoint<0) return;
      } else {
        if(minViewPoint==0) return;
      }
    }

    long newVal=hsbViewPoint.getValueL();

    minViewPoint=bEnable?-maxViewPoint:0;

    // limit potential change
    if(newVal<minViewPoint) {
      newVal=minViewPoint;
    }

    hsbViewPoint.setState(minViewPoint,maxViewPoint,newVal,-1);
    handleViewPoint();
  }

  /**
   * The display half: the graphics panel fills the centre, with a status row below it holding the
   * first Detach button and the orange status field.
   */
  private void buildUpperPanel() {
    upperPanel=new Panel(new BorderLayout());
    upperPanel.setBackground(bgColor);
    upperPanel.add(graphicsPanel,BorderLayout.CENTER);
    Panel statusPanel=new Panel(new GridBagLayout());
    statusPanel.setBackground(bgColor);
    upperPanel.add(statusPanel,BorderLayout.SOUTH);
    btnDetach1=new Button("Detach");
    statusPanel.add(btnDetach1,makeGBC(0,0,1,1,0.0,0.0,
                                 GridBagConstraints.CENTER,GridBagConstraints.NONE,
                                 new Insets(2,2,2,2),
                                 0,0));
    btnDetach1.addActionListener(btnActionListener);
    Panel pnlStatus=new Panel(new BorderLayout());
    // A gridy of -1 is GridBagConstraints.RELATIVE, so the status field goes in the same row,
    // right after the button.
    statusPanel.add(pnlStatus,makeGBC(1,-1,1,1,1.0,0.0,
                                      GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
                                      new Insets(0,0,0,2),
                                      0,0));
    txtStatus=new MyTextField();
    txtStatus.setFont(statusTxtFont);
    txtStatus.setEditable(false);
    txtStatus.setBackground(Color.orange);
    pnlStatus.add(txtStatus,BorderLayout.CENTER);
  }

  /**
   * The control half, stacked as two bordered panels: the slider panel on top and the choices
   * panel below. Each uses a grid whose rows are counted by y.
   */
  private void buildLowerPanel() {
    int y=0;
    lowerPanel=new Panel(new GridBagLayout());
    lowerPanel.setBackground(bgColor);
    BorderPnl pnlBorGenericControls=new BorderPnl();
    pnlBorGenericControls.setLayout(new GridBagLayout());
    lowerPanel.add(pnlBorGenericControls,makeGBC(0,0,1,1,1.0,0.0,
                                   GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
                                   new Insets(0,0,0,0),
                                   0,0));

    Panel pnlFillerT1=new MySpacerPanel(1,1);
    pnlBorGenericControls.add(pnlFillerT1,makeGBC(0,y++,1,1,0.0,0.0,
                                 GridBagConstraints.CENTER,GridBagConstraints.NONE,
                                 new Insets(1,0,0,0),
                                 0,0));

    hsbProj=addScrollbar(pnlBorGenericControls,"Projection:",y++,140L,0L,180L,1,10);
    hsbSize=addScrollbar(pnlBorGenericControls,"Size:",y++,128L,0,320L,1,4);
    hsbThickness=addScrollbar(pnlBorGenericControls,"Thickness:",y++,20L,5L,100L,1,10);
    hsbSep=addScrollbar(pnlBorGenericControls,"Separation:",y++,200L,0L,400L,1,10);
    hsbRound=addScrollbar(pnlBorGenericControls,"Roundness:",y++,65L,0L,200L,1,10);
    hsbViewPoint=addScrollbar(pnlBorGenericControls,"Viewpoint:",y++,10L,0L,100L,1,1);
    hsbSpeed=addScrollbar(pnlBorGenericControls,"Max Speed:",y++,150L,50L,300L,1,10);

    // Makes the value-field column at least twelve digit widths wide plus 4 pixels; with a 7-pixel
    // '0' that is 88 pixels.
    int lowerFillerWid=4+12*this.getFontMetrics(txtFont).charWidth('0');
    Panel pnlFillerB1=new MySpacerPanel(lowerFillerWid,1);
    pnlBorGenericControls.add(pnlFillerB1,makeGBC(2,y++,1,1,0.0,0.0,
                                 GridBagConstraints.CENTER,GridBagConstraints.NONE,
                                 new Insets(0,0,2,0),
                                 0,0));

    pnlChoices=new BorderPnl();
    pnlChoices.setLayout(new GridBagLayout());
    lowerPanel.add(pnlChoices,makeGBC(0,1,1,1,1.0,0.0,
                                  GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
                                  new Insets(0,0,0,0),
                                  0,0));

    y=0;

    Panel pnlFillerT2=new MySpacerPanel(1,1);
    pnlChoices.add(pnlFillerT2,makeGBC(0,y,1,1,0.0,0.0,
                                 GridBagConstraints.CENTER,GridBagConstraints.NONE,
                                 new Insets(2,0,0,0),
                                 0,0));

    y=1;
    int cbRow=1;

    String[] objectNames1={
      "Hypercube", "A x B", "2 Hypercubes", "3 Hypercubes", "Cross Polytope", "2 Cross Polys", "3 Cross Polys",
      "24-cell","Simplex","120-Cell","600-Cell"
    };
    String[] objectNames=objectNames1;

    cboObject=addChoice(pnlChoices,"Object:",y++,objectNames);
    cboObjectRectProdIndex=1;
    // Keeps cboObjectRectProdIndex tied to the list text, since handleObjectChoice and the A x B
    // picker both rely on that position.
    if(!objectNames[cboObjectRectProdIndex].equals("A x B"))
      throw new RuntimeException("programming error");

    // One saved orientation slot per object entry, all starting at index 0.
    holdOrientations=new int[cboObject.getItemCount()];

    btnRectPicker=new Button("Pick  A x B");
    btnRectPicker.addActionListener(btnActionListener);
    // The picker button sits in column 2 of the row just used by the Object list, hence y-1.
    pnlChoices.add(btnRectPicker,makeGBC(2,(y-1),1,1,1.0,0.0,
                                GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                                new Insets(2,0,0,5),
                                0,0));

    cboStereoMode=addChoice(pnlChoices,"Stereo Mode:",y++,stereoModeItems);
    cboColor=addChoice(pnlChoices,"Color Scheme:",y++,colorItems);
    // y is not advanced here, so the Start/Stop button shares the Rotation row.
    cboRotation=addChoice(pnlChoices,"Rotation:",y,rotationItems);

    btnStartStop=new Button("Stop");
    btnStartStop.addActionListener(btnActionListener);
    pnlChoices.add(btnStartStop,makeGBC(2,y,1,1,1.0,0.0,
                                GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                                new Insets(2,0,0,5),
                                0,0));

    y++;
    cboOrient=addChoice(pnlChoices,"Orientation:",y,new String[0]);

    btnOrient=new Button("Orient");
    btnOrient.addActionListener(btnActionListener);
    pnlChoices.add(btnOrient,makeGBC(2,y,1,1,1.0,0.0,
                                GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                                new Insets(2,0,0,5),
                                0,0));

    y++;
    MyHL hyperlink=new MyHL(Symmetry.getSymmetry(10),this,null,linkFont);
    pnlChoices.add(hyperlink,makeGBC(0,y,2,1,0.0,0.0,
                                     GridBagConstraints.EAST,GridBagConstraints.NONE,
                                     new Insets(0,0,0,0),
                                     0,0));

    y++;

    // The rows work out like this: the choices use rows 1 to 5, the hyperlink row 6, leaving y at
    // 7. The checkboxes use rows 1 to 5 of column 3, with row 6 kept for OpenGL, and the buttons
    // use rows 1 to 3 of column 4. The bottom filler then lands at row 8.
    int y1=Math.max(y,cbRow);

    int cbRow2=1;

    b4dStrutsState=false;

    cb4dStruts=addCheckbox(pnlChoices,"4d Struts",cbRow2++,b4dStrutsState);
    cbVertices=addCheckbox(pnlChoices,"Vertices",cbRow2++,false);
    cbLines=addCheckbox(pnlChoices,"Lines",cbRow2++,false);
    cbCompensate=addCheckbox(pnlChoices,"Compensate",cbRow2++,true);
    cbLighting=addCheckbox(pnlChoices,"Lighting",cbRow2++,true);

    openGLRow=cbRow2;

    int y2=Math.max(cbRow2,y1);

    btnColors=addButton(pnlChoices,"Colors",4,cbRow++,2);

    btnDetach2=addButton(pnlChoices,"Detach",4,cbRow++,2);

    btnAB=addButton(pnlChoices,"About",4,cbRow++,2);

    int y3=Math.max(cbRow,y2);
    Panel pnlFillerB2=new MySpacerPanel(1,1);
    pnlChoices.add(pnlFillerB2,makeGBC(0,y3+1,1,1,0.0,0.0,
                                 GridBagConstraints.CENTER,GridBagConstraints.NONE,
                                 new Insets(0,0,2,0),
                                 0,0));
  }

  /**
   * Each slider branch updates only the config its value lives in and pushes just that config;
   * speed goes straight to the panel.
   */
  void handleAdjustmentValueChanged(AdjustmentEvent e) {
    Object src=e.getSource();
    if(src==hsbProj) {
      handleProjection();
      graphicsPanel.setPolyConfig(polyConfig);
      return;
    }
    if(src==hsbSize) {
      handleSize();
      graphicsPanel.setGraphicsConfig(graphicsConfig);
      return;
    }
    if(src==hsbThickness) {
      handleThickness();
      graphicsPanel.setPolyConfig(polyConfig);
      return;
    }
    if(src==hsbRound) {
      handleRoundness();
      graphicsPanel.setGraphicsConfig(graphicsConfig);
      return;
    }
    if(src==hsbSep) {
      handleSep();
      graphicsPanel.setGraphicsConfig(graphicsConfig);
      return;
    }
    if(src==hsbViewPoint) {
      handleViewPoint();
      graphicsPanel.setGraphicsConfig(graphicsConfig);
      return;
    }
    if(src==hsbSpeed) {
      handleSpeed();
      return;
    }
  }

  /**
   * Maps the slider to a separation of twice the offset from the mode's zero point, divided by its
   * range. For zero 200 and max 400, position 300 gives 2*100/200 = 1.0 and position 0 gives -2.0.
   * The stereo mode's range must already be loaded.
   */
  private void sliderToSeparation() {
    double separationZero=sepSliderZero[graphicsConfig.stereoMode];
    double separationRange=(sepSliderMax[graphicsConfig.stereoMode]-separationZero);
    graphicsConfig.separation=2*(hsbSep.getValueL()-separationZero) / separationRange;
    hsbSep.textField.setText(""+(float)graphicsConfig.separation);
  }

  /**
   * Slider 0..180 times 0.005 gives 0 to 0.9; the starting 140 gives 0.7.
   */
  private void handleProjection() {
    final double MIB=0.005;
    polyConfig.projParm=MIB*hsbProj.getValueL();
    hsbProj.textField.setText(""+(float)(polyConfig.projParm));
  }

  private void handleSize() {
    // Scale is 2 raised to (value-128)/64, so 128 gives 1.0, 192 gives 2.0, 0 gives 0.25 and 320
    // gives 8.0.
    graphicsConfig.scaleFac=Math.exp(Math.log(2)*(hsbSize.getValueL()-128)/64.0);
    hsbSize.textField.setText(""+(float)(graphicsConfig.scaleFac));
  }

  private void handleThickness() {
    // Range 5..100 gives 0.0125 to 0.25; the starting 20 gives 0.05.
    polyConfig.edgeThickness=0.0025*hsbThickness.getValueL();
    hsbThickness.textField.setText(""+(float)(polyConfig.edgeThickness));
  }

  private void handleSep() {
    sliderToSeparation();
  }

  private void handleRoundness() {
    graphicsConfig.roundness=hsbRound.getValue();
    hsbRound.textField.setText(""+graphicsConfig.roundness);
  }

  /**
   * A value of 0 turns the viewpoint off; otherwise viewpoint is 200/value and the field shows its
   * inverse. For example, 10 gives viewpoint 20 and shows 0.05, and -180 shows -0.9.
   */
  private void handleViewPoint() {
    long val=hsbViewPoint.getValueL();
    String s=null;
    if(val==0) {
      graphicsConfig.bUseViewpoint=false;
      s="0.0";
    } else {
      graphicsConfig.viewpoint=200/(double)val;
      graphicsConfig.bUseViewpoint=true;
      s=""+(float)(1/graphicsConfig.viewpoint);
    }
    hsbViewPoint.textField.setText(s);
  }

  private void handleSpeed() {
    int val=hsbSpeed.getValue();
    graphicsPanel.setSpeed(val);
    // The slider value is ten times the frame rate, so 150 shows "15.0 FPS".
    hsbSpeed.textField.setText((val/10.0f)+" FPS");
  }

  /**
   * The handlers are called with true here so the change reaches the panel; init calls them with
   * false and pushes both configs once at the end.
   */
  private void handleCheckboxItemChanged(ItemEvent e) {
    Object src=e.getSource();
    if(cbOpenGL!=null && src==cbOpenGL) {
      bUsingOpenGL=handleCbOpenGL(cbOpenGL.getState());
      return;
    }
    if(src==cb4dStruts) {
      handleCb4dStruts(true);
      return;
    }
    if(src==cbVertices) {
      handleCbVertices(true);
      return;
    }
    if(src==cbCompensate) {
      handleCbCompensate(true);
      return;
    }
    if(src==cbLighting) {
      handleCbLighting(true);
      return;
    }
    if(src==cbLines) {
      handleCbLines(true);
      return;
    }
  }

  /**
   * Returns whether OpenGL ended up in use. On a failed start it marks bOpenGLFailed and unticks
   * and disables the checkbox, so the user cannot retry.
   */
  private boolean handleCbOpenGL(boolean bWantOpenGL) {
    if(!bWantOpenGL) {
      graphicsPanel.disableOpenGL();
      return false;
    }
    if(!graphicsPanel.enableOpenGL()) {
      System.out.println("HypercubeV2.handleCbOpenGL: unable to init OpenGL");
      bOpenGLFailed=true;
      if(cbOpenGL!=null) {
        cbOpenGL.setState(false);
        cbOpenGL.setEnabled(false);
      }
      return false;
    }
    return true;
  }

  /**
   * The config always takes the checkbox state, but the panel is told only when the state differs
   * from the last one sent.
   */
  private void handleCb4dStruts(boolean bRepaint) {
    polyConfig.b4dStruts=cb4dStruts.getState();
    if(!bRepaint) return;
    if(polyConfig.b4dStruts==b4dStrutsState) return;
    b4dStrutsState=polyConfig.b4dStruts;
    graphicsPanel.setPolyConfig(polyConfig);
  }

  private void handleCbVertices(boolean bRepaint) {
    polyConfig.bShowVerts=cbVertices.getState();
    if(bRepaint) {
      graphicsPanel.setPolyConfig(polyConfig);
    }
  }

  private void handleCbCompensate(boolean bRepaint) {
    polyConfig.bCompensate=cbCompensate.getState();
    if(bRepaint) {
      graphicsPanel.setPolyConfig(polyConfig);
    }
  }

  private void handleCbLighting(boolean bRepaint) {
    graphicsConfig.bUseLighting=cbLighting.getState();
    if(bRepaint) {
      graphicsPanel.setGraphicsConfig(graphicsConfig);
    }
  }

  private void handleCbLines(boolean bRepaint) {
    graphicsConfig.bLines=cbLines.getState();
    if(bRepaint) {
      graphicsPanel.setGraphicsConfig(graphicsConfig);
    }
  }

  /**
   * A stereo change calls handleColor with false, which keeps the current color sequence while
   * remapping the list index to the new family's color mode; picking a color scheme starts a new
   * sequence.
   */
  private void handleComboItemChanged(ItemEvent e) {
    Object src=e.getSource();
    if(src==cboObject) {
      handleObjectChoice();
      graphicsPanel.setPolyConfig(polyConfig);
      return;
    }
    if(src==cboStereoMode) {
      handleStereoMode();
      handleColor(false);
      handleLightingEnable();
      graphicsPanel.setGraphicsConfig(graphicsConfig);
      return;
    }
    if(src==cboColor) {
      handleColor(true);
      handleLightingEnable();
      graphicsPanel.setGraphicsConfig(graphicsConfig);
      return;
    }
    if(src==cboRotation) {
      handleRotationChoice();
      return;
    }
    if(src==cboOrient) {
      reOrient();
      return;
    }
  }

  /**
   * The selected orientation is saved for the outgoing object before the orientation list is
   * rebuilt for the new one.
   */
  private void handleObjectChoice() {
    if(lastObject>=0) {
      holdOrientations[lastObject]=cboOrient.getSelectedIndex();
    }
    // maps the list position to the object id
    int ind=cboObject.getSelectedIndex();
    switch(ind) {
      default: throw new RuntimeException("handleObjectChoice bad object selection: "+ind);
      // List position and object id differ. "A x B" is at position 1 but has id OBJ_RECTPROD, and
      // the later entries shift down by one to fill the gap. launchRectFrame and handleRectFormula
      // set OBJ_RECTPROD to match.
      case 0: polyConfig.obj=PolyConfig.OBJ_HYPERCUBE; break;
      case 1: polyConfig.obj=PolyConfig.OBJ_RECTPROD; break;
      case 2: polyConfig.obj=PolyConfig.OBJ_2HYPERCUBE; break;
      case 3: polyConfig.obj=PolyConfig.OBJ_3HYPERCUBE; break;
      case 4: polyConfig.obj=PolyConfig.OBJ_CROSSPOLY; break;
      case 5: polyConfig.obj=PolyConfig.OBJ_2CROSS; break;
      case 6: polyConfig.obj=PolyConfig.OBJ_3CROSS; break;
      case 7: polyConfig.obj=PolyConfig.OBJ_24CELL; break;
      case 8: polyConfig.obj=PolyConfig.OBJ_SIMPLEX; break;
      case 9: polyConfig.obj=PolyConfig.OBJ_120_CELL; break;
      case 10: polyConfig.obj=PolyConfig.OBJ_600_CELL; break;
    }
    // Objects with no orientation data leave the orientation list empty and disabled.
    orientInfo=PolyBuilder.getOrientations(polyConfig.obj);
    cboOrient.removeAll();
    if(orientInfo==null || orientInfo.desc==null || orientInfo.desc.length==0) {
      cboOrient.setEnabled(false);
    } else {
      cboOrient.setEnabled(true);
      for(int i=0;i<orientInfo.desc.length;++i) {
        cboOrient.addItem(orientInfo.desc[i]);
      }
      cboOrient.select(holdOrientations[ind]);
    }
    lastObject=ind;
  }

  /**
   * Sets the stereo mode from the list. When the mode crosses into or out of anaglyph, it swaps
   * the color list between the anaglyph items and the normal items, saving the index of the family
   * being left and restoring the other's. Both families have four entries, so saved indexes stay
   * in range.
   */
  private void handleStereoMode() {
    int prevStereoMode=graphicsConfig.stereoMode;
    int ind=cboStereoMode.getSelectedIndex();
    switch(ind) {
      default: graphicsConfig.stereoMode=GraphicsConfig.STEREOMODE_ANAGLYPH; break;
      case 0: graphicsConfig.stereoMode=GraphicsConfig.STEREOMODE_ANAGLYPH; break;
      case 1: graphicsConfig.stereoMode=GraphicsConfig.STEREOMODE_COLORCODE; break;
      case 2: graphicsConfig.stereoMode=GraphicsConfig.STEREOMODE_SINGLE; break;
      case 3: graphicsConfig.stereoMode=GraphicsConfig.STEREOMODE_CROSSEYE; break;
      case 4: graphicsConfig.stereoMode=GraphicsConfig.STEREOMODE_PARALLEL; break;
    }
    // adjust color map choices
    if(graphicsConfig.stereoMode==GraphicsConfig.STEREOMODE_ANAGLYPH) {
      if(prevStereoMode!=GraphicsConfig.STEREOMODE_ANAGLYPH) {
        colorIndex=cboColor.getSelectedIndex();
        cboColor.removeAll();
        for(int i=0;i<anaColorItems.length;++i) {
          cboColor.addItem(anaColorItems[i]);
        }
        cboColor.select(anaColorIndex);
        // Item widths change with the swap, so the list is invalidated and the control half laid
        // out again.
        cboColor.invalidate();
        lowerPanel.validate();
      }
    } else {
      if(prevStereoMode==GraphicsConfig.STEREOMODE_ANAGLYPH) {
        anaColorIndex=cboColor.getSelectedIndex();
        cboColor.removeAll();
        for(int i=0;i<colorItems.length;++i) {
          cboColor.addItem(colorItems[i]);
        }
        cboColor.select(colorIndex);
        cboColor.invalidate();
        lowerPanel.validate();
      }
    }
    // The new mode's range must be loaded before the slider is read back as a separation.
    stereoModeToSepSlider();
    sliderToSeparation();
  }

  /**
   * Reads the colorMode set by handleColor, so it must run after it. The Colors button is enabled
   * only for the Random, Mono and anaglyph color modes. MMA forces lighting on and locks the
   * checkbox. The user's
   * own setting is kept in bLighting and put back when the checkbox is enabled again.
   */
  private void handleLightingEnable() {
    boolean bBtnEnabled=false;
    boolean bCbEnable=true;
    switch(graphicsConfig.colorMode) {
      case GraphicsConfig.COLORMODE_RANDOM: case GraphicsConfig.COLORMODE_MONO:
      case GraphicsConfig.COLORMODE_ANACOLORCYAN: case GraphicsConfig.COLORMODE_ANACOLORBLACK:
        bBtnEnabled=true; break;
      case GraphicsConfig.COLORMODE_MMA: bCbEnable=false; break;
      default: break;
    }
    btnColors.setEnabled(bBtnEnabled);
    // Example: choosing MMA with lighting unticked saves false in bLighting, ticks the box and
    // locks it; choosing Mono afterwards unlocks it and unticks it again.
    if(bCbEnable) {
      if(!cbLighting.isEnabled()) {
        cbLighting.setState(bLighting);
        cbLighting.setEnabled(true);
      }
    } else {
      if(cbLighting.isEnabled()) {
        bLighting=cbLighting.getState();
        if(!bLighting) cbLighting.setState(true);
        cbLighting.setEnabled(false);
      }
    }
  }

  /**
   * Maps the color list index to a color mode using the list family of the current stereo mode. An
   * index outside 0..3 falls to the default mode of that family. When asked, it also advances
   * colorSeq so the panel gets a new sequence value.
   */
  private void handleColor(boolean bGenerateNewSeq) {
    int idx=cboColor.getSelectedIndex();
    if(bGenerateNewSeq) graphicsConfig.colorSeq++;

    if(graphicsConfig.stereoMode==GraphicsConfig.STEREOMODE_ANAGLYPH) {
      switch(idx) {
        default: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_ANAMONOCYAN; break;
        case 0: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_ANAMONOCYAN; break;
        case 1: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_ANAMONOBLACK; break;
        case 2: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_ANACOLORCYAN; break;
        case 3: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_ANACOLORBLACK; break;
      }
    } else {
      switch(idx) {
        default: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_MONO; break;
        case 0: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_RANDOM; break;
        case 1: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_MMA; break;
        case 2: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_MONO; break;
        case 3: graphicsConfig.colorMode=GraphicsConfig.COLORMODE_WHITE; break;
      }
    }
  }

  /**
   * rotationChoices is parallel to rotationItems, so the list index picks the mode id directly.
   */
  private void handleRotationChoice() {
    int ind=cboRotation.getSelectedIndex();
    graphicsPanel.setRotationMode(rotationChoices[ind],bRotating);
  }

  /**
   * Selecting the list entry from code does not fire an ItemEvent in AWT, so the object id is set
   * and pushed here as well. The formula window is created once and shown again on later clicks.
   */
  private void launchRectFrame() {
    cboObject.select(cboObjectRectProdIndex);
    polyConfig.obj=PolyConfig.OBJ_RECTPROD;
    graphicsPanel.setPolyConfig(polyConfig);
    if(rectFrame==null) {
      RectFrame.IRectListener rectListener=new RectFrame.IRectListener() {
        public void setFormula(String s) {
          handleRectFormula(s);
        }
      };
      rectFrame=new RectFrame(rectListener,polyConfig.rectFormula);
      rectFrame.launchNewFrame();
    } else {
      rectFrame.setVisible(true);
    }
  }

  /**
   * Called by the formula window with a new formula; it forces the A x B object and sends the
   * formula to the panel.
   */
  private void handleRectFormula(String s) {
    cboObject.select(cboObjectRectProdIndex);
    polyConfig.obj=PolyConfig.OBJ_RECTPROD;
    polyConfig.rectFormula=s;
    graphicsPanel.setPolyConfig(polyConfig);
  }

  /**
   * Toggles animation and resends the current rotation mode with the new running flag; the button
   * label shows the action the next click will take.
   */
  private void handleStartStop() {
    bRotating=!bRotating;
    btnStartStop.setLabel(bRotating?"Stop":"Start");
    int ind=cboRotation.getSelectedIndex();
    graphicsPanel.setRotationMode(rotationChoices[ind],bRotating);
  }

  /**
   * Saves the slider value for the mode being left, then loads the range and value for the new
   * mode. The -1 sentinel means no mode has been loaded yet, so nothing is saved on the first
   * call. Single mode has no separation, so the separation and roundness sliders are disabled
   * there.
   */
  private void stereoModeToSepSlider() {
    if(graphicsConfig.stereoMode==sepSliderStereoMode) return;
    if(sepSliderStereoMode!=-1) {
      sepSliderVal[sepSliderStereoMode]=hsbSep.getValueL();
    }
    hsbSep.setState(0L,sepSliderMax[graphicsConfig.stereoMode],sepSliderVal[graphicsConfig.stereoMode],-1L);
    boolean bEn=graphicsConfig.stereoMode!=GraphicsConfig.STEREOMODE_SINGLE;
    hsbSep.setEnabled(bEn);
    hsbRound.setEnabled(bEn);
    sepSliderStereoMode=graphicsConfig.stereoMode;
  }

  /**
   * Ignores the request when nothing is selected, no orientation data exists, or the index is past
   * the orient array.
   */
  private void reOrient() {
    int ind=cboOrient.getSelectedIndex();
    if(ind<0) return;
    if(orientInfo==null) return;
    if(ind>=orientInfo.orient.length) return;
    graphicsPanel.handleOrient(orientInfo.orient[ind]);
  }

  private void handleButtonAction(ActionEvent e) {
    Object src=e.getSource();
    if(src==btnRectPicker) {
      launchRectFrame();
      return;
    }
    if(src==btnStartStop) {
      handleStartStop();
      return;
    }
    if(src==btnOrient) {
      reOrient();
      return;
    }
    // Both Detach buttons toggle: a null myFrame1 means the halves are attached.
    if(src==btnDetach1 || src==btnDetach2) {
      if(myFrame1==null) detach();
      else attach();
      return;
    }
    if(src==btnAB) {
      // The About texts are rebuilt from Symmetry before every showAB.
      fixup();
      showAB();
      return;
    }
    if(src==btnColors) {
      graphicsConfig.colorSeq++;
      graphicsPanel.setGraphicsConfig(graphicsConfig);
    }
  }

  /**
   * Moves each half of the applet into its own Frame and puts a placeholder panel in its place
   * that raises the frames when clicked. Closing either frame reattaches both.
   */
  private void detach() {
    MouseAdapter mouseAdapter=new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        Object src=e.getSource();
        findFrames(src);
      }
    };
    WindowAdapter winAdt=new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        Object src=e.getSource();
        if(src==null) return;
        if(src==myFrame1 || src==myFrame2) {
          attach();
        }
      }
    };
    Dimension gps=graphicsPanel.getSize();
    // The placeholder copies the minimum, maximum and preferred sizes of the panel it replaces, so
    // the applet's layout does not change.
    dummyPanel1=new DummyPanel("(Detached -- click here to find)",
                               upperPanel.getMinimumSize(),
                               upperPanel.getMaximumSize(),
                               upperPanel.getPreferredSize());
    dummyPanel1.addMouseListener(mouseAdapter);
    bigPanel.remove(upperPanel);
    bigPanel.add(dummyPanel1,BorderLayout.CENTER);
    myFramePanel1=new Panel(new BorderLayout());
    myFramePanel1.add(upperPanel,BorderLayout.CENTER);
    myFrame1=new Frame(FRAME_TITLE);
    myFrame1.addNotify();
    myFrame1.setLayout(new BorderLayout());
    myFrame1.add(myFramePanel1,BorderLayout.CENTER);
    myFrame1.addWindowListener(winAdt);
    btnDetach1.setLabel(" Attach ");
    int f1right=Integer.MIN_VALUE;
    // On the first detach the graphics panel is made square at its smaller side, for example
    // 600x450 becomes 450x450. The frame is then set to its preferred size at (36, 36). Later
    // detaches reuse the bounds saved by attach.
    if(bFirstDetach && myBounds1==null) {
      int square=gps.width<gps.height?gps.width:gps.height;
      graphicsPanel.setPreferredSize(new Dimension(square,square));
      Dimension frs=myFrame1.getPreferredSize();
      final int HMARGIN1=36;
      final int VMARGIN1=36;
      final int wid1=frs.width, ht1=frs.height;
      myFrame1.setBounds(HMARGIN1,VMARGIN1,wid1,ht1);
      f1right=HMARGIN1+wid1;
    } else {
      myFrame1.setBounds(myBounds1);
      f1right=myBounds1.x+myBounds1.width;
    }
    myFrame1.validate();
    myFrame1.setVisible(true);
    dummyPanel2=new DummyPanel("(Detached -- click here to find)",
                               lowerPanel.getMinimumSize(),
                               lowerPanel.getMaximumSize(),
                               lowerPanel.getPreferredSize());
    dummyPanel2.addMouseListener(mouseAdapter);
    bigPanel.remove(lowerPanel);
    bigPanel.add(dummyPanel2,BorderLayout.SOUTH);
    myFramePanel2=new Panel(new BorderLayout());
    myFramePanel2.add(lowerPanel,BorderLayout.CENTER);
    myFrame2=new Frame(FRAME_TITLE);
    myFrame2.addNotify();
    myFrame2.setLayout(new BorderLayout());
    myFrame2.add(myFramePanel2,BorderLayout.CENTER);
    myFrame2.addWindowListener(winAdt);
    btnDetach2.setLabel(" Attach ");
    // The first time, the control frame goes in the lower-right corner, 36 pixels in, 100 pixels
    // wider than preferred. It then widens leftward into any gap past the first frame, by at most
    // half its width. Example: screen width 1920, preferred width 500, so width 600 and x 1284; a
    // first frame ending at 636 leaves a gap of 648, capped to 300, giving x 984 and width 900.
    if(bFirstDetach && myBounds2==null) {
      Dimension frs=myFrame2.getPreferredSize();
      Dimension scrSize=Toolkit.getDefaultToolkit().getScreenSize();
      final int SPREAD2=100;
      final int HMARGIN2=36;
      final int VMARGIN2=36;
      final int wid2=frs.width+SPREAD2, ht2=frs.height;
      final int scrx2=scrSize.width-wid2-HMARGIN2;
      final int scry2=scrSize.height-ht2-VMARGIN2;
      int overlap2=scrx2-f1right;
      int x2=scrx2, y2=scry2;
      int w2=wid2, h2=ht2;
      if(overlap2>0) {
        if(overlap2>wid2/2) overlap2=wid2/2;
        x2-=overlap2;
        w2+=overlap2;
      }
      myFrame2.setBounds(x2,y2,w2,h2);
    } else {
      myFrame2.setBounds(myBounds2);
    }
    myFrame2.validate();
    myFrame2.setVisible(true);
    this.validate();

    bFirstDetach=false;
  }

  /**
   * Saves both frames' bounds for the next detach, disposes the frames, and rebuilds bigPanel with
   * the two halves back in place. It then resets the button labels.
   */
  private void attach() {
    remove(dummyPanel1);
    remove(dummyPanel2);
    dummyPanel1=null;
    dummyPanel2=null;
    myBounds1=myFrame1.getBounds();
    myFramePanel1.remove(upperPanel);
    myFrame1.dispose();
    myFrame1=null;
    myFramePanel1=null;
    myBounds2=myFrame2.getBounds();
    myFramePanel2.remove(lowerPanel);
    myFrame2.dispose();
    myFrame2=null;
    myFramePanel2=null;
    this.remove(bigPanel);
    bigPanel=new Panel(new BorderLayout());
    this.add(bigPanel,BorderLayout.CENTER);
    bigPanel.add(upperPanel,BorderLayout.CENTER);
    btnDetach1.setLabel(" Detach ");
    bigPanel.add(lowerPanel,BorderLayout.SOUTH);
    btnDetach2.setLabel(" Detach ");
    this.validate();
    this.repaint();
  }

  /**
   * A scrollbar that keeps its value field and label so handlers can write the shown value and
   * disable all three together.
   */
  private static class MyScrollBar2 extends MyScrollBar {
    private MyTextField textField;
    private Label label;
    MyScrollBar2(MyTextField txt,Label label) {
      super(MYSB_AUTOADJ);
      this.textField=txt;
      this.label=label;
      setFocusTraversable(true);
    }
    public MyTextField getTextField() {
      return textField;
    }
  }

  /**
   * Clicking either placeholder raises both frames. The frame for the clicked placeholder is
   * raised last, so it ends on top with the focus.
   */
  private void findFrames(Object src) {
    Frame showing1=null;
    Frame showing2=null;
    if(src==dummyPanel1 && myFrame1!=null) {
        if(myFrame2!=null) showing1=myFrame2;
        showing2=myFrame1;
    }
    if(src==dummyPanel2 && myFrame2!=null) {
        if(myFrame1!=null) showing1=myFrame1;
        showing2=myFrame2;
    }
    showFrames(showing1,showing2);
  }

  /**
   * Hiding, raising and showing each frame in turn brings it to the front. f2 is handled last, so
   * it ends on top.
   */
  private static void showFrames(Frame f1,Frame f2) {
    if(f1!=null) {
      f1.setVisible(false);
      f1.toFront();
      f1.setVisible(true);
      f1.requestFocus();
    }
    if(f2!=null) {
      f2.setVisible(false);
      f2.toFront();
      f2.setVisible(true);
      f2.requestFocus();
    }
  }

  /**
   * Brings an open About window forward, or else builds one. Closing it by window or by its Close
   * button disposes it, clears ab and raises any detached frames.
   */
  private void showAB() {
    if(ab!=null) {
      ab.setVisible(false);
      ab.toFront();
      ab.setVisible(true);
      ab.requestFocus();
      return;
    }
    ab=new AB(abTitle[0],abURL[0],abTexts[0],abURL2[0],abTexts2[0]);
    ab.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        showFrames(myFrame1,myFrame2);
        ab.dispose();
        ab=null;
      }
    });
    ActionListener abBtnAL=new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(ab==null) return;
        if(e.getSource()==ab.btnClose) {
          ab.dispose();
          ab=null;
          showFrames(myFrame1,myFrame2);
          return;
        }
      }
    };
    ab.btnClose.addActionListener(abBtnAL);
    // addNotify creates the native peer first, so the preferred size used for the window size and
    // centering is based on real font metrics.
    ab.addNotify();
    Dimension fps=ab.getPreferredSize();
    Dimension scrSize=Toolkit.getDefaultToolkit().getScreenSize();
    ab.setSize(fps);
    ab.setLocation((scrSize.width-fps.width)/2,(scrSize.height-fps.height)/2);
    ab.setVisible(true);
  }

  /**
   * Fills slot 0 of the About arrays from consecutive Symmetry entries: a title, a link, four
   * labels, a second link and three more labels, in that order.
   */
  private void fixup() {
    // fills the About box texts from the symmetry table
    int x=0;
    abTitle[x]=Symmetry.getSymmetry(x);
    abURL[x]=Symmetry.getSymmetry(x+1);
    abTexts[x]=new String[4];
    for(int i=0;i<4;++i) {
      abTexts[x][i]=Symmetry.getSymmetry(x+2+i);
    }
    abURL2[x]=Symmetry.getSymmetry(x+2+4);
    abTexts2[x]=new String[3];
    for(int i=0;i<3;++i) {
      abTexts2[x][i]=Symmetry.getSymmetry(x+7+i);
    }
  }

  /**
   * Empty panel with a fixed preferred size, used as a filler to hold margins and minimum column
   * widths in the grids.
   */
  private static class MySpacerPanel extends Panel {
    private int wid;
    private int ht;
    MySpacerPanel(int wid,int ht) {
      this.setLayout(null);
      this.wid=wid;
      this.ht=ht;
    }
    public Dimension getPreferredSize() {
      return new Dimension(wid,ht);
    }
  }

  /**
   * Placeholder shown in the applet while a half is detached. It reports the sizes it was given
   * and draws its message at (50, 50).
   */
  private class DummyPanel extends BorderPnl {

    private String str;
    private Dimension minSize;
    private Dimension maxSize;
    private Dimension prefSize;
    private Font f;

    DummyPanel(String s,Dimension minSize,Dimension maxSize,Dimension prefSize) {
      super();
      this.setLayout(null);
      str=s;
      this.minSize=minSize;
      this.maxSize=maxSize;
      this.prefSize=prefSize;
      if(str!=null) f=new Font("MonoSpaced",Font.PLAIN,16);
    }

    public Dimension getPreferredSize() {
      return prefSize;
    }

    public Dimension getMinimumSize() {
      return minSize;
    }

    public Dimension getMaximumSize() {
      return maxSize;
    }

    public void paint(Graphics g) {
      super.paint(g);
      if(str==null) return;
      g.setColor(Color.black);
      g.setFont(f);
      g.drawString(str,50,50);
    }

  }

  /**
   * About window: the first group of centered labels and its link, then the second group and its
   * link, then a Close button. The outer class attaches the Close listener.
   */
  private class AB extends Frame {
    private Button btnClose=new Button();

    public AB(String title, String symUrl, String[] symLabels, String a2Url, String[] a2Labels) {
      MyHL.MyHLCallback myHLCallback=new MyHL.MyHLCallback() {
        // Clicking either link closes only this window; ab in the outer class is not touched here.
        public void linkClicked(String id) {
          AB.this.dispose();
        }
      };
      MyHL hl1=new MyHL(symUrl,HypercubeV2.this,myHLCallback,linkFont);
      MyHL hl2=new MyHL(a2Url,HypercubeV2.this,myHLCallback,linkFont);
      this.setTitle(title);
      this.setLayout(new GridBagLayout());
      this.setBackground(bgColor);
      this.setVisible(false);
      Font dlgFnt=new Font("Dialog",Font.PLAIN,14);
      Font fnt=new Font("Dialog",Font.BOLD,16);
      int y=0;
      for(int i=0;i<symLabels.length;++i) {
        Label lbl=new Label(symLabels[i],Label.CENTER);
        lbl.setFont(fnt);
        int topMargin=i==0?10:0;
        add(lbl,makeGBC(0,y,1,1,0.0,0.0,
                        GridBagConstraints.CENTER,GridBagConstraints.NONE,
                        new Insets(topMargin,0,5,0),
                        0,0));
        ++y;
      }
      add(hl1,makeGBC(0,y++,1,1,0.0,0.0,
                      GridBagConstraints.CENTER,GridBagConstraints.NONE,
                      new Insets(0,0,5,0),
                      0,0));
      for(int i=0;i<a2Labels.length;++i) {
        Label lbl=new Label(a2Labels[i],Label.CENTER);
        lbl.setFont(fnt);
        int topMargin=i==0?10:0;
        add(lbl,makeGBC(0,y,1,1,0.0,0.0,
                        GridBagConstraints.CENTER,GridBagConstraints.NONE,
                        new Insets(topMargin,0,5,0),
                        0,0));
        ++y;
      }
      add(hl2,makeGBC(0,y++,1,1,0.0,0.0,
                      GridBagConstraints.CENTER,GridBagConstraints.NONE,
                      new Insets(0,0,5,0),
                      0,0));
      btnClose.setLabel(" Close ");
      add(btnClose,makeGBC(0,y++,1,1,0.0,0.0,
                           GridBagConstraints.CENTER,GridBagConstraints.NONE,
                           new Insets(0,0,10,0),
                           0,0));
      btnClose.setFont(dlgFnt);
    }
  }

  /**
   * Builds a GridBagConstraints from all its fields in one call. The insets are cloned, so later
   * changes to the caller's Insets do not affect an added component.
   */
  public static GridBagConstraints makeGBC(
      int x,int y,int width,int height,double wx,double wy,int anchor,int fill,Insets insets,int padx,int pady) {
    GridBagConstraints ret=new GridBagConstraints();
    ret.gridx=x;
    ret.gridy=y;
    ret.gridwidth=width;
    ret.gridheight=height;
    ret.weightx=wx;
    ret.weighty=wy;
    ret.anchor=anchor;
    ret.fill=fill;
    ret.insets=(Insets)insets.clone();
    ret.ipadx=padx;
    ret.ipady=pady;
    return ret;
  }

}
