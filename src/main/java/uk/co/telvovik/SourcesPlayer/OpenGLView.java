package uk.co.telvovik.SourcesPlayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Work sent to the GL thread goes through a queue, and the calling thread blocks until the
 * renderer calls jobDone.
 */
public class OpenGLView extends GLSurfaceView {

	private static final String TAG = "OpenGLView";
	protected OpenGLRenderer renderer;
	protected SourcesFunc sources_func;
	protected GLQueue queue = new GLQueue();
	protected volatile boolean got_surface, is_paused;
	protected OpenGLView.DefaultWindowSurfaceFactory factory;
	protected int screen_width, screen_height;
	protected boolean ok, is_landscape;

	// called from regular app code

	public OpenGLView(Context context) {
		super(context);
		l_init();
	}


	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		l_init();
	}


	public void sourcesAdded(List<DraggableSource> srcs) {
		renderer.addSources(srcs);
	}


	public void clearContents() {
		renderer.clear();
	}


	public void setScale(ScreenMultiplier sz) {
		float mult = calcDrawSizeMultiplier(sz);
		setScreenMultiplier(mult);
	}

	/**
	 * Goes through reflection, so on platforms lacking the method this does nothing.
	 */
	public void setPreserveContextOnPause(boolean save) { 
		tryBooleanFunc(this, getClass(), "setPreserveEGLContextOnPause", save);
	}


	// calls a boolean method by reflection, as it may not exist on every Android version
	protected static boolean tryBooleanFunc(Object target, Class<?> the_class, String name, Object arg) {
		boolean ret = false;
		Method m;
		try {
			m = the_class.getMethod(name, new Class[] {Boolean.TYPE});
			try {
				m.invoke(target, arg);
				ret = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return ret;
	}
	

	private float calcDrawSizeMultiplier(ScreenMultiplier sz) {
		float mult;
		if (sz == ScreenMultiplier.Normal) 
			mult = 1F;
		else
			mult = sz.getFactor();
		return mult;
	}


	public void setOptimizations(Optimizations opts, Smoothing sm) {
		renderer.setOptimizations(opts, sm);
	}


	/**
	 * Changes that arrive while there is no surface are dropped.
	 */
	public void sourceChanged(DraggableSource src, PropertyDefinition details) {
		if(got_surface)
			renderer.changeSource(src, details);
	}


	// called by Android via GLSurfaceView callbacks

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		screen_width = w;
		screen_height = h;
		is_landscape = screen_width > screen_height; // TODO  should be user-settable?
		super.surfaceChanged(holder, format, w, h);
		// Set only after super.surfaceChanged returns, so queued jobs are not attempted until the
		// GL side has the new size.
		got_surface = true;
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		screen_height = screen_width = 0;
		super.surfaceCreated(holder);
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		screen_height = screen_width = 0;
		got_surface = false;
		// Tells the renderer its GL resources are gone, since the context may not survive.
		renderer.onSurfaceLost();
	}


	// subclass
	protected void l_init() {
		if (detectOpenGLES20()) {
			// Tell the surface view we want to create an OpenGL ES 2.0-compatible
			// context, and set an OpenGL ES 2.0-compatible renderer.
			factory = new DefaultWindowSurfaceFactory();
			setEGLWindowSurfaceFactory(factory);
			setEGLContextClientVersion(2);
			ok = true;
		} else {
			Log.e(TAG, "OpenGL ES 2.0 not supported on device.  Exiting...");
			ok = false;
		}	
	}


	private class DefaultWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory { 
		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
				EGLConfig config, Object nativeWindow) {
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}


		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display,
				EGLSurface surface) {
			// Destroying the surface also means losing GL state, so the renderer is told here as
			// well.
			egl.eglDestroySurface(display, surface);			
			OpenGLView.this.renderer.onSurfaceLost();
		}
	}


	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		this.renderer = (OpenGLRenderer)renderer;  
	}


	public boolean isOK() {
		return ok;
	}


	/**
	 * With a surface, the job runs on the GL thread and this waits until jobDone reports an id at
	 * least as high as this job's; without one it is applied directly.
	 */
	public boolean setScreenMultiplier(float multiplier) {
		int i = 0;
		if ((queue != null) && got_surface) {
			synchronized (queue) { // jobDone synchronises on the queue so make sure we lock it to avoid confusion!
				GLQueueElement el = queue.addToQueue(GLQueueOperation.Multiplier, multiplier, multiplier);
				if (el != null) {
					i = el.id;
					// The wait ends once last_id reaches this job's id; an interrupt marks the job
					// done.
					while (queue.getLastID() < i) { // only block if we can be sure that something else will be running (eventually) to call back on
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							jobDone(); // fake it 
							break;
						}
					}
					
					return true;
				}
			}
		} else {
			renderer.setScreenMultiplier(multiplier);
			i = 1; // TODO return this instead?
		}
		return i != 0;
	}


	/**
	 * Same blocking hand-off as setScreenMultiplier, except that it returns nothing.
	 */
	public void zoomTo(int top, int left, int bottom, int right) {
		if ((queue != null) && got_surface) {
			synchronized (queue) {
				GLQueueElement el = queue.addToQueue(GLQueueOperation.Zoom, left, top, right, bottom);
				if (el != null) {
					int i = el.id;
					while (queue.getLastID() < i) { // only block if we can be sure that something else will be running (eventually) to call back on
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							jobDone(); // fake it TODO
							break;
						}
					}
				}
			}
		} else
			renderer.zoomTo(top, left, bottom, right);
	}


	// called from GL thread

	public final void jobDone() {
		queue.jobDone();
	}


	private boolean detectOpenGLES20() {
		ActivityManager am =
				(ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// 0x20000 is the packed form of version 2.0.
		boolean es2_supported = info.reqGlEsVersion >= 0x20000;
		// emulator builds are treated as supporting ES 2.0
		boolean emulator = Build.FINGERPRINT.startsWith("generic");

		return es2_supported || emulator;
	}


	// called from this and from GL thread

	class GLQueue {
		static final int n_elements = 9; // TODO
		private boolean in_use;

		private int next_id = 1;
		private int last_id = 0;
		private List<GLQueueElement> l_queue = new ArrayList<GLQueueElement>();  
		GLQueueElement[] elements;
		int which = 0;

		
		public GLQueue() {
			// Ten elements are made, but getNextElement only cycles through the first nine.
			elements = new GLQueueElement[n_elements + 1];
			for (int i = 0; i <= n_elements; i++) {
				elements[i] = new GLQueueElement(i);
			}
		}
		

		public final synchronized int getLastID() {
			return last_id;
		}

		
		public synchronized GLQueueElement addToQueue(GLQueueOperation op, int x, int y, int w, int h) {
			int id = next_id++;
			GLQueueElement el = getQE(id, op);
			el.x = x;
			el.y = y;
			el.w = w;
			el.h = h;

			// A zero id means the job was not queued, either because of an interrupt or because
			// the view is paused.
			if (add(el) <= 0)
				el = null;
			return el;
		}


		public synchronized GLQueueElement addToQueue(GLQueueOperation op, float x, float y) {
			int id = next_id++;
			GLQueueElement el =  getQE(id, op);
			el.xf = x;
			el.yf = y;
			if (add(el) <= 0)
				el = null; // TODO - hmmm
			return el;
		}
		

		/**
		 * Returns the queued id, or 0 if nothing was added. in_use lets only one caller at a time
		 * wait for the slot.
		 */
		private synchronized int add(GLQueueElement el) {
			// only add if nothing is in the queue
			while (in_use) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return 0;
				}
			}

			in_use = true;
			int i = 0;
			// While paused it stops waiting and leaves without adding anything.
			while ((l_queue.size() > 0) && !OpenGLView.this.is_paused) { 
				try {
					wait(); // wait for it be ready
				} catch (InterruptedException e) {
					e.printStackTrace();
					in_use = false;
					return 0;
				}
			}
			if ((l_queue.size() <= 0) && !OpenGLView.this.is_paused) { // technically if paused should not happen...(?)
				l_queue.add(el);
				i = el.id;
				OpenGLView.this.renderer.doAJob(el); // need to make a copy of the args, except temporary?
			}
			in_use = false;
			notifyAll();

			return i;
		}


		/**
		 * Records the finished id and wakes both the waiting adders and the threads blocked in
		 * OpenGLView.
		 */
		public final synchronized void jobDone() { // deletes the last queued job
			int sz = l_queue.size();
			// could do remove() instead...
			if (sz > 0) { // maybe not necessary?
				GLQueueElement qe = l_queue.remove(sz - 1); 
				last_id = qe.id;
				notifyAll();
			}
		}


		public GLQueueElement getQE(int id, GLQueueOperation operation) {
			GLQueueElement el = getNextElement();
			el.id = id;
			el.operation = operation;
			return el;
		}


		/**
		 * Elements are reused in a ring, so one can be overwritten nine additions later.
		 */
		private GLQueueElement getNextElement() {
			GLQueueElement ret = elements[which++];
			if (which >= n_elements)
				which = 0;
			ret.clear();
			return ret;
		}
	}
	

}
