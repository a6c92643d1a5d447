/*
 * Runs animator advances on a separate thread, one per request, all coordinated through one shared
 * monitor. requestAdvance posts work and clears available. The run loop then calls
 * Animator.advance through handleRequest while still holding the monitor, and sets available again
 * afterwards. waitForAdvance blocks until that happens, or until the thread is paused or finished.
 * start must be called before any request is served.
 */
package uk.co.telvovik.SourcesPlayer;

class Advancer extends Thread {
    public static final String TAG = "Advancer";
    

    Object lock = new int[0];
    
    private Animator animator;

    private boolean available = true;
    private boolean requested;
    
    Advancer(Animator animator_in) {
        animator = animator_in;
    }
    
    public void requestAdvance() {
        synchronized(lock) {
            requested = true;
            available = false;
            lock.notifyAll();            
        }
    }

    /**
     * Waits in 50 ms slices, each of which releases the monitor so run can serve the request;
     * returns true only if the advance completed and the thread is neither paused nor finished.
     */
    public boolean waitForAdvance() {
        synchronized(lock) {
            while (! (available || paused || finished)) { 
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return available && ! (paused || finished);
        }
    }

    private boolean handleRequest() {
        doTask();
        synchronized(lock) {
            available = true;
            requested = false;
            lock.notifyAll();            
        }
        return true;
    }

    private volatile boolean paused;
    public void doPause() {
        synchronized(lock) {
            paused = true;
            lock.notifyAll();            
        }
    }

    public void doResume() {
        synchronized(lock) {
            paused = false;
            // Marking available here releases any waitForAdvance caller at once after a resume,
            // without waiting for a pending request to be served.
            available = true;
            lock.notifyAll();            
        }
    }
    
    private void doTask() {
        animator.advance();
    }
    
    private volatile boolean finished;
    
    public void run() {
        synchronized(lock) {
            while (! finished) {
                while (! finished && paused) {
                    // wait to be notified
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                
                while ( ! (requested || finished || paused)) {
                    // wait to be notified
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                
                // A request posted while paused stays set and is served after doResume; finish
                // ends the loop without serving it.
                if (requested && ! (paused || finished)) {
                    handleRequest();
                }
            }
        }
    }

    public void finish() {
        synchronized(lock) {
            finished = true;
            lock.notifyAll();            
        }
    }
}
