package com.fennovio;

import com.fennovio.api.ApiClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.ApiStub;

/**
 * What the tests share: running on the event thread, finding components as a user sees them,
 * waiting, closing message boxes, and the shop stand-in.
 */
public final class TestSupport {

    public static final String KEY = "test-key";

    private TestSupport() {
    }

    /** Starts the shop stand-in on a free port and points ApiClient at it. */
    public static ApiStub startShop() throws Exception {
        ApiStub shop = new ApiStub(0, KEY, new File("../stubs/data"));
        ApiClient.API_URL = shop.apiUrl();
        ApiClient.API_KEY = KEY;
        return shop;
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The Callable's exception is kept and rethrown as it is, rather than wrapped by
        // invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    public static void onEdt(Runnable task) throws Exception {
        // An exception from this task reaches the caller wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(task);
    }

    /** Waits up to the given time for the condition, checked on the event thread. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even with 0 ms, and then every 50 ms.
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** All components of that type under root, in layout order. */
    public static <T> List<T> all(Component root, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        // root itself counts when it matches.
        if (type.isInstance(root) && filter.test(type.cast(root))) found.add(type.cast(root));
        // A menu's items hang under its popup menu, not among its children.
        if (root instanceof JMenu) {
            found.addAll(all(((JMenu) root).getPopupMenu(), type, filter));
        } else if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(all(child, type, filter));
        }
        return found;
    }

    public static <T> T find(Component root, Class<T> type, Predicate<T> filter) {
        List<T> found = all(root, type, filter);
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " found");
        // The first match in layout order.
        return found.get(0);
    }

    /** Waits for a message box, closes it and returns its message. */
    public static String closeMessageBox() throws Exception {
        AtomicReference<String> message = new AtomicReference<>();
        waitFor("a message box", 10_000, () -> {
            for (Window w : Window.getWindows()) {
                // Only a showing JDialog that holds a JOptionPane counts as a message box.
                if (w instanceof JDialog && w.isShowing() && !all(w, JOptionPane.class, p -> true).isEmpty()) {
                    message.set(String.valueOf(find(w, JOptionPane.class, p -> true).getMessage()));
                    // dispose closes the box without choosing any option.
                    w.dispose();
                    return true;
                }
            }
            return false;
        });
        return message.get();
    }
}
