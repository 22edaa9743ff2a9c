/*
 * Builds the launcher's borderless, fixed-size window, in which a background label holds every
 * other control at absolute positions: the play button, news pane, navigation buttons, progress
 * bar and status labels. The constructor creates the background first and then adds the rest onto
 * it, so bg must exist before any other add method runs. Button clicks and news-pane links both
 * arrive at this class's listener methods, which dispatch on action command strings to start the
 * application, open web pages, minimize or exit. Three repeating tasks on a shared executor
 * refresh the clock, the weekend XP banner and the server status label.
 */
package org.valroto;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.valroto.cores.CoresManager;
import org.valroto.utils.TimeManager;

public class Frame extends JFrame implements ActionListener, HyperlinkListener {
    /**
     * Press point inside the background label, recorded on mouse press and read by the drag
     * handler; it is null until the first press.
     */
    private Point initialClick;

    private JLabel bg;
    public JLabel xpNotice;
    public JLabel status;
    private JButton play;
    private JButton minimize;
    private JButton close;
    private OutlinedProgressBar pbar;
    private JButton[] links;
    private TransparentTextArea newsPane;
    private JLabel time;
    private JLabel  serverStatus;

    public StyledDocument styleDoc;
    public HTMLDocument doc;
    public HTMLEditorKit editorKit;
    
	/**
	 * lastPlayPressed and playLocked together gate the play button: a press is ignored while
	 * locked or within PLAY_RATE_LIMIT_MS of the previous accepted press.
	 */
	private long lastPlayPressed = 0;
	private boolean playLocked = false;
	/**
	 * 10 * 1000 = 10000 ms, used both as the minimum gap between accepted presses and as the Swing
	 * timer delay that unlocks the button.
	 */
	private static final int PLAY_RATE_LIMIT_MS = 10 * 1000; 
    public static Frame instance;

    /**
     * Lazily creates the shared frame on the first call and returns that same object afterward;
     * instance is only assigned here, so a frame built with the public constructor is not returned
     * by this method.
     */
    public static Frame getInstance() {
        if (instance == null) {
            instance = new Frame();
        }
        return instance;
    }

    public Frame() {
        setTitle("Nexus Launcher");
        setPreferredSize(new Dimension(1026, 577));
        setUndecorated(true);
        // With a null layout every child needs explicit setBounds, and pack takes the frame size
        // from the preferred size set above.
        setLayout(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // The background label comes first because all later add methods attach their components
        // to bg.
        addBackground();
        addFrameControls();
        addUpdateNotice();
        addProgressBar();
        addXpNotice();
        addNavigation();
        addNewsPane();
        addServerStatus();
        addTime();
        pack();
        setLocationRelativeTo(null);
    }

    private void addTime() {
        time = new JLabel();
        time.setHorizontalAlignment(SwingConstants.CENTER);
        time.setForeground(new Color(255, 255, 255));
        time.setText("Loading Time");
        time.setBounds(3, 535, 110, 20);
        bg.add(time);
        scheduleTimeUpdate();
    }

    private void addServerStatus() {
        serverStatus = new JLabel();
        serverStatus.setHorizontalAlignment(SwingConstants.RIGHT);
        serverStatus.setBounds(680, 4, 250, 30);
        serverStatus.setFont(new Font("SansSerif", Font.PLAIN, 19));
        serverStatus.setForeground(new Color(255, 255, 255));
        bg.add(serverStatus);
        scheduleStatusCheck();
    }

    private void addNewsPane() {
        newsPane = new TransparentTextArea();
        newsPane.setContentType("text/html");
        styleDoc = newsPane.getStyledDocument();
        // The casts hold because the content type was set to text/html just before, which gives
        // the pane an HTML editor kit and an HTML document.
        doc = (HTMLDocument) styleDoc;
        editorKit = (HTMLEditorKit) newsPane.getEditorKit();
        newsPane.addHyperlinkListener(this);

        // Both scrollbars are disabled and the viewport and pane are non-opaque, so the news text
        // appears drawn straight onto the background image.
        JScrollPane pane = new JScrollPane(newsPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBounds(700, 53, 295, 300);
        pane.getViewport().setOpaque(false);
        pane.setBorder(new EmptyBorder(0, 0, 0, 0));
        pane.setOpaque(false);
        newsPane.setPreferredSize(new Dimension(295, 300));
        newsPane.setMinimumSize(new Dimension(295, 300));
        newsPane.setMaximumSize(new Dimension(295, 300));
        bg.add(pane);
    }

    /**
     * Appends text to the end of the news pane as HTML, preceded by a non-breaking space, then
     * moves the caret to the new end; insertion errors are swallowed without any feedback.
     */
    public void append(String text) {
        try {
            editorKit.insertHTML(doc, doc.getLength(), "&nbsp;" + text, 0, 0, null);
            newsPane.setCaretPosition(newsPane.getDocument().getLength());
        } catch (BadLocationException | IOException e) {
            // Ignore
        }
    }

    private void addNavigation() {
        links = new JButton[Settings.NAV_LINK_COUNT];
        int x = 59;
        int index = 0;
        // Lays out four icon buttons in a row at y 465: x starts at 59 and grows by 166 per
        // button, giving 59, 225, 391 and 557, each 150 wide. The action commands NAV_0 to NAV_3
        // select the page that actionPerformed opens.
        for (int i = 0; i < links.length; i++) {
            try {
                links[i] = new JButton(getImage("icons/" + index + ".png"));
                links[i].setFont(new Font("SansSerif", Font.PLAIN, 13));
                links[i].setBorderPainted(false);
                links[i].setBackground(new Color(0, 0, 0, 0f));
                links[i].setContentAreaFilled(false);
                links[i].setRolloverIcon(getImage("icons/" + index + "_h.png"));
                links[i].setDisabledIcon(getImage("icons/" + index + ".png"));
                links[i].setActionCommand("NAV_" + index);
                links[i].addActionListener(this);
                links[i].setBounds(x, 465, 150, 70);
                links[i].setVisible(true);
                bg.add(links[i]);
                x += 166;
                index += 1;
            } catch(Exception e) {
                System.err.println("Error adding image: " + index);
            }
        }
    }

    private void addXpNotice() {
        xpNotice = new JLabel(getImage("dxp.png"));
        xpNotice.setHorizontalAlignment(SwingConstants.CENTER);
        xpNotice.setForeground(new Color(0, 255, 0));
        xpNotice.setBounds(43, 410, 676, 61);
        bg.add(xpNotice);
        // The banner starts visible, and the scheduled task then hides or shows it according to
        // the weekend check.
        scheduleXpNotice();
    }

    private void addProgressBar() {
        pbar = new OutlinedProgressBar();
        pbar.setBorderPainted(false);
        pbar.setBounds(0, 555, 1026, 22);
        pbar.setBackground(new Color(24, 28, 36));
        pbar.setForeground(new Color(250, 152, 44));
        bg.add(getPbar());
        // The bar stays hidden until the play handler shows it in indeterminate mode.
        pbar.setVisible(false);
        pbar.setStringPainted(true);
        pbar.setIndeterminate(false);
    }

    private void addUpdateNotice() {
        status = new JLabel("Client is currently up to date.");
        status.setBackground(new Color(0, 0, 0, 0f));
        status.setBounds(450, 380, 500, 25);
        status.setForeground(new Color(175, 175, 175));
        status.setFont(new Font("SansSerif", Font.PLAIN, 13));
        bg.add(status);
    }

    private void addFrameControls() {
        play = new JButton();
        play.setIcon(getImage("play.png"));
        play.setRolloverIcon(getImage("playh.png"));
        play.setBorderPainted(false);
        play.setContentAreaFilled(false);
        play.setBounds(733, 465, 230, 77);
        play.addActionListener(this);
        play.setActionCommand("play");
        minimize = new JButton();
        minimize.setIcon(getImage("minimize.png"));
        minimize.setRolloverIcon(getImage("minimizeh.png"));
        minimize.setBorderPainted(false);
        minimize.setContentAreaFilled(false);
        minimize.setBounds(985, 7, 10, 10);
        minimize.addActionListener(this);
        minimize.setActionCommand("minimize");
        close = new JButton(getImage("close.png"));
        close.setIcon(getImage("close.png"));
        close.setRolloverIcon(getImage("closeh.png"));
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setBounds(1003, 7, 10, 10);
        close.addActionListener(this);
        close.setActionCommand("close");
        bg.add(getPlay());
        bg.add(minimize);
        bg.add(close);
    }

    private void addBackground() {
        bg = new JLabel(getImage("framebg.png"));
        bg.setBounds(0, 0, 1026, 577);
        add(bg);
        addMouseListeners();
    }

    private void addMouseListeners() {
        bg.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
                getComponentAt(initialClick);
            }
        });

        bg.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Moves the window by the pointer's offset from the press point, but only when the
                // press landed in the allowed top strip: pressing at (200,10) and dragging to
                // (250,15) shifts the frame 50 right and 5 down.
                int x = initialClick.x;
                int y = initialClick.y;
                // The window can only be dragged by its top strip
                if (x >= 130 && x <= 1110 && y <= 20) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;
                    int xMoved = e.getX() - x;
                    int yMoved = e.getY() - y;
                    setLocation(thisX + xMoved, thisY + yMoved);
                }
            }
        });
    }

    /**
     * Loads an image from the classpath under /misc/images/, so every name passed in must exist in
     * that resource folder.
     */
    public ImageIcon getImage(String name) {
        return new ImageIcon(getClass().getResource("/misc/images/" + name));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Close ends the whole JVM with status 1 rather than only disposing the window.
        if (command.equals("close")) {
            System.exit(1);
            return;
        }
        if (command.equals("minimize")) {
            setState(JFrame.ICONIFIED);
            return;
        }
        if (command.equals("play")) {
            long now = System.currentTimeMillis();
            // The first press passes because lastPlayPressed starts at 0; a second press 4000 ms
            // after an accepted one is dropped since 4000 < 10000.
            if (playLocked || now - lastPlayPressed < PLAY_RATE_LIMIT_MS) {
                return;
            }
            lastPlayPressed = now;
            playLocked = true;
            play.setEnabled(false);
            pbar.setVisible(true);
            pbar.setIndeterminate(true);
            pbar.setString("Preparing...");
            Launcher.startApplication();
            // A one-shot Swing timer re-enables the button after the same 10000 ms; Swing timers
            // fire on the event dispatch thread, so it can touch the button directly.
            Timer timer = new Timer(PLAY_RATE_LIMIT_MS, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    play.setEnabled(true);
                    playLocked = false;
                }
            });
            timer.setRepeats(false);
            timer.start();
            return;
        }
        // Each navigation command opens a fixed web page in the default browser.
        if (command.equals("NAV_0")) {
            openUrl("https://discord.gg/examplecode");
            return;
        }
        if (command.equals("NAV_1")) {
            openUrl("https://www.rulocus.com/top-rsps-list/example-server/vote");
            return;
        }
				if (command.equals("NAV_2")) {
            openUrl("https://site.example/rsps/highscores.php");
            return;
        }
				if (command.equals("NAV_3")) {
            openUrl("https://site.example/rsps");
            return;
        }
      
        		
        // Commands for tool downloads open fixed file addresses in the browser.
        if (command.equals("viewer")) {
            openUrl("http://files.example/files/ItemViewer.jar");
            return;
        }
        if (command.equals("calc")) {
            openUrl("http://files.example/files/ExampleCalc.jar");
            return;
        }
        if (command.equals("music")) {
            openUrl("http://files.example/files/MusicPlayer.zip");
            return;
        }
        if (command.equals("issue")) {
            openUrl("http://files.example/files/ExampleClient.jar");
            return;
        }
        // Any command not matched above is echoed into the news pane, prefixed with Action:.
        append("Action: " + command);
    }

    public JButton getPlay() {
        return play;
    }

    public void setPlay(JButton play) {
        this.play = play;
    }

    public OutlinedProgressBar getPbar() {
        return pbar;
    }

    public void setPbar(OutlinedProgressBar pbar) {
        this.pbar = pbar;
    }

    /**
     * Opens the address in the system's default browser; an IOException from browse is ignored, so
     * a failed launch shows nothing to the user.
     */
    public void openUrl(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Read-only, non-opaque HTML pane with grey 13 point SansSerif text, used for the news feed.
     */
    public class TransparentTextArea extends JTextPane {

        public TransparentTextArea() {
            setOpaque(false);
            setForeground(new Color(175, 175, 175));
            setEditable(false);
            setFont(new Font("SansSerif", Font.PLAIN, 13));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The fill uses alpha 0, so it draws nothing visible and the background image shows
            // through behind the text painted by super.
            g.setColor(new Color(0, 0, 0, 0));
            Insets insets = getInsets();
            g.fillRect(insets.left, insets.top, getWidth() - (insets.left + insets.right), getHeight() - (insets.top + insets.bottom));
            super.paintComponent(g);
        }
    }

    public void scheduleTimeUpdate() {
        // Refreshes the clock label from TimeManager.getTime, scheduled on
        // CoresManager.fastExecutor with the arguments 0 and 400.
        CoresManager.fastExecutor.schedule(new TimerTask() {
            @Override
            public void run() {
                time.setText(TimeManager.getTime());
            }
        }, 0, 400);
    }

    public void scheduleXpNotice() {
        CoresManager.fastExecutor.schedule(new TimerTask() {
            @Override
            public void run() {
                // Visibility changes only when it disagrees with the weekend check, so repeated
                // runs on the same day make no setVisible calls.
                if (!xpNotice.isVisible() && TimeManager.isWeekend()) {
                    xpNotice.setVisible(true);
                } else if (xpNotice.isVisible() && !TimeManager.isWeekend()) {
                    xpNotice.setVisible(false);
                }
            }
        }, 0, 5000);
    }

    public void scheduleStatusCheck() {
        // Scheduled with the arguments 1000 and 30000, this task probes the server and sets the
        // label text and colour from the result.
        CoresManager.fastExecutor.schedule(new TimerTask() {
            @Override
            public void run() {
                // A successful Socket constructor means the TCP connection was made, and
                // try-with-resources closes it right away; any IOException, such as a refused
                // connection or unknown host, falls through to OFFLINE.
                try (Socket socket = new Socket("status.example", Settings.SERVER_PORT)) {
                  if (socket.isConnected()) {
												serverStatus.setText("ONLINE");
												serverStatus.setForeground(new Color(0, 255, 0));
									} else {
									  serverStatus.setText("OFFLINE");
									  serverStatus.setForeground(new Color(255, 0, 0));
									}
                } catch (IOException ex) {
                        serverStatus.setText("OFFLINE");
                        serverStatus.setForeground(new Color(255, 0, 0));
                }
            }
        }, 1000, 30000);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are handled; entering or leaving a link does nothing.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            openUrl(e.getURL().toString());
        }
    }
}
