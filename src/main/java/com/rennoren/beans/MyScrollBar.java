package com.rennoren.beans;

import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * A double-buffered scrollbar akin to java.awt.Scrollbar, with long values,
 * state validation, a configurable thickness, an optional three-state
 * "virtual" mode and AdjustmentEvents for notification.  Implements
 * the Adjustable interface.
 *
 * @see java.awt.Scrollbar
 */
public class MyScrollBar 
extends Canvas
implements Adjustable, FocusListener
{

    // Constructor arguments:
    //
    // orientation: only one of these set (appropriately)
    public static final int MYSB_HORIZONTAL	= 0x0;
    public static final int MYSB_VERTICAL	= 0x1;
    //
    // virtual mode: if set, vstate contains VSTATE_* value.
    public static final int MYSB_VIRTUAL	= 0x2;
    //
    // auto-adjusting state: if set, val updated when arrow/pagers are clicked
    public static final int MYSB_AUTOADJ	= 0x4;

    // Virtual mode states.
    public static final int VSTATE_LOW	= 1;
    public static final int VSTATE_MID	= 2;
    public static final int VSTATE_HIGH	= 3;

    // various areas the mouse can be over.
    private static final int AREA_NONE		= 0;
    private static final int AREA_BUTTON1	= 1;
    private static final int AREA_BUTTON2	= 2;
    private static final int AREA_PAGE1		= 3;
    private static final int AREA_PAGE2		= 4;
    private static final int AREA_HOME		= 5;
    private static final int AREA_END		= 6;
    private static final int AREA_THUMB		= 7;

    // arrow styles
    private static final int ARROW_NONE		= 0;
    private static final int ARROW_UP		= 1;
    private static final int ARROW_DOWN		= 2;
    private static final int ARROW_RIGHT	= 3;
    private static final int ARROW_LEFT		= 4;

    // Timer parameters
    private static final int initialMS		= 300;
    private static final int waitMS		= 100;	

    /**
     * Sets the component that is given the focus after each mouse press on the
     * scrollbar and after each adjustment event.  If set to <CODE>null</CODE>
     * (the default case), the focus will not change.
     */
    public void setFocusComponent( Component comp ) { focusComponent = comp; }
    /**
     * Gets the focusComponent set by setFocusComponent.
     * @return the component passed to setFocusComponent, if any.
     * @see #setFocusComponent
     */
    public Component getFocusComponent() { return focusComponent; }
    private Component focusComponent;

    // Misc:
    private long min=0,max=100,val=50,visible=-1;
    private long unitIncrement=1,blockIncrement=1;
    private int vstate = VSTATE_MID;
    private boolean bEnabled, bBadState, bVertical, bVirtual, bAutoAdj;
    private int preferred_thk=15,thk=preferred_thk;
    private boolean bTooSmall=false, bGoodThumbBounds=false;
    /** Sets whether the scrollbar can get the focus.  The scrollbar's
     * page areas are edged differently while it has the focus. See focusGained/focusLost. */
    public void setFocusTraversable( boolean arg ) { bFocusTraversable = arg; }
    public boolean isFocusTraversable() { return bFocusTraversable; }
    public boolean isFocusable() { return bFocusTraversable; }
    private boolean bFocusTraversable=false;
    private boolean bHasFocus = false;

    // tracking state
    private int trackingArea = AREA_NONE;
    private boolean bDraggingThumb = false;
    private int  mouseX0, mouseY0, mouseX1, mouseY1; // press position and current mouse position
    private long trackingVal; // value reported in adjustment events.

    // thready stuff
    private Thread myThread;
    private long runseq = 0;  // each thread has unique sequence number to make sure
    // only 1 thread is running at once.
    private boolean bTrackingUI;  // current ui is pressed

    // listener list
    private Vector listenerList = new Vector();
    // gsync1 guards event dispatch, gsync2 guards myThread.
    private Object gsync1 = new Object();
    private Object gsync2 = new Object();

    // derived:  only valid when bTooSmall is false
    private int sm_dx, sm_dy, sm_btnht;
    private int page1Start, page1Shift;
    private int thumbSize, thumbRange;

    // Double buffers:
    // Parts of the offscreen image that need redrawing; bInvalidAll covers everything.
    private boolean bInvalidAll, bInvalidBG, bInvalidBG1, bInvalidBG2, bInvalidDB1, bInvalidDB2,
	bInvalidBtn1, bInvalidBtn2, bInvalidThumb;
    private boolean bWasActive=false;

    private Image offscreenImg;
    private Graphics offscreenG;
    private Dimension offscreensize;

    // COLORS:
    private Color clrBGsel		= Color.darkGray;
    private Color clrShadeBlack		= Color.black;
    private Color clrShadeDark		= new Color( 128,128,128 );
    private Color clrShadeFace		= new Color( 192,192,192 );
    private Color clrShadeLight		= new Color( 221,221,221 );
    private Color clrOrnament		= Color.black;
    private Color clrOrnamentDis	= clrShadeDark;
    private Color clrOrnamentHi		= Color.white;
    private Color clrDashedBox		= Color.black;
    private Color clrFeatureless	= Color.white;
    private Color clrNixThumb		= Color.black;
    private Color clrEdgeFocus		= Color.black;
    private Color clrEdge		= new Color( 128,128,128 );

    class GSBRunnable implements Runnable {
	long rseq; int area;
	GSBRunnable( long rseq, int area ) { super(); this.rseq=rseq; this.area=area; }
	public void run() { threadRun( rseq, area ); }
    };

    /** Constructor.  Defaults are: horizontal, non-virtual state, autoadj on.  The state starts out
     * out of range, so it is invalid until someone calls
     * either setState (for non-virtual scrollbars) or setVstate (for virtual scrollbars).
     */
    public MyScrollBar() {
	super();
	construct(MYSB_AUTOADJ);
	// push every setting out of range
	long unset = -4611686018427387904L;
	setBlockIncrementL(unset);
	setMaximumL(unset);
	setMinimumL(unset);
	setValueL(unset);
	setVisibleAmountL(unset);
	setUnitIncrementL(unset);
    }
    /** Constructor.
     * @param style combination of MYSB_HORIZONTAL/MYSB_VERTICAL/MYSB_VIRTUAL/MYSB_AUTOADJ.
     */
    public MyScrollBar(int style)
    { super(); construct(style); }

    private void construct(int style) {
	// read style parameters:
	bVertical = ( style & MYSB_VERTICAL ) != 0;
	bVirtual = ( style & MYSB_VIRTUAL ) != 0;
	bAutoAdj = ( style & MYSB_AUTOADJ ) != 0;
	// solicit initial state:
	bEnabled = isEnabled();
	addFocusListener( this );
	addMouseListener( new MouseAdapter() {
	    public void mousePressed(MouseEvent e) { handleMousePressed(e); }
	    public void mouseReleased(MouseEvent e) { handleMouseReleased(e); }
	    public void mouseEntered(MouseEvent e) { handleMouseEntered(true,e); }
	    public void mouseExited(MouseEvent e) { handleMouseEntered(false,e); }
	} );
	addMouseMotionListener( new MouseMotionListener() {
	    public void mouseDragged(MouseEvent e) { handleMouseMoved(e); }
	    public void mouseMoved(MouseEvent e) { handleMouseMoved(e); }
	} );
	// listen to our accessible context to see if we go from enabled->disabled or disabled->enabled.
	getAccessibleContext().addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) { handleEnable(isEnabled()); }
	} );
    }

    
    private void handleEnable( boolean enabled ) {
	boolean bActive = !bBadState && enabled;
	bEnabled = enabled;
	if( bActive != bWasActive ) {
	    // disabling or enabling an enabled or disabled canvas respectively.
	    // cancel existing input (same as for badstate)
	    cancelTracking();
	    bGoodThumbBounds = false;	// regardless
	    repaint();
	}
    }
    
    /**
     * Sets the preferred thickness for the scrollbar.  The preferred and minimum
     * sizes are derived from it.
     *
     * @see #getPreferredThickness
     */
    public void setPreferredThickness(int size) { preferred_thk = size; }
    /**
     * Returns the preferred thickness for the scrollbar.
     * @see #setPreferredThickness(int size)
     */
    public int getPreferredThickness() { return preferred_thk; }
    /** Returns the preferred size. This is based on the preferred thickness.
     */
    public Dimension getPreferredSize() { return getMinSize(preferred_thk); }
    /**
     * Returns the minimum scroll bar size for the preferred thickness.
     */
    public Dimension getMinimumSize() { return getMinSize(preferred_thk); }
    /**
     * Size needed for the given thickness: two buttons, a thumb, and the
     * home/end boxes in virtual mode.
     */
    private Dimension getMinSize(int thk) {
	// Each button is 4*thk/3 long. For thk 15 this is 2*20 + 15 + 1 = 56 pixels, and virtual mode
	// adds 30 for the home and end boxes, giving 86.
	int len = 2*(4*thk/3) + thk + 1;	// For button sizes.
	if( bVirtual ) len += 2*thk;		// For home/end buttons.
	return bVertical ? new Dimension(thk,len) : new Dimension(len,thk);
    }

    /** Sets the state of a virtual scrollbar.
     * @param new_vstate the valid values are 1,2,3 for left,middle,and right state;
     * anything else makes the state bad.
     */
    public synchronized void setVstate( int new_vstate ) {
	if( handleSetVstate(new_vstate) )
	    repaint();	// repaint thumb.
    }
    /** Returns the current vstate.
*/
    public int getVstate() { return vstate; }

    // returns true if a repaint is needed.
    private boolean handleSetVstate( int vstate ) {
	// Non-virtual scrollbars ignore this call. A bad vstate is still committed, so getVstate
	// returns whatever was passed.
	boolean changed = false, vchanged;
	if( !bVirtual ) return false;
	switch( vstate ) {
	case VSTATE_LOW: case VSTATE_MID: case VSTATE_HIGH:
	    bBadState = false; 
	    break;
	default:
	    bBadState = true; 
	    break;
	}
	vchanged = vstate != this.vstate;
	if( bBadState ) {
	    // canceltracking
	    if( cancelTracking() ) changed	= true;    
	    bGoodThumbBounds = false;
	}
	// redraw (refill) self.
	if( vchanged ) {
	    if( bEnabled ) bInvalidBG = changed = true;
	    bGoodThumbBounds = false;
	}

	// going from active to inactive or back always needs a repaint.
	if( (!bBadState && bEnabled) != bWasActive ) changed = true;

	// Commit new vstate
	this.vstate = vstate;

	// Refresh input state	
	if( vchanged && trackingArea != AREA_NONE ) {
	    // The thumb may have moved under or away from the pointer, so the tracked area is
	    // re-tested.
	    boolean npressed = hitTest(mouseX1,mouseY1) == trackingArea;
	    changed      |= toggleTracking(npressed);
	}

	return changed;
    }

    // Largest value the scrollbar can take, given the visible amount.
    private long getMaxVal() {
	return getMaxVal( max, visible );
    }

    /**
     * With a positive visible amount the value can reach only 1 + max - visible, so min 0, max 100
     * and visible 10 give 91. A negative visible leaves max as the limit; zero is rejected as a
     * bad state by handleSetState.
     */
    private long getMaxVal( long max, long visible ) {
	long mv = max;
	if( visible > 0 ) {
	    mv = 1 + max - visible;
	}
	return mv;
    }

    /** Sets all 4 state vars at once.
     */
    public synchronized void setState( long min, long max, long val, long visible ) {
	if( handleSetState( min, max, val, visible ) ) {
	    repaint();
	}
    }

    /** Updates the scrollbar value without modifying any of the other state
     * relating to the scrollbar.  Note that setting a scrollbar's
     * value and other state (i.e. min, max, etc.) using two statements can behave
     * differently than setting the final state all at once, since each call
     * validates the state on its own.
     */
    public synchronized void setValue(long val) {
	if( handleSetState( min, max, val, visible ) )
	    repaint();
    }

    
    // Common behavior for min/max/val/visible.
    // Validates the state and marks it bad if it is out of range.
    // Automatically readjusts thumb size if system state warrants.
    // Returns false if nothing needs repainting.
    private boolean handleSetState( long min, long max, long val, long visible ) {
	boolean changed = false, rchanged = false, vchanged = false;
	long mv;

	if( bVirtual ) return false;
	mv = getMaxVal( max, visible );

	// The state is good only when visible is nonzero, min < max, min < getMaxVal, and min <= val
	// <= getMaxVal.
	bBadState = false;
	if( visible == 0 ) {
	    bBadState = true;
	}
	if( max <= min ) {
	    bBadState = true;
	}
	if( mv <= min ) {
	    bBadState = true;
	}
	if( val < min ) {
	    bBadState= true;
	}
	if( val > mv ) {
	    bBadState = true;
	}
	if( !bBadState ) {
	    if( min != this.min ) 		rchanged = true;
	    if( max != this.max ) 		rchanged = true;
	    if( visible != this.visible ) 	rchanged = true;

	    // Always force update refresh if range changed.
	    if( rchanged ) vchanged = true;
	    if( val != this.val) 		vchanged = true;

	    if( vchanged && bEnabled ) bInvalidBG = true;
	}

	// Invalidate input state.
	// bBadState requires it because old state is entirely invalid.
	// rchanged requires it because if the thumb were pressed,
	// its size or extents could have changed.
	if( bBadState || rchanged ) {
	    // cancel any current input (incl pressedUI)
	    if( cancelTracking() ) changed    = true;
	    bGoodThumbBounds = false;
	}

	// Except while dragging, the thumb follows the new value.
	if( vchanged && !bDraggingThumb ) {
	    if( bEnabled ) bInvalidBG = changed = true;
	    bGoodThumbBounds = false;	// regardless
	}

	// going from active to inactive or back always needs a repaint.
	if( (!bBadState && bEnabled) != bWasActive ) changed = true;

	// Adjust global state.
	this.min = min;
	this.max = max;
	this.val = val;
	this.visible = visible;

	// is the cursor still over us?
	if( vchanged && trackingArea != AREA_NONE ) {
	    if( !bDraggingThumb ) {
		boolean npressed = hitTest(mouseX1,mouseY1) == trackingArea;
		changed      |= toggleTracking(npressed);
	    }
	}
	return changed;
    }

    private int hitTest( int x, int y ) {
	boolean active = !bBadState && bEnabled;
	int z;
	// if bad state or !enabled, result is always AREA_NONE (no hit).
	if( !active ) return AREA_NONE;

	// if tooSmall, result is always AREA_NONE.
	if( bTooSmall ) return AREA_NONE;

	// to even be in the canvas
	if( x < 0 || x >= sm_dx ) return AREA_NONE;
	if( y < 0 || y >= sm_dy ) return AREA_NONE;

	// restrict to rect exactly the right size.
	if( bVertical ?
	    (x >= thk) :
	    (y >= thk) )
	    return AREA_NONE;

	// position along the scrollbar.
	z = bVertical ? y : x;

	if( z < sm_btnht ) {
	    // left/up button
	    return AREA_BUTTON1;
	}
	if( z >= (bVertical?sm_dy:sm_dx) - sm_btnht ) {
	    // right/down button
	    return AREA_BUTTON2;
	}
	if( !bGoodThumbBounds ) {
	    calcThumbBounds();
	}
	// The thumb is tested before the home and end boxes. In LOW or HIGH state it covers one of
	// them, so a press there hits the thumb.
	if( z >= page1Shift && z < page1Shift+thumbSize ) return AREA_THUMB;

	if( bVirtual ) {
	    if( z < sm_btnht + thk ) {
		return AREA_HOME;
	    }
	    if( z >= (bVertical?sm_dy:sm_dx) - sm_btnht - thk ) {
		return AREA_END;
	    }
	}
	if( z < page1Shift ) {
	    return AREA_PAGE1;
	}
	if( z >= page1Shift + thumbSize ) {
	    return AREA_PAGE2;
	}

	return AREA_NONE;
    }

    private long stepVal( long val, int area ) {
	switch( area ) {
	case AREA_BUTTON1:
	    // unit left/up
	    val -= unitIncrement;
	    break;
	case AREA_BUTTON2:
	    // unit right/down
	    val += unitIncrement;
	    break;
	case AREA_PAGE1:
	    // page left/up
	    val -= blockIncrement;
	    break;
	case AREA_PAGE2:
	    // page right/down
	    val += blockIncrement;
	    break;
	default:
	    break;
	}
	// Steps are clamped to min..getMaxVal, so holding a button at either end keeps producing the
	// same value.
	if( val < min ) val = min;
	long mv = getMaxVal();
	if( val > mv ) val = mv;
	return val;
    }

    // Stops the repeat thread and any tracking in progress; returns true if a repaint is needed.
    private synchronized boolean cancelTracking() {
	boolean changed = false;

	// Bumping runseq first makes a running repeat thread and any pending makeAreaEvent call see a
	// stale sequence and stop.
	runseq++;
	synchronized( gsync2 ) {
	    myThread = null;
	}

	if( trackingArea == AREA_NONE ) return false;
	
	// The drag flag must be cleared before calcThumbBounds, which returns without doing anything
	// while a drag is in progress.
	if( bDraggingThumb ) {
	    int t = thumbSize;
	    int tps = page1Shift;
	    bDraggingThumb = false;
	    // recalculate where the thumb belongs for the current value.
	    bGoodThumbBounds = false;
	    calcThumbBounds();
	    if( thumbSize != t || page1Shift!=tps )
		bInvalidBG = changed = true;
	}	    
	changed |= toggleTracking(false);
	trackingArea = AREA_NONE;
	return changed;
    }

    // ==============================================================
    //                        Event handling
    // ==============================================================

    void handleMousePressed( MouseEvent e ) {
	// The scrollbar takes the focus first; focusComponent, when set, then takes it away again.
	if( bFocusTraversable ) requestFocus();
	handleMousePressedHelper( e );
	if( focusComponent != null ) {
	    focusComponent.requestFocus();
	}
    }

    private void handleMousePressedHelper( MouseEvent e ) {
	int area;
	long seq;
	long eventval;
	boolean fireEvent = false;
	boolean startThread = false;
	boolean changed = false;

	synchronized( this ) {
	    if( cancelTracking() ) changed = true;

	    mouseX0 = mouseX1 = e.getX();
	    mouseY0 = mouseY1 = e.getY();

	    area = hitTest(mouseX1,mouseY1);
	
	    // In virtual mode events carry the vstate (1..3), not val, and buttons and pages do not
	    // step a value.
	    eventval = bVirtual ? vstate : val;

	    switch( area ) {
	    case AREA_BUTTON1: case AREA_BUTTON2: case AREA_PAGE1: case AREA_PAGE2:
		// fire now, and repeat from a thread while held.
		fireEvent = true;
		startThread = true;
		if( !bVirtual )
		    eventval = stepVal(eventval,area);
		break;

	    case AREA_HOME:
		fireEvent = true;
		changed = true;
		bInvalidBG = true;
		eventval = VSTATE_LOW;
		break;

	    case AREA_END:
		fireEvent = true;
		changed = true;
		bInvalidBG = true;
		eventval = VSTATE_HIGH;
		break;

	    case AREA_THUMB:
		if( !bVirtual )
		    fireEvent = true;
		break;
		
	    default:
		if( changed ) repaint();
		return;
	    }

	    trackingVal = eventval;
	    trackingArea = area;

	    // trackingVal must be set before autoadj, which applies it as the new value or vstate.
	    if( fireEvent && bAutoAdj && autoadj() ) changed = true;
	    changed |= toggleTracking(hitTest(mouseX1,mouseY1)==trackingArea);

	    // Finish up thumb dragging setup:
	    if( trackingArea == AREA_THUMB && !bVirtual ) {
		if( !bGoodThumbBounds ) {
		    calcThumbBounds();
		}
		page1Start = page1Shift;
		bDraggingThumb = true;
	    }

	    // Events are fired after leaving the monitor; the sequence check in makeAreaEvent drops
	    // them if tracking was cancelled or restarted in between.
	    seq = runseq;
	}

	if( fireEvent ) makeAreaEvent( seq, area );

	if(changed) repaint();

	// Start the thread that repeats the action while the button is held.
	if( startThread ) {
	    synchronized( gsync2 ) {
		// The new thread gets its own sequence number, so any older thread exits at its next
		// check.
		runseq++;
		myThread = new Thread( new GSBRunnable( runseq, area ), "MyScrollbar");
		myThread.start();
	    }
	}
    }

    // Applies trackingVal to the scrollbar's own state.
    private synchronized boolean autoadj() {	
	boolean changed = false;
	if( !bVirtual ) {
	    return handleSetState( min, max, trackingVal, visible );
	} else { // virtual
	    switch( trackingArea ) {
	    case AREA_BUTTON1:
	    case AREA_PAGE1:
		// Virtual buttons and pages move only one state toward the middle, HIGH to MID or LOW to
		// MID; LOW and HIGH themselves are reached only through the home and end boxes.
		if( vstate==VSTATE_HIGH ) {
		    changed = handleSetVstate(VSTATE_MID);
		}
		break;
	    case AREA_BUTTON2:
	    case AREA_PAGE2:
		if( vstate==VSTATE_LOW ) {
		    changed = handleSetVstate(VSTATE_MID);
		}
		break;
	    case AREA_HOME:
	    case AREA_END:
		if( vstate != trackingVal ) {
		    changed = handleSetVstate((int)trackingVal);
		    bTrackingUI = false;  // state changed, new state not pressed.
		}
		break;
	    default:
		break;
	    }
	}
	return changed;
    }


    private void plopAdjustmentEvent( int adjType ) {
	int i, c;

	// Listeners run while gsync1 is held, not the scrollbar's monitor. The focus request comes
	// after the lock is released.
	synchronized ( gsync1 ) {
	    c = listenerList.size();
	    if( c < 1 ) return;
	    AdjustmentEvent e = new AdjustmentEvent( this, AdjustmentEvent.ADJUSTMENT_FIRST, adjType, (int)trackingVal );
	    for( i=0; i<c; i++ ) {
		Object listener = listenerList.elementAt(i);
		if( !(listener instanceof AdjustmentListener) ) continue;
		((AdjustmentListener) listener).adjustmentValueChanged(e);
	    }
	}
	if( focusComponent != null ) {
	    focusComponent.requestFocus();
	}
    }

    // Fires the event for an area, unless a newer tracking sequence has started.
    private void makeAreaEvent( long seq, int area ) {
	// Drops the event when it comes from a stale thread or from a press whose tracking has since
	// been cancelled.
	if( seq != runseq ) return;

	switch( area ) {
	case AREA_BUTTON1:
	    plopAdjustmentEvent(AdjustmentEvent.UNIT_DECREMENT);
	    break;
	case AREA_BUTTON2:
	    plopAdjustmentEvent(AdjustmentEvent.UNIT_INCREMENT);
	    break;
	case AREA_PAGE1:
	    plopAdjustmentEvent(AdjustmentEvent.BLOCK_DECREMENT);
	    break;
	case AREA_PAGE2:
	    plopAdjustmentEvent(AdjustmentEvent.BLOCK_INCREMENT);
	    break;
	case AREA_HOME:
	case AREA_END:
	case AREA_THUMB:
	    plopAdjustmentEvent(AdjustmentEvent.TRACK);
	    break;
	default:
	    break;
	}
    }

    void handleMouseReleased( MouseEvent e ) {
	if( cancelTracking() ) repaint();
    }

    synchronized void handleMouseEntered( boolean bEnter, MouseEvent mev ) {
	// cursor entered or left our area while tracking.
	if( trackingArea == AREA_NONE ) return;
	if( bEnter )
	    handleMouseMoved(mev);
	else {
	    // no real position
	    mouseY1 = -1;
	    mouseX1 = -1;
	    if( toggleTracking(false) )
		repaint();
	}
	
    }

    // Sets whether the tracked area is drawn pressed; returns true if a repaint is needed.
    private boolean toggleTracking( boolean pressed ) {
	// bTrackingUI is the pressed look of trackingArea; only the part drawn for that area is
	// invalidated.
	if( bTrackingUI == pressed ) return false;

	switch( trackingArea ) {
	case AREA_BUTTON1: bInvalidBtn1 = true ; break;
	case AREA_BUTTON2: bInvalidBtn2 = true; break;
	case AREA_PAGE1: bInvalidBG1 = true;  break;
	case AREA_PAGE2: bInvalidBG2 = true;  break;
	case AREA_HOME:
		bInvalidDB1 = true;
	    break;
	case AREA_END: 
		bInvalidDB2 = true;
	    break;
	case AREA_THUMB:
	    // A non-virtual thumb is never drawn pressed, so bTrackingUI is left as it was.
	    if( !bVirtual ) return false;
	    bInvalidThumb = true;
	    break;
	default:
	    return false;
	}
	bTrackingUI = pressed;
	return true;
    }

    private long thumbToVal() {
	long newValue;
	// Maps the thumb offset back to a value. Example: length 200, thk 15, buttons 20, range
	// 0..100, visible 10 give thumb 16 and thumbRange 144; page1Shift 91 gives round(71*91/144) +
	// 0 = 45.
	if( thumbRange < 1 ) {
	    newValue = min;
	}
	else { // round to nearest value.
		newValue = Math.round( ((double)(page1Shift-sm_btnht)*
		    (getMaxVal()-min))/thumbRange ) + min;
	}
	return newValue;
    }

    // Called on mouse moves and drags; updates the thumb drag or the pressed look of the tracked area.
    void handleMouseMoved( MouseEvent e ) {
	long seq;
	int oldArea;
	boolean sendEvent = false, changed = false;

	synchronized( this ) {
	    if( trackingArea == AREA_NONE ) return;

	    mouseX1 = e.getX();
	    mouseY1 = e.getY();

	    if( bDraggingThumb ) {
		// The thumb moves by the pointer's offset from the press point. It is clamped to
		// 0..thumbRange past the first button, so it stays between the two buttons.
		int newPos = page1Start + (bVertical ? (mouseY1-mouseY0) : (mouseX1-mouseX0)) 
		    - sm_btnht;
		if( newPos < 0 ) newPos = 0;
		if( newPos > thumbRange ) newPos = thumbRange;
		newPos += sm_btnht;

		boolean bPageShifted = newPos != page1Shift;
		page1Shift = newPos;
		// page1Shift is now set directly by the drag; calcThumbBounds must not recompute it from
		// val.
		bGoodThumbBounds = true;

		long newValue = thumbToVal();
		boolean bValChanged = newValue != trackingVal;
		trackingVal = newValue;

		if( bPageShifted ) {
		    bInvalidBG = changed = true;
		}
		if( bValChanged ) {
		    // When auto-adjusting, the value follows the thumb right away; listeners get a TRACK event.
		    if( bAutoAdj ) val = trackingVal;
		    sendEvent = true;
		}
	    } else {
		boolean newFlag = hitTest(mouseX1,mouseY1)==trackingArea;

		// Wake the repeat thread when the mouse comes back over the area.
		synchronized( gsync2 ) {
		    // Only a thread whose area is drawn released, meaning the pointer had left it, is
		    // interrupted.
		    if( myThread != null && !bTrackingUI && newFlag )
			myThread.interrupt();
		}

		// Update trackingflag.
		if( toggleTracking(newFlag) ) changed = true;
	    }
	    seq = runseq;
	    oldArea = trackingArea;
	}

	if( sendEvent ) {
	    makeAreaEvent( seq, oldArea );
	}

	if( changed ) {
	    repaint();
	}
    }


    // Repeats the action of a held button or page area until tracking stops
    // or the applet containing the scrollbar is no longer active.
    void threadRun( long seq, int area ) {
	boolean bChangeUI = false, bPostResponse;
	// The first repeat comes 300 ms after the press, and later ones every 100 ms.
	long waitTime = initialMS;
	Container c;
	
	while(true) {
	    try {
		Thread.sleep(waitTime);
	    } catch( InterruptedException e ) {
		// an interrupt only cuts the wait short.
	    }

	    // stop if an enclosing applet is no longer active.
	    c = getParent();
	    // Walks up the parent chain. With no Applet ancestor the loop ends at the top and the
	    // thread keeps running.
	    while(true) {
		if( c==null ) break;
		if( c instanceof Applet && !((Applet) c).isActive() ) {
		    return;
		}
		c = c.getParent();
	    }
	    
	    synchronized( this ) {
		// a newer sequence number means this thread is stale.
		if( seq != runseq ) return;
		// A release or cancel sets trackingArea to AREA_NONE, which also ends the thread.
		if( trackingArea != area ) return;
	    
		boolean newFlag = hitTest(mouseX1,mouseY1)==trackingArea;
		bChangeUI |= toggleTracking( newFlag );
		bPostResponse = newFlag;

		// Values step only while the area is drawn pressed, that is, while the pointer is over it.
		// A virtual vstate never changes from this thread; only events are posted.
		if( bTrackingUI && !bVirtual ) {
		    trackingVal = stepVal(trackingVal,trackingArea);

		    if( bAutoAdj ) {
			bChangeUI |= autoadj();
			// After the step the thumb may have reached the pointer, so a held page area is
			// re-tested and drawn released once the thumb covers it.
			bChangeUI |= toggleTracking(hitTest(mouseX1,mouseY1)==trackingArea);
		    }
		}
	    }

	    // bPostResponse comes from the hit test taken before this step.
	    if( bPostResponse ) {
		// the button is down and the mouse is over the area.
		makeAreaEvent( seq, area );
	    }

	    if( bChangeUI ) {
		repaint();
		bChangeUI = false;
	    }

	    // repeat faster after the first wait.
	    waitTime = waitMS;
	}
    }

    /** Overrides Canvas.update() so that the background is not cleared before painting */
    public void update( Graphics gc ) {
	paint( gc );
    }

    private void calcThumbBounds() {

	if( bDraggingThumb ) return;

	// Inactive: a placeholder thumb sits against the first button. thumbRange 1 keeps the division
	// in thumbToVal away from zero.
	if( bBadState || !bEnabled ) {
	    page1Shift = sm_btnht;
	    thumbSize = bVirtual ? thk : thk/3;
	    thumbRange = 1;
	    return;
	}
	if( bVirtual ) {
	    thumbSize = thk;
	    if( bVertical ) {
		switch( vstate ) {
		case VSTATE_LOW: page1Shift = sm_btnht; break;
		// The middle state centers the thumb over the whole length, buttons included.
		case VSTATE_MID: page1Shift = (sm_dy-thumbSize)/2; break;
		case VSTATE_HIGH: page1Shift = sm_dy-sm_btnht-thumbSize;
		default: break;
		}
	    } else {
		switch( vstate ) {
		case VSTATE_LOW: page1Shift = sm_btnht; break;
		case VSTATE_MID: page1Shift = (sm_dx-thumbSize)/2; break;
		case VSTATE_HIGH: page1Shift = sm_dx-sm_btnht-thumbSize;
		default: break;
		}
	    }
	    return;
	}

	// thumbsize
	thumbRange  = bVertical ? sm_dy : sm_dx;
	// subtract 2 slider buttons
	thumbRange -= 2*sm_btnht;
	// A negative visible amount gives no proportional thumb, just a square of thk.
	if( visible < 0 ) {
	    thumbSize = thk;
	} else {
	    // Thumb length is track * visible / (1 + max - min). For a 160-pixel track, visible 10 and
	    // range 0..100 this is round(1600/101) = 16. It never goes below thk/3.
	    thumbSize = (int) Math.round( ((double) thumbRange)*visible/(1 + max - min) );
	    // never smaller than a scaled down button.
	    if( thumbSize < thk/3 ) thumbSize = thk/3;
	}
	
	// Subtract off thumb for thumb shift calculations...
	thumbRange -= thumbSize;
	    
	// val == min puts the thumb against the first button, and val == getMaxVal puts it against the
	// second. Example: round(144*45/91) = 71, plus 20 gives 91. In a good state getMaxVal() - min
	// is positive.
	page1Shift = (int)Math.round(((double)thumbRange)*(val-min)/(double)(getMaxVal()-min));
	page1Shift += sm_btnht;

	bGoodThumbBounds = true;
    }

    public synchronized void paint( Graphics gc ) {
	Dimension sm_dim;
	Color bg;

	sm_dim = getSize();
	bg=getBackground();
	sm_dx = sm_dim.width;
	sm_dy = sm_dim.height;
	// A zero-sized canvas has nothing to draw, and bTooSmall also makes hitTest ignore input.
	if( sm_dx < 1 || sm_dy < 1 ) {
	    bTooSmall = true;
	    return;
	}
	
	// (Re)create the offscreen image when the size changes.
	if( offscreenImg==null || 
	    sm_dx != offscreensize.width || 
	    sm_dy != offscreensize.height ) {
	    // A resize changes every derived pixel position, so any press or drag in progress is
	    // dropped.
	    cancelTracking();
	    offscreenImg = createImage( sm_dx, sm_dy );
	    offscreensize = new Dimension(sm_dim);
	    offscreenG = offscreenImg.getGraphics();
	    // Thickness comes from the actual size, not from preferred_thk.
	    thk = bVertical ? sm_dx : sm_dy;
	    Dimension mindim = getMinSize(thk);
	    // Are we too small?   If not this guarantees we'll be able
	    // to draw the arrows.
	    if( bVertical ) {
		bTooSmall = sm_dy < mindim.height;
	    } else {
		bTooSmall = sm_dx < mindim.width;
	    }
	    if( bTooSmall ) {
		offscreenG.setColor( clrFeatureless );
		offscreenG.fillRect( 0,0,sm_dx,sm_dy );
	    } else {
		// Same rounding as getMinSize: thk 15 gives 20.
		sm_btnht  = thk*4/3;

		bGoodThumbBounds = false;
		    
		// Fully inited, so render immediately below
		bInvalidAll = true;
	    }
	}
	if( bTooSmall ) {
	    gc.drawImage( offscreenImg, 0, 0, this );
	    return;
	} 
	
	boolean bActive = !bBadState && bEnabled;
	boolean bVSB = bActive && bVirtual;

	// bWasActive is updated only here. The active/inactive checks elsewhere compare against the
	// last painted state, and any difference forces a full redraw.
	if( bActive != bWasActive ) {
	    bWasActive = bActive;
	    bInvalidAll = true;
	}

	// Work out which parts need redrawing.
	if( bInvalidAll ) {
	    bInvalidBtn2 = true;
	    bInvalidBtn1 = true;
	    bInvalidBG = true;
	} 
	// Refilling the background erases the thumb and both page panes, so all of them are redrawn on
	// top.
	if( bInvalidBG ) {
	    bInvalidThumb = true;
	    bInvalidBG2 = true;
	    bInvalidBG1 = true;
	} 
	// The home and end boxes exist only for an active virtual scrollbar; otherwise their flags are
	// cleared so nothing is drawn there.
	if( bVSB ) {
	    // Two things in the center area which are drawn over the full area of the bg or page pane:
	    if( bInvalidBG ) bInvalidDB2 = true;
	    if( bInvalidBG ) bInvalidDB1 = true;
	} else {
	    bInvalidDB2 = bInvalidDB1 = false;
	}
	// no thumb while inactive.
	if( !bActive ) bInvalidThumb = false;

	if( bInvalidBtn1 ) {
	    // refresh button shadow to reflect current pressed state.
	    boolean bBarCode = bTrackingUI & trackingArea == AREA_BUTTON1;
	    if( bVertical ) {
		drawButton( 0, 0, thk, sm_btnht, ARROW_UP, bActive, bBarCode);
	    } else {
		drawButton( 0, 0, sm_btnht, thk, ARROW_LEFT, bActive, bBarCode);
	    }
	}

	if( bInvalidBG ) {
	    offscreenG.setColor(bg);
	    if( bVertical ) {
		offscreenG.fillRect(0, sm_btnht, thk, sm_dy - 2*sm_btnht );
	    } else {
		offscreenG.fillRect(sm_btnht, 0, sm_dx - 2*sm_btnht, thk );
	    }
	}
	if( bInvalidDB1 ) {
	    boolean bBarCode = bTrackingUI & trackingArea == AREA_HOME;
	    offscreenG.setColor(bBarCode ? clrBGsel : bg);
	    // home box.
	    int x, y;
	    if( bVertical ) {
		x=0;
		y=sm_btnht;
	    }
	    else {
		y=0;
		x=sm_btnht;
	    }
	    offscreenG.fillRect( x, y, thk, thk);
	    drawDashedBox( x, y );
	}
	if( bInvalidBG1 ) {
	    //draw the page1 pane of the scrollbar.
	    offscreenG.setColor(bTrackingUI & trackingArea == AREA_PAGE1 ? clrBGsel : bg);
	    if( !bGoodThumbBounds ) {
		calcThumbBounds();
	    }
	    if( bVertical ) {
		int yo = sm_btnht, h;
		// In virtual mode the page1 pane starts after the home box.
		if( bVSB ) {
		    yo += thk;
		}
		h = page1Shift - yo;
		if( h > 0 ) {
		    offscreenG.fillRect( 0, yo, thk, h );
		    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge );
		    offscreenG.drawLine( 0, yo, 0, yo + h-1 );
		    offscreenG.drawLine( thk-1, yo, thk-1, yo + h-1 );
		}
	    } else {
		int xo = sm_btnht, w;
		if( bVSB ) {
		    xo += thk;
		}
		w = page1Shift - xo;
		if( w > 0 ) {
		    offscreenG.fillRect( xo, 0, w, thk );
		    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge );
		    offscreenG.drawLine( xo, 0, xo + w-1, 0 );
		    offscreenG.drawLine( xo, thk-1, xo + w-1, thk-1 );
		}
	    }
	}
	if( bInvalidBG2 ) {
	    // draw the page2 pane of the scrollbar.
	    offscreenG.setColor(bTrackingUI & trackingArea == AREA_PAGE2 ? clrBGsel : bg);
	    if( !bGoodThumbBounds ) {
		calcThumbBounds();
	    }
	    if( bVertical ) {
		int yo = page1Shift, h;
		// While inactive no thumb is drawn, so the page2 pane starts at page1Shift and paints over
		// the placeholder position.
		if( bActive ) {
		    yo += thumbSize;
		} 
		h = sm_dy - yo - sm_btnht;
		if( bVSB ) h -= thk;
		if( h > 0 ) {
		    offscreenG.fillRect( 0, yo, thk, h );

		    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge );
		    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge );
		    offscreenG.drawLine( 0, yo, 0, yo + h-1 );
		    offscreenG.drawLine( thk-1, yo, thk-1, yo + h-1 );
		}
	    } else {
		int xo = page1Shift, w;
		if( bActive ) {
		    xo += thumbSize; 
		} 
		w = sm_dx - xo - sm_btnht;
		if( bVSB ) w -= thk;
		if( w > 0 ) {
		    offscreenG.fillRect( xo, 0, w, thk );

		    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge );
		    offscreenG.setColor(bHasFocus ? clrEdgeFocus : clrEdge );
		    offscreenG.drawLine( xo, 0, xo + w-1, 0 );
		    offscreenG.drawLine( xo, thk-1, xo + w-1, thk-1 );
		}
	    }
	}
	if( bInvalidDB2 ) {
	    boolean bBarCode = bTrackingUI && trackingArea == AREA_END;
	    offscreenG.setColor(bBarCode ? clrBGsel : bg);
	    // end box.
	    int x, y;
	    if( bVertical ) {
		x=0;
		y=sm_dy-sm_btnht-thk;
	    }
	    else {
		y=0;
		x=sm_dx-sm_btnht-thk;
	    }
	    offscreenG.fillRect( x, y, thk, thk);
	    drawDashedBox( x, y );
	}
	// The thumb is drawn after both page panes and the boxes, so it covers any overlap, such as
	// the home or end box in LOW or HIGH state.
	if( bInvalidThumb ) {
	    if( !bGoodThumbBounds ) {
		calcThumbBounds();
	    }
	    boolean bBarCode = bTrackingUI & trackingArea == AREA_THUMB;
	    if( bVertical )
		drawThumb( 0, page1Shift, thk, thumbSize, bBarCode);
	    else
		drawThumb( page1Shift, 0, thumbSize, thk, bBarCode);
	}

	if( bInvalidBtn2 ) {
	    // refresh button shadow to reflect current pressed state.
	    boolean bBarCode = bTrackingUI && trackingArea == AREA_BUTTON2;

	    if( bVertical ) {
		drawButton( 0, sm_dy - sm_btnht, thk, sm_btnht, ARROW_DOWN, bActive, bBarCode);
	    } else {
		drawButton( sm_dx - sm_btnht, 0, sm_btnht, thk, ARROW_RIGHT, bActive, bBarCode);
	    }
	}

	// Clearing every flag means the next paint redraws only what gets invalidated after this one.
	bInvalidAll=bInvalidBG=bInvalidBG1=bInvalidBG2=bInvalidDB1=bInvalidDB2=bInvalidBtn1=bInvalidBtn2=bInvalidThumb = false;
	
	gc.drawImage(  offscreenImg, 0,0, this );
    }

    private void drawButton( int xOffset, int yOffset, int sm_dx, int sm_dy, int direction, boolean bActive, boolean bBarCode) {
	offscreenG.translate( xOffset, yOffset );
	try {
	offscreenG.setColor(clrShadeFace);
	offscreenG.fillRect( 0, 0, sm_dx, sm_dy );
	
	if( bBarCode ) {
	    // pressed: flat outline box
	    offscreenG.setColor(clrShadeDark);
	    offscreenG.drawRect( 0, 0, sm_dx-1, sm_dy-1 );
	} else {
	    // Light side:
	    offscreenG.setColor(clrShadeLight);
	    offscreenG.fillRect( 0, 0, sm_dx, 1 );
	    offscreenG.fillRect( 0, 0, 1, sm_dy );
	    
	    // Dark side:
	    offscreenG.setColor(clrShadeBlack);
	    offscreenG.fillRect( sm_dx-1, 0, 1, sm_dy );
	    offscreenG.fillRect( 0, sm_dy-1, sm_dx, 1 );

	    offscreenG.setColor(clrShadeDark);
	    offscreenG.fillRect( sm_dx-2, 1, 1, sm_dy-2 );
	    offscreenG.fillRect( 1, sm_dy-2, sm_dx-2, 1 );
	}
	// The arrow is inset 3 pixels on every side of the button.
	drawButtonArrow(3,3,sm_dx-6,sm_dy-6, direction, bActive, bBarCode );
	} finally {
	offscreenG.translate( -xOffset, -yOffset );
	}
    }

    private void drawButtonArrow(int xOffset, int yOffset, int bX, int bY, int direction, boolean bOnOff, boolean bSoftBtn ) {

	// A pressed button shifts its arrow one pixel right and down.
	if( bSoftBtn ) {
	    xOffset++;
	    yOffset++;
	}
	offscreenG.translate( xOffset, yOffset );
	try {
	if( !bOnOff ) {
	    // shadow
	    offscreenG.setColor(clrOrnamentHi);
	    offscreenG.translate(1,1);
	    // xOffset and yOffset track the extra translation, so the finally block undoes exactly
	    // what was applied.
	    xOffset++;
	    yOffset++;
	    drawButtonArrowHelper(bX,bY,direction);
	    offscreenG.translate(-1,-1);
	    xOffset--;
	    yOffset--;
	}
	offscreenG.setColor(bOnOff ?  clrOrnament : clrOrnamentDis);
	drawButtonArrowHelper(bX,bY,direction);
	} finally {
	offscreenG.translate( -xOffset, -yOffset );
	}
    }

    private void drawButtonArrowHelper(int bX, int bY, int direction) {
	boolean bReverse;
	if( direction==ARROW_DOWN || direction == ARROW_UP ) {
	    bReverse = direction == ARROW_DOWN;
	    // note the width of the arrow must be odd.
	    if( bX%2==0 ) bX--;
	    int lineWidth = (bX+1)/2;
	    int lowX = 0, highX = lowX + bX - 1;
	    int yPos = (bY + lineWidth)/2;
	    yPos = bReverse ? bY - yPos : yPos - 1;
	    while( highX >= lowX ) {
		offscreenG.drawLine( lowX, yPos, highX, yPos );
		lowX++;
		highX--;
		if( bReverse ) yPos++; else yPos--;
	    }
	} else if( direction==ARROW_LEFT || direction == ARROW_RIGHT ) {
	    bReverse = direction == ARROW_RIGHT;
	    // note the height of the arrow must be odd.
	    if( bY%2==0 ) bY--;
	    // Example: a 14x9 box gives 5 columns; xPos starts at (14+5)/2 - 1 = 8 and moves left as
	    // the columns shrink, ending with one pixel at x 4.
	    int lineWidth = (bY+1)/2;
	    int lowY = 0, highY = lowY + bY - 1;
	    int xPos = (bX + lineWidth)/2;
	    xPos = bReverse ? bX - xPos : xPos - 1;
	    while( highY >= lowY ) {
		offscreenG.drawLine( xPos, lowY, xPos, highY );
		lowY++;
		highY--;
		if( bReverse ) xPos++; else xPos--;
	    }
	}
    }

    // Draws a dotted square outline of size thk at the given offset.
    private void drawDashedBox( int sm_dx, int sm_dy ) {

	// acct flips at every pixel, including across corners, so every other pixel of the outline is
	// set.
	boolean acct = true;
	int x = 0;
	int y = 0;

	offscreenG.translate(sm_dx,sm_dy);
	try {
	offscreenG.setColor(clrDashedBox);

	// top, left to right
	for( int xpos = 0; xpos < thk; ++xpos ) {
	    if( acct ) offscreenG.fillRect( x, y, 1, 1 ); // x0 y0 dx dy
	    acct = !acct;
	    x += 1;
	}
	y += 1;
	x -= 1;
	// right, top to bottom
	for( int ypos = 1; ypos < thk; ++ypos ) {
	    if( acct ) offscreenG.fillRect( x, y, 1, 1 ); // x0 y0 dx dy
	    acct = !acct;
	    y += 1;
	}
	x -= 1;
	y -= 1;
	// bottom, right to left
	for( int xpos = 1; xpos < thk; ++xpos ) {
	    if( acct ) offscreenG.fillRect( x, y, 1, 1 ); // x0 y0 dx dy
	    acct = !acct;
	    x -= 1;
	}
	y -= 1;
	x += 1;
	// left, bottom to top
	for( int ypos = 2; ypos < thk; ++ypos ) {
	    if( acct ) offscreenG.fillRect( x, y, 1, 1 ); // x0 y0 dx dy
	    acct = !acct;
	    y -= 1;
	}
	} finally {
	offscreenG.translate(-sm_dx,-sm_dy);
	}
    }

    private void drawThumb( int xOffset, int yOffset, int sm_dx, int sm_dy, boolean bClicked) {
	offscreenG.translate( xOffset, yOffset );
	try {
	offscreenG.setColor(clrShadeFace);
	offscreenG.fillRect( 0, 0, sm_dx, sm_dy );
	
	offscreenG.setColor(clrShadeBlack);
	offscreenG.fillRect( sm_dx-1, 0, 1, sm_dy );
	offscreenG.fillRect( 0, sm_dy-1, sm_dx, 1 );
	    
	offscreenG.setColor(clrShadeLight);
	offscreenG.fillRect( 1, 1, sm_dx-3, 1 );
	offscreenG.fillRect( 1, 1, 1, sm_dy-3 );
	    
	offscreenG.setColor(clrShadeDark);
	offscreenG.fillRect( sm_dx-2, 1, 1, sm_dy-2 );
	offscreenG.fillRect( 1, sm_dy-2, sm_dx-2, 1 );
	    
	if( bClicked ) {
	    offscreenG.setColor(clrNixThumb);
	    offscreenG.drawLine(4,4,sm_dx-5,sm_dy-5);
	    offscreenG.drawLine(sm_dx-5,4,4,sm_dy-5);
	}
	} finally {
	offscreenG.translate(-xOffset,-yOffset);
	}
    }

    /**
     * The focus edge lines are drawn only in the page panes, so only those are invalidated.
     */
    public void focusGained(FocusEvent e) { bHasFocus = true; bInvalidBG2 = bInvalidBG1 = true; repaint(); }
    public void focusLost(FocusEvent e) { bHasFocus = false; bInvalidBG2 = bInvalidBG1 = true; repaint(); }
 
    public synchronized void setIncrements( long inc, long blockInc ) {
	unitIncrement=inc; blockIncrement = blockInc; }

    public synchronized void setMinimumL( long min ) {
	if( handleSetState( min, this.max, this.val, this.visible ) )
	    repaint();
    }
    public long getMinimumL() { return min; }
    public synchronized void setMaximumL( long max ) { 
	if( handleSetState( this.min, max,  this.val, this.visible ) )
	    repaint();
    }
    public long getMaximumL() { return max; }
    public synchronized void setValueL( long val ) {
	if( handleSetState( this.min,  this.max, val, this.visible ) )
	    repaint();
    }
    public long getValueL() { return val; }
    public synchronized void setVisibleAmountL( long visible ) {
	if( handleSetState( this.min,  this.max,  this.val, visible ) )
	    repaint();
    }
    public long getVisibleAmountL() { return visible; }

    public synchronized void setUnitIncrementL( long increment ) { unitIncrement  = increment; }
    public long getUnitIncrementL() { return unitIncrement; }
    public synchronized void setBlockIncrementL( long increment ) { blockIncrement  = increment; }
    public long getBlockIncrementL() { return blockIncrement; }

    public synchronized void setVertical(boolean arg) { 
	if( bVertical == arg ) return;
	bVertical=arg;
	// The next paint derives the thickness and layout again for the new orientation.
	offscreenImg=null;
	repaint();
    }
    public boolean getVertical() { return bVertical; }

    public synchronized void setVirtual(boolean arg) {
	if( bVirtual == arg ) return;
	bVirtual = arg; 
	repaint();
    }
    public boolean getVirtual()   { return bVirtual; }

    // Java Adjustable interface
    public int getOrientation() { return bVertical ? MYSB_VERTICAL : MYSB_HORIZONTAL; }
    /**
     * These int getters cast the long state, keeping only its low 32 bits.
     */
    public int getMinimum(){ return (int) min; }
    public int getMaximum(){ return (int) max; }
    public void setMinimum( int min ) {}
    public void setMaximum( int max ){}
    public synchronized void setUnitIncrement(int increment){ unitIncrement  = increment; }
    public int getUnitIncrement(){ return (int) unitIncrement; }
    public synchronized void setBlockIncrement(int increment){ blockIncrement  = increment; }
    public int getBlockIncrement(){ return (int) blockIncrement; }
    public int getVisibleAmount(){ return (int) visible; }
    public void setVisibleAmount(int visible) {  }
    public int getValue(){ return (int) val; }
    public void addAdjustmentListener( AdjustmentListener l ) {
	listenerList.addElement(l);
    }
    public void removeAdjustmentListener( AdjustmentListener l ) {
	listenerList.removeElement(l);
    }

	/**
	 * Validated the same way as setValueL; an out-of-range value marks the state bad.
	 */
	public synchronized void setValue(int val) {
		if(handleSetState(this.min,this.max, val, this.visible))
			repaint();
	}
}
