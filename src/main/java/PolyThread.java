import java.awt.Dimension;
import java.awt.Image;

// all methods declared by IPolyThread can be called by any thread

public class PolyThread implements IPolyThread {

	//***************
	//  data members
	//***************

	private static final boolean DEBUG_RECYCLING = false;

	/**
	 * Receives finished polyhedra and images; called from the worker thread.
	 */
	private IRenderListener listener;
	private MyThread thread;
	/**
	 * Current run number. A worker whose own run number differs leaves its loop, so start() and
	 * stop() end the previous worker by changing this.
	 */
	private long runSeq;
	private Runnable myRunnable;

	private PolyBuilder polyBuilder;
	private PolyRenderer polyRenderer;

	/**
	 * want* fields are written by the submit methods under gsync1. mainLoop copies them into the
	 * cur* fields so it can work on them outside the lock.
	 */
	private PolyConfig wantPolyConfig;
	private PolyConfig curPolyConfig;	// private to mainLoop()

	private Rot3Config wantRot3Config;
	private Rot3Config curRot3Config;	// private to mainLoop()

	private Rot4Config wantRot4Config;
	private Rot4Config curRot4Config;	// private to mainLoop()

	private Dimension wantDim;
	private Dimension curDim;	// private to mainLoop()

	private GraphicsConfig wantGraphicsConfig;
	private GraphicsConfig curGraphicsConfig;	// private to mainLoop()

	private boolean bWantOpenGL;
	private boolean bCurOpenGL;

	/**
	 * polyFreeList feeds getPolys(); polyRecycleList collects returned polys until the free list
	 * runs dry. Both are guarded by gsync3.
	 */
	private MyPolygon polyFreeList;
	private MyPolygon polyRecycleList;

	/**
	 * Stack of free vertices; freeVertsCount is its top. The length is never zero, so doubling
	 * always grows it.
	 */
	private MyVertex[] freeVerts = new MyVertex[128];
	private int freeVertsCount = 0;

	private MyPolyhedron curPolyhedron;	// private to mainLoop()

	private long lastAnimSeq = -1;	// gets changed only within synch
	private long curAnimSeq;	// gets changed only within synch, by mainLoop

	private Object gsync1 = new Object();	// synch to access the above
	private Object gsync2 = new Object();	// synch while mainLoop executing
	private Object gsync3 = new Object();	// synch poly/vert recycling

	private long polyAllocCount;
	private long polyRecycleCount;
	private int vertAllocCount;
	private int vertRecycleCount;
	private IPolyRecycler recycler;

	//***************
	//  constructors
	//***************

	public PolyThread(IRenderListener listener, ColorSource colorSource,
		MySphere sphere)
	{
		this.listener = listener;
		polyBuilder = new PolyBuilder(this);
		polyRenderer = new PolyRenderer(colorSource, sphere);

		// returns the edge polys of a polyhedron (and their verts)
		// to the recycle lists

		recycler = new IPolyRecycler() {

			@Override
			public void recyclePolyhedron(MyPolyhedron poly) {
				if (poly == null) {
					throw new RuntimeException("programming error");
				}
				if (poly.edgePolys == null) {
					return;
				}
				// edgePolys is checked again inside the lock so the early check does no work under
				// gsync3.
				synchronized (gsync3) {
					if (poly.edgePolys != null) {
						polyRecycleCount += recyclePolys(poly.edgePolys);
					}
				}
			}};

		myRunnable = new Runnable() {
			@Override
			public void run() {
				mainLoop();
			}
		};
	}

	//**************
	//  mainLoop()
	//**************

	private void mainLoop() {

		//-----------------
		//  mainLoop loop
		//-----------------

		synchronized (gsync2) {
			long myRunSeq = ((MyThread) Thread.currentThread()).getRunSeq();
			while (myRunSeq == runSeq) {

				// bMakePoly: build a new curPolyhedron.
				// bRedraw: render a new image (non-OpenGL).
				// bNewAnim: a new animation step, or a change
				// that has to be passed along to OpenGL.

				boolean bMakePoly = false;
				boolean bRedraw = false;
				boolean bNewAnim = false;
				boolean bUsingOpenGL = false;

				// Decide what to do this pass from the changes since the last pass. The wait below
				// is inside the loop, so after any wakeup the run number and every flag are
				// checked again.
				synchronized (gsync1) {

					if (curAnimSeq != lastAnimSeq) {
						curAnimSeq = lastAnimSeq;
						bNewAnim = true;
					}

					if (bWantOpenGL != bCurOpenGL) {
						bCurOpenGL = bWantOpenGL;
						bMakePoly = true;
						if (!bCurOpenGL) {
							bRedraw = true;
						}
					}

					if (wantPolyConfig != null &&
						!wantPolyConfig.equals(
							curPolyConfig))
					{
						bMakePoly = true;
						if (curPolyConfig == null) {
							curPolyConfig =
								new PolyConfig();
						}
						curPolyConfig.copyFrom(
							wantPolyConfig);
					}

					if (wantRot4Config != null &&
						!wantRot4Config.equals(
							curRot4Config))
					{
						bMakePoly = true;
						if (curRot4Config == null) {
							curRot4Config =
								new Rot4Config();
						}
						curRot4Config.copyFrom(
							wantRot4Config.
							rot4);
					}

					// Under OpenGL every new animation step rebuilds the polyhedron. Rotation,
					// graphics and size changes are only passed along with the existing one.
					if (bCurOpenGL) {
						bUsingOpenGL = true;
						if (bNewAnim) {
							bMakePoly = true;
						}
					}

					if (wantRot3Config != null &&
						!wantRot3Config.equals(
							curRot3Config))
					{
						if (bUsingOpenGL) {
							bNewAnim = true;
						} else {
							bRedraw = true;
						}
						if (curRot3Config == null)
						{
							curRot3Config = new
								Rot3Config();
						}
						curRot3Config.copyFrom(
							wantRot3Config.rot3);
					}

					if (wantGraphicsConfig != null &&
						!wantGraphicsConfig.
							equals(curGraphicsConfig))
					{
						if (bUsingOpenGL) {
							bNewAnim = true;
						} else {
							bRedraw = true;
						}
						if (curGraphicsConfig ==null){
							curGraphicsConfig
								= new
								GraphicsConfig();
						}
						curGraphicsConfig.copyFrom(
							wantGraphicsConfig);
					}

					if (wantDim != null && !wantDim.equals(
						curDim))
					{
						if (bUsingOpenGL) {
							bNewAnim = true;
						} else {
							bRedraw = true;
						}
						if (curDim == null) {
							curDim = new
								Dimension();
						}
						curDim.setSize(wantDim);
					}

					// Building needs only the poly and rot4 configs. Software rendering also needs
					// graphics, rot3 and size, so until all of them have arrived nothing is done.
					if (bUsingOpenGL) {

						if (curPolyConfig == null ||
							curRot4Config == null)
						{
							bMakePoly = false;
						}
					} else if (curPolyConfig == null
						|| curRot4Config == null
						|| curGraphicsConfig ==null
						|| curRot3Config == null
						|| curDim == null)
					{
						bRedraw = false;
						bMakePoly = false;
					}

					if (!bMakePoly && !bRedraw && !bNewAnim) {
						try {
							gsync1.wait();
						} catch
							(InterruptedException
							ex)
						{
						}
						// Go back to the top to check runSeq and the flags after notify() from a
						// submit, start() or stop().
						continue;
					}
				}

				if (bMakePoly) {

					// we're building a new
					// curPolyhedron based on whatever
					// the current config values are.
					// any MyPolygon's we had are
					// recycled.

					if (curPolyhedron != null &&
						!curPolyhedron.isForOpenGL())
					{
						curPolyhedron.doRecycle();
					}

					curPolyhedron = new MyPolyhedron(
						recycler, bUsingOpenGL);

					// makePoly() can be a slow
					// process, since it's
					// building all the
					// MyPolygons.

					polyBuilder.makePoly(curPolyConfig,
						curRot4Config, curPolyhedron);
				}

				// pick up the animSeq that the result
				// belongs to.

				long myAnimSeq;

				synchronized (gsync1) {

					myAnimSeq = curAnimSeq;
				}

				if (bUsingOpenGL) {

					// just pass along the polyhedron,
					// with copies of the configs, once
					// they have all arrived.

					if (curPolyhedron == null ||
						curGraphicsConfig == null ||
						curRot3Config == null)
					{
						continue;
					}

					GraphicsConfig myGraphicsConfig =
						new GraphicsConfig();

					myGraphicsConfig.copyFrom(
						curGraphicsConfig);

					Rot3Config myRot3Config =
						new Rot3Config();

					myRot3Config.copyFrom(
						curRot3Config.rot3);

					listener.returnPolyhedronForOpenGL(
						curPolyhedron, myGraphicsConfig,
						myRot3Config, myAnimSeq);
					continue;
				}

				// we do the actual rendering with a sync
				// so that the state of curPolyhedron and
				// polyRenderer don't change as we're using
				// them.

				Image image = null;
				String desc = null;

				synchronized (this) {
					if (curPolyhedron != null &&
						curPolyhedron.edgePolys !=null)
					{
						image = polyRenderer.doRender(
							curGraphicsConfig,
							curRot3Config,
							curDim,
							curPolyhedron);
						desc = curPolyhedron.desc;
					}
				}

				listener.returnImage(image, desc, myAnimSeq);
			}
		}
	}

	//************
	//  start()
	//************

	public boolean start(long runSeq) {

		// we start the thread

		synchronized (gsync1) {

			// Changing runSeq and notifying wakes a waiting older worker, which then leaves its
			// loop.
			this.runSeq = runSeq;
			gsync1.notify();

			// our previous thread stays around until long
			// after we get started, but because of runSeq
			// ends up the caller doesn't have to worry about
			// this.

			thread = new MyThread(myRunnable, "PolyThread-" +
				runSeq, runSeq);
			thread.setPriority(Thread.MIN_PRIORITY + 1);
			// True only if the requested priority took effect. Java limits a thread's priority to
			// its thread group's maximum.
			boolean bRet = (thread.getPriority() ==
				Thread.MIN_PRIORITY + 1);
			thread.start();
			return bRet;
		}
	}

	//************
	//  stop()
	//************

	public void stop(long runSeq) {
		synchronized (gsync1) {
			this.runSeq = runSeq;
			gsync1.notify();
		}
	}

	//********************
	//  submitDimensions()
	//********************

	public void submitDimensions(int w, int h, long newAnimSeq) {

		synchronized (gsync1) {

			if (wantDim == null) {
				wantDim = new Dimension();
			}

			wantDim.setSize(w, h);

			// lastAnimSeq only moves forward. An older or equal sequence still updates the config
			// but does not roll back the step. The same rule applies in every submit method.
			if (newAnimSeq > lastAnimSeq) {
				lastAnimSeq = newAnimSeq;
			}

			gsync1.notify();
		}
	}

	//********************
	//  submitPolyConfig()
	//********************

	public void submitPolyConfig(PolyConfig polyConfig, long newAnimSeq) {

		if (polyConfig == null) {
			throw new NullPointerException("config");
		}

		synchronized (gsync1) {

			if (wantPolyConfig == null) {
				wantPolyConfig = new PolyConfig();
			}

			wantPolyConfig.copyFrom(polyConfig);

			if (newAnimSeq > lastAnimSeq) {
				lastAnimSeq = newAnimSeq;
			}

			gsync1.notify();
		}
	}

	//********************
	//  submitRotConfig()
	//********************

	public void submitRotConfig(Rot3Config r3, Rot4Config r4,
		long newAnimSeq)
	{
		synchronized (gsync1) {

			// A null r3 or r4 leaves that part of the wanted rotation unchanged.
			if (r3 != null) {

				if (wantRot3Config == null) {
					wantRot3Config =
					new Rot3Config();
				}

				wantRot3Config.copyFrom(r3.rot3);
			}

			if (r4 != null) {
				if (wantRot4Config == null) {
					wantRot4Config =
					new Rot4Config();
				}
				wantRot4Config.copyFrom(r4.rot4);
			}

			if (newAnimSeq > lastAnimSeq) {
				lastAnimSeq = newAnimSeq;
			}

			gsync1.notify();
		}
	}

	//****************
	//  submitOpenGL()
	//****************

	public void submitOpenGL(boolean bWantOpenGL, long newAnimSeq) {

		synchronized (gsync1) {

			this.bWantOpenGL = bWantOpenGL;

			if (newAnimSeq > lastAnimSeq) {
				lastAnimSeq = newAnimSeq;
			}

			gsync1.notify();
		}
	}

	//**************************
	//  submitGraphicsConfig()
	//**************************

	public void submitGraphicsConfig(GraphicsConfig graphicsConfig,
		long newAnimSeq)
	{
		if (graphicsConfig == null) {
			throw new NullPointerException("config");
		}

		synchronized (gsync1) {

			if (wantGraphicsConfig == null) {
				wantGraphicsConfig = new GraphicsConfig();
			}

			wantGraphicsConfig.copyFrom(graphicsConfig);

			if (newAnimSeq > lastAnimSeq) {
				lastAnimSeq = newAnimSeq;
			}

			gsync1.notify();
		}
	}

	//*******************
	//  recycleVerts()
	//*******************

	private void recycleVerts(MyPolygon mp) {

		// verts can be shared between polys, so bInUse makes
		// sure each vertex is added to the free list only once.

		synchronized (gsync3) {

			int myCount = 0;
			int vertCount = mp.nverts;

			// Each freed slot is cleared so the polygon no longer refers to vertices that are now
			// in the free stack.
			mp.nverts = 0;

			for (int ii = 0; ii < vertCount; ii++) {

				MyVertex mv = mp.verts[ii];
				mp.verts[ii] = null;
				mp.actualVerts[ii] = null;

				// A vertex already returned through another polygon has bInUse false and is
				// skipped. Example: two polys sharing one vertex return 3 + 2 vertices, not 3 + 3.
				if (mv.bInUse) {
					mv.bInUse = false;
				} else {
					continue;
				}

				if (freeVertsCount == freeVerts.length) {
					// Double the stack when full, for example from 128 to 256 slots.
					MyVertex[] newArray =
						new MyVertex[freeVertsCount +
						freeVertsCount];

					System.arraycopy(freeVerts, 0,
						newArray, 0, freeVertsCount);

					freeVerts = newArray;
				}

				freeVerts[freeVertsCount] = mv;

				freeVertsCount++;
				myCount++;
			}

			vertRecycleCount += myCount;
		}
	}

	//*******************
	//  recyclePolys()
	//*******************

	private int recyclePolys(MyPolygon mp) {

		// recycle the verts of each poly in the list, then
		// prepend the whole list to polyRecycleList.

		int myCount = 0;
		MyPolygon mp1 = null;

		// mp1 ends on the last node, so the whole list can be spliced in front of polyRecycleList.
		for (MyPolygon mp2 = mp; mp2 != null; mp2 = mp2.next) {

			myCount++;
			recycleVerts(mp2);
			mp1 = mp2;
		}

		if (polyRecycleList == null) {
			polyRecycleList = mp;
		} else {
			mp1.next = polyRecycleList;
			polyRecycleList = mp;
		}

		return (myCount);
	}

	//***************(IPolyThread)*************
	//  getVerts()
	//*******************

	public MyVertex[] getVerts(int count) {

		// A count of 0 returns an empty array.
		if (count < 0) {
			throw new IllegalArgumentException("count");
		}

		vertAllocCount += count;

		MyVertex[] mpRet = new MyVertex[count];

		synchronized (gsync3) {
			for (int ii = 0; ii < count; ii++) {

				MyVertex mv;

				if (freeVertsCount > 0) {
					freeVertsCount--;
					mv = freeVerts[freeVertsCount];
					// Clear the popped slot so the stack keeps no second reference to a vertex
					// that is in use.
					freeVerts[freeVertsCount] = null;
				} else {
					mv = new MyVertex();
				}

				// bInUse marks the vertex as handed out, so recycleVerts() frees it only once.
				mv.bInUse = true;
				mpRet[ii] = mv;
			}
		}

		return (mpRet);
	}

	//********(IPolyThread)*****
	//  getPolys()
	//*******************

	public MyPolygon getPolys(int count) {

		if (count == 0) {
			throw new IllegalArgumentException("count");
		}

		synchronized (gsync3) {

			polyAllocCount += count;

			MyPolygon mp, mp2;

			if (polyFreeList == null) {

				// take over everything recycled so far

				synchronized (gsync3) {
					polyFreeList = polyRecycleList;
					polyRecycleList = null;
				}
			}

			mp2 = null;

			for (int ii = 0; ii < count; ii++) {

				if (polyFreeList == null) {
					mp = new MyPolygon();
				} else {
					mp = polyFreeList;
					polyFreeList = mp.next;
				}
				// Nodes are prepended, so the result is a chain of count polys linked by next,
				// ending in null. Any next pointer left over from reuse is overwritten.
				mp.next = mp2;
				mp2 = mp;
			}

			return (mp2);
		}
	}
}
