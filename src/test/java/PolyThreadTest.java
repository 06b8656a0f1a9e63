/*
 * Submits a polyhedron config, a 4-D rotation and OpenGL mode, starts the worker, and waits until
 * its thread blocks. The worker must still be alive at that point. Once the 3-D rotation and
 * graphics configs are also submitted, the listener must receive a polyhedron for OpenGL within 30
 * seconds. The listener ignores images and only queues the polyhedra it is handed.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PolyThreadTest {

  /** Under OpenGL the worker waits for the graphics and 3-D rotation configs, then hands on. */
  @Test
  public void openGLPolyhedronWaitsForEveryConfig() throws Exception {
    BlockingQueue<MyPolyhedron> handedOn = new LinkedBlockingQueue<MyPolyhedron>();
    PolyThread polyThread = new PolyThread(new IRenderListener() {
      public void returnImage(Image image, String desc, long runSeq) { }
      public void returnPolyhedronForOpenGL(MyPolyhedron polyhedron, GraphicsConfig graphicsConfig,
          Rot3Config rot3Config, long runSeq) {
        handedOn.add(polyhedron);
      }
    }, new ColorSource(), new MySphere());
    polyThread.submitPolyConfig(new PolyConfig(), 0);
    polyThread.submitRotConfig(null, new Rot4Config(), 0);
    polyThread.submitOpenGL(true, 0);
    // Threads that existed before the start are recorded, so the worker can be told apart as a new
    // thread with the expected name.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    polyThread.start(1);
    Thread worker = null;
    for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().equals("PolyThread-1")) worker = t;
    while (worker.isAlive() && worker.getState() != Thread.State.WAITING) Thread.sleep(10);
    assertTrue("the worker is still there", worker.isAlive());
    polyThread.submitRotConfig(new Rot3Config(), null, 0);
    polyThread.submitGraphicsConfig(new GraphicsConfig(), 0);
    assertNotNull(handedOn.poll(30, TimeUnit.SECONDS));
    polyThread.stop(2);
  }
}
