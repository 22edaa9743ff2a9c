/*
 * Progress bar in fixed dark and orange colours whose label is drawn again, centred, with a
 * one-pixel black outline on top of the normal painting.
 */
package org.valroto;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JProgressBar;

public class OutlinedProgressBar extends JProgressBar {
    public OutlinedProgressBar() {
        super();
        setOpaque(true);
        setFont(new Font("Segoe UI", Font.BOLD, 16));
        setForeground(new Color(250, 152, 44));
        setBackground(new Color(24, 28, 36));
        setBorderPainted(false);
        setStringPainted(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String text = getString();
        if (isStringPainted() && text != null) {
            // Works on a copy of the graphics so colour changes do not leak to other painting; the
            // copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            FontMetrics fm = g2.getFontMetrics();
            int width = getWidth();
            int height = getHeight();

            int strWidth = fm.stringWidth(text);
            int strHeight = fm.getAscent() - fm.getDescent(); // Visually centers the text

            int x = (width - strWidth) / 2;
            // Sets the baseline: with height 30, ascent 16 and descent 4, strHeight is 12 and y is
            // 21, which places the glyph body midway.
            int y = (height + strHeight) / 2;

            // 1px black outline (text drawn at every 1px offset around the position)
            g2.setColor(Color.BLACK);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    g2.drawString(text, x + dx, y + dy);
                }
            }

            g2.setColor(new Color(250, 152, 44)); // Main text color
            g2.drawString(text, x, y);
            g2.dispose();
        }
    }
}
