import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A headless MicroEmulator 2.0.4 phone in the test JVM (what org.microemu.app.Headless does, with handles).
 * The MIDlet comes from MicroEmulator's MIDlet class loader (app classpath; "o".getClass().getResourceAsStream
 * rewritten to serve its root), so game classes are reached by reflection only: never name them in test
 * code (the test class path holds another copy with other statics). MicroEmulator state is static: one
 * Phone at a time, start() stops the previous one. Keys and paints run on MicroEmulator's "event-thread";
 * press/release/screenshot/hide/show wait until it has handled them.
 */
public final class Phone {
    public static final long TIMEOUT_MS = 5000;
    private static final Ctx CTX = new Ctx();   // the device (static in DeviceFactory) keeps its first context
    private static volatile Phone current;
    static { Message.addListener((level, title, text, t) -> { Phone p = current;
        if (p != null && level == Message.ERROR) p.errors.add(title + ": " + text + (t == null ? "" : " " + t)); }); }

    /** URLs the MIDlet passed to platformRequest (answered false, as Headless does). */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /** MicroEmulator error messages (e.g. "Unable to start MIDlet, ...") while this phone ran. */
    public final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final RecordStoreManager rms;
    private String appClasspath;
    private MIDlet midlet;
    private DisplayAccess display;
    private Displayable parked;

    private Phone(RecordStoreManager rms) { this.rms = rms; }
    /** Starts midletClass from target/classes with fresh in-memory record stores. */
    public static Phone start(String midletClass) { return start(midletClass, "target/classes", null); }

    /** Starts midletClass from appClasspath; rms null = fresh in-memory stores, else those (a relaunch). */
    public static synchronized Phone start(String midletClass, String appClasspath, RecordStoreManager rms) {
        if (current != null) current.stop();
        Phone p = new Phone(rms != null ? rms : new MemoryRecordStoreManager());
        current = p;
        CTX.phone = p;
        Common common = new Common(CTX);
        common.setRecordStoreManager(p.rms);
        List<String> args = new ArrayList<>(Arrays.asList("--appclasspath", appClasspath, midletClass));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);                 // constructs the MIDlet, runs startApp() on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) throw new AssertionError("not started: " + p.errors);
        p.midlet = m;
        p.appClasspath = appClasspath;
        p.display = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        if (p.display == null) throw new AssertionError("startApp() did not call Display.getDisplay(midlet)");
        p.sync();                                // setCurrent() is queued: let it happen
        return p;
    }

    /** Stops and starts the same MIDlet again with this phone's record stores. */
    public Phone restart() { return start(midlet.getClass().getName(), appClasspath, rms); }
    public MIDlet midlet() { return midlet; }
    public RecordStoreManager rms() { return rms; }
    /** The Displayable shown now (the game's Canvas once startApp has set it). */
    public Displayable current() { return display.getCurrent(); }
    /** A class of the MIDlet, from the MIDlet class loader (for static fields). */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, false, midlet.getClass().getClassLoader());
    }

    /** Queues keyPressed(code) as the keypad does (DisplayAccess), returns once the game handled it. */
    public void press(int code) { display.keyPressed(code); sync(); }
    public void release(int code) { display.keyReleased(code); sync(); }
    public void tap(int code) { press(code); release(code); }   // press then release
    /** Runs r on the event thread and waits; everything queued before has run by then. Returns without
     *  running r if the MIDlet gets destroyed meanwhile (e.g. a key made the game quit). */
    public void onEventThread(Runnable r) {
        if (isDestroyed()) throw new AssertionError("MIDlet destroyed: its event thread is gone");
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        waitUntil("event thread (did a handler throw? it kills MicroEmulator's event thread)", () -> done.getCount() == 0 || isDestroyed());
    }
    public void sync() { onEventThread(() -> { }); }
    /** Copy (ARGB) of the device screen buffer as last painted by MicroEmulator (NoUiDisplayComponent),
     *  once queued events and repaints are served; null before the first paint. Full screen = the canvas. */
    public BufferedImage screenshot() {
        sync();
        display.serviceRepaints();
        BufferedImage[] out = new BufferedImage[1];
        onEventThread(() -> {
            MutableImage img = screen.getDisplayImage();
            if (img == null) return;
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
            out[0] = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            out[0].getGraphics().drawImage(src, 0, 0, null);
        });
        return out[0];
    }
    public void saveScreenshot(String path) throws IOException { ImageIO.write(screenshot(), "png", new File(path)); }
    /** Another screen becomes current (as for an incoming call): the game's hideNotify() has run on return. */
    public void hide() {
        parked = current();
        Canvas blank = new Canvas() { protected void paint(javax.microedition.lcdui.Graphics g) { } };
        display.setCurrent(blank);
        waitUntil("blank screen shown", () -> current() == blank);
        sync();                                  // the old screen's hideNotify is queued behind the switch
    }
    /** The screen hidden by hide() comes back: its showNotify() has run on return. */
    public void show() {
        Displayable d = parked;
        display.setCurrent(d);
        waitUntil("screen back", () -> current() == d);
        sync();
    }

    /** True once the MIDlet is gone: notifyDestroyed() (the game's quit) or stop(). */
    public boolean isDestroyed() { return midlet == null || MIDletBridge.getMIDletContext(midlet) == null; }
    /** destroyApp(true) and Display cleanup, then every MIDlet thread is interrupted and, if alive after
     *  300 ms, Thread.stop()ped (MicroEmulator itself only interrupts them after 5 s). */
    @SuppressWarnings("deprecation")
    public synchronized void stop() {
        try {
            if (!isDestroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) { errors.add("destroyApp: " + e); }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!(t instanceof MIDletThread)) continue;    // the MIDlet's Threads, rewritten by the loader
            t.interrupt();
            try { t.join(300); } catch (InterruptedException e) { }
            if (t.isAlive()) t.stop();
        }
        if (current == this) current = null;
    }

    /** Polls cond every 10 ms until true; AssertionError naming what after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
    public static void waitUntil(String what, BooleanSupplier cond) { waitUntil(what, TIMEOUT_MS, cond); }
    /** Field of target (a Class for a static field), searched up the superclasses. */
    public static Object get(Object target, String name) {
        try { return field(target, name).get(target instanceof Class ? null : target); }
        catch (IllegalAccessException e) { throw new AssertionError(e); }
    }
    public static void set(Object target, String name, Object value) {
        try { field(target, name).set(target instanceof Class ? null : target, value); }
        catch (IllegalAccessException e) { throw new AssertionError(e); }
    }
    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new AssertionError("no field " + name + " in " + target);
    }
    /** Calls the first method named name taking args.length parameters (static if target is a Class). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
        throw new AssertionError("no method " + name + "/" + args.length + " in " + target);
    }

    /** Headless's EmulatorContext, with the screen and platformRequest routed to the current Phone. */
    private static final class Ctx implements EmulatorContext {
        volatile Phone phone;
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return phone.screen; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { phone.platformRequests.add(url); return false; }
    }
}
