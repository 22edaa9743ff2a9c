package org.valroto;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers: waiting on the launcher's threads, its private fields and its dialogs. */
class Ui {
	static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = call.call(); } catch (Exception e) { error[0] = e; }
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Frame frame, String name) throws Exception {
		Field f = Frame.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(frame);
	}

	/** The option pane of a showing dialog whose message holds text, or null. */
	static JOptionPane dialog(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				if (String.valueOf(pane.getMessage()).contains(text)) return pane;
			}
		}
		return null;
	}

	/** Waits for the dialog whose message holds text and answers it with value. */
	static void answer(String text, Object value) throws Exception {
		waitFor("a dialog saying " + text, 10000, () -> dialog(text) != null);
		onEdt(() -> { dialog(text).setValue(value); return null; });
	}
}
