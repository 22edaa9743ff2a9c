/*
 * Exercises the launcher window on the Swing event thread through Ui.onEdt, with a new visible
 * frame for each test that is disposed afterwards. The frame's openUrl is overridden to record
 * addresses rather than run its own code. Tests drive the frame by calling actionPerformed with
 * command strings, by clicking buttons found on the background label by their action command, and
 * by dispatching synthetic mouse events. They read private fields by reflection, and they poll
 * wherever the frame changes on its own schedule.
 */
package org.valroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.valroto.cores.CoresManager;
import org.valroto.utils.TimeManager;

public class FrameTest {
	/**
	 * Addresses passed to openUrl, in call order, compared as a whole list.
	 */
	private final List<String> opened = new ArrayList<>();
	private Frame frame;

	@Before
	public void open() throws Exception {
		// Gives each test a new shared timer before the frame is built.
		CoresManager.init();
		frame = Ui.onEdt(() -> new Frame() {
			@Override
			public void openUrl(String url) {
				opened.add(url);
			}
		});
		Ui.onEdt(() -> { frame.setVisible(true); return null; });
	}

	@After
	public void close() throws Exception {
		Ui.onEdt(() -> { frame.dispose(); return null; });
	}

	/**
	 * Fires the command straight into actionPerformed on the event thread, as a button press
	 * would.
	 */
	private void command(String command) throws Exception {
		Ui.onEdt(() -> { frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)); return null; });
	}

	/**
	 * Searches only the direct children of the background label, which is content pane component
	 * 0. It throws instead of returning null, so a missing button fails with its command in the
	 * message.
	 */
	private JButton button(String command) {
		JLabel bg = (JLabel) frame.getContentPane().getComponent(0);
		for (Component c : bg.getComponents()) {
			if (c instanceof JButton && command.equals(((JButton) c).getActionCommand())) return (JButton) c;
		}
		throw new AssertionError("no button " + command);
	}

	@Test
	public void opensBorderlessWithItsControls() throws Exception {
		assertTrue(frame.isShowing());
		assertTrue(frame.isUndecorated());
		assertEquals(1026, frame.getWidth());
		assertEquals(577, frame.getHeight());
		for (String command : Arrays.asList("play", "minimize", "close", "NAV_0", "NAV_1", "NAV_2", "NAV_3")) {
			assertTrue(command, button(command).isShowing());
		}
		// Both the status and clock labels must lie wholly inside the 1026x577 window, so neither
		// is clipped.
		for (JLabel label : Arrays.asList(frame.status, Ui.<JLabel>field(frame, "time"))) {
			assertTrue(label.getText(), new Rectangle(frame.getSize()).contains(label.getBounds()));
		}
	}

	@Test
	public void navigationButtonsAndNewsLinksOpenTheirAddresses() throws Exception {
		Ui.onEdt(() -> {
			for (int i = 0; i < 4; i++) button("NAV_" + i).doClick();
			URL link = new URL("https://launcher.example/rsps");
			// ENTERED must open nothing; only ACTIVATED adds the link, which is why it appears
			// once, after the four navigation addresses.
			frame.hyperlinkUpdate(new HyperlinkEvent(frame, HyperlinkEvent.EventType.ENTERED, link));
			frame.hyperlinkUpdate(new HyperlinkEvent(frame, HyperlinkEvent.EventType.ACTIVATED, link));
			return null;
		});
		assertEquals(Arrays.asList("https://discord.gg/examplecode",
				"https://www.rulocus.com/top-rsps-list/example-server/vote",
				"https://site.example/rsps/highscores.php", "https://site.example/rsps",
				"https://launcher.example/rsps"), opened);
	}

	@Test
	public void closeExitsWithStatusOneAndMinimizeIconifies() throws Exception {
		// Turns System.exit into a SecurityException that carries the status, so the test JVM
		// keeps running. The empty checkPermission lets every other action through.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			command("close");
			fail("close did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Removed in finally so that later tests run without the exit hook.
			System.setSecurityManager(null);
		}
		command("minimize");
		assertEquals(JFrame.ICONIFIED, (int) Ui.onEdt(frame::getState));
	}

	/**
	 * Returns how far the frame moved after one press and one drag, given in background-label
	 * coordinates, by reading the location before and after.
	 */
	private Point drag(int fromX, int fromY, int toX, int toY) throws Exception {
		return Ui.onEdt(() -> {
			Component bg = frame.getContentPane().getComponent(0);
			Point start = frame.getLocation();
			long now = System.currentTimeMillis();
			bg.dispatchEvent(new MouseEvent(bg, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, fromX, fromY, 1, false, MouseEvent.BUTTON1));
			bg.dispatchEvent(new MouseEvent(bg, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, toX, toY, 0, false, MouseEvent.BUTTON1));
			Point end = frame.getLocation();
			return new Point(end.x - start.x, end.y - start.y);
		});
	}

	@Test
	public void dragMovesTheWindowOnlyFromTheTopStrip() throws Exception {
		// A press at (200,10) dragged to (250,15) moves the window by (50,5). A press lower down
		// (y=100) or further left (x=100) moves nothing.
		assertEquals(new Point(50, 5), drag(200, 10, 250, 15));
		assertEquals(new Point(0, 0), drag(200, 100, 250, 115));
		assertEquals(new Point(0, 0), drag(100, 10, 150, 15));
	}

	@Test
	public void clockAndBannerFollowTimeManager() throws Exception {
		JLabel time = Ui.field(frame, "time");
		// Polls for up to 3 seconds because the label and banner are updated by scheduled tasks,
		// not by this thread.
		Ui.waitFor("the clock", 3000, () -> time.getText().equals(TimeManager.getTime()));
		Ui.waitFor("the banner", 3000, () -> frame.xpNotice.isVisible() == TimeManager.isWeekend());
	}

	@Test
	public void unmatchedCommandIsEchoedIntoTheNews() throws Exception {
		command("unknown");
		assertTrue(frame.doc.getText(0, frame.doc.getLength()).contains("Action: unknown"));
	}
}
