import java.util.Date;

public class AnimThread
{
  /********************************************************************************/
  /*										*/
  /*		Constants							*/
  /*										*/
  /********************************************************************************/

  private static final boolean DEBUG_ANIM = false;	// state if AnimThread sould display

  /********************************************************************************/
  /*										*/
  /*	Private Storage								*/
  /*										*/
  /********************************************************************************/

  private IAnimListener listener;		// the listener we call

  private MyThread	thread;			// the thread we're running on

  private long		runSeq;
  private Runnable	myRunnable;

  private long 	nextEventTime;
  private long 	curEventTime = 0;
  private long 	nextEventSeq;
  private long	curEventSeq = 0;

  private boolean bAnimationRunning;
  private boolean bAnimationDisabled;

  private Object gsync1 = new Object();		// first shared object
  private Object gsync2 = new Object();		// second shared object


     /********************************************************************************/
     /*										    */
     /*	Master Routine   							    */
     /*										    */
     /********************************************************************************/

 public AnimThread(IAnimListener listener)
 {
   this.listener = listener;
   myRunnable = new Runnable() { public void run() { mainLoop(); } };
 }


 /**
  * There can only be one of these at a time.
  * The thread will be suspended most of the time and woken up when there is something to do.
  */
  public void mainLoop()
 {
   // Holding gsync2 for the whole loop lets only one loop run at a time. A new thread's loop waits
   // here until the old one sees a changed runSeq and exits. Waiting on gsync1 does not release
   // gsync2.
   synchronized(gsync2) {
     // This must run on a MyThread. The loop ends once start or stop stores a different sequence.
     long runSeq = ((MyThread)Thread.currentThread()).getRunSeq();
     while (!bAnimationDisabled && runSeq == this.runSeq) {
       long sched = 0;
       long eventSeq = 0;
       synchronized(gsync1) {
         // A pending request moves into the current slot. A newer submit made before this
         // overwrites the older one.
         if (nextEventTime > 0) {
           curEventTime = nextEventTime;
           curEventSeq = nextEventSeq;
           nextEventTime = 0;
           nextEventSeq = 0;
         }
         // An event time of 0 means no event, which is why requests must be at least 1.
         if (bAnimationRunning && curEventTime >= 1) {
           long now = new Date().getTime();
           if (curEventTime <= now) {
             eventSeq = curEventSeq;
             // reset current values to enable the next event to be scheduled.
             curEventSeq = 0;
             curEventTime = 0;
           } else {
             // Times are wall-clock milliseconds. A notify ends the wait early and the loop
             // re-checks, so a newer request can replace this one.
             try {  gsync1.wait(curEventTime - now); } catch (InterruptedException e) {};
             continue;
           }
         } else {
           try { gsync1.wait(); } catch (InterruptedException e) {};
           continue;
         }
       }
       // This is called outside gsync1 so other threads can submit, pause or stop during the
       // callback. eventSeq is always at least 1 here.
       listener.returnAnimEvent(eventSeq);
     }			// main loop
   }			// sync wrapper
 }


 public boolean start(long seq)
 {
   boolean startSuccess = false;
   synchronized (gsync1) {
     if (bAnimationDisabled) {
       return false;
     }
     runSeq = seq;
     // Wakes the old loop so it exits and frees gsync2 for the new thread.
     gsync1.notify();
     thread = new MyThread(myRunnable,"AnimThread-" + seq, seq);
     thread.setPriority(2);
     // Reports false if the requested priority was not applied, though the thread still starts.
     startSuccess = thread.getPriority() == 2;
     thread.start();
   }
   return startSuccess;
 }


 public void stop(long seq)
 {
   synchronized (gsync1) {
     // Passing the sequence that is already running leaves that loop running.
     runSeq = seq;
     gsync1.notify();
   }
 }


 public void pauseAnimation() {
   synchronized (gsync1) {
     nextEventTime = 0;
     nextEventSeq = 0;
     bAnimationRunning = false;
     gsync1.notify();
   }
 }


 /**
  * eventTime and eventSeq must be > 0.
  */
 public void submitAnimRequest(long eventTime, long eventSeq)
 {
   if (eventTime < 1) {
     throw new IllegalArgumentException("eventTime");
   }
   if (eventSeq < 1) {
     throw new IllegalArgumentException("eventSeq");
   }
   synchronized (gsync1) {
     nextEventTime = eventTime;
     nextEventSeq = eventSeq;
     bAnimationRunning = true;
     gsync1.notify();
   }
 }


 public void disableAnimation()
 {
   synchronized (gsync1) {
     // This is permanent: nothing clears the flag, and start returns false from then on.
     bAnimationDisabled = true;
     nextEventTime = 0;
     nextEventSeq = 0;
     gsync1.notify();
   }
 }


}; // class AnimThread
