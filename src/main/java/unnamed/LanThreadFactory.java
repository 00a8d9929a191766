/*
 * Creates daemon threads named "KingPong LAN", so these threads do not keep the process alive.
 */
package unnamed;

public final class LanThreadFactory implements java.util.concurrent.ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "KingPong LAN");
        t.setDaemon(true);
        return t;
    }
}
