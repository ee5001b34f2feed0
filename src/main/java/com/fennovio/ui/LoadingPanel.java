/*
 * Placeholder panel that shows a large glyph above the translated "Fetching orders..." message,
 * centred in the panel. The outer GridBagLayout has one child with default constraints, which
 * keeps the inner box centred both ways. The inner BoxLayout stacks glyph and text vertically, and
 * CENTER_ALIGNMENT lines them up horizontally.
 */
package com.fennovio.ui;

import com.fennovio.util.Translator;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoadingPanel extends JPanel {

    private static final Color BG = new Color(0x12172A);
    private static final Color FG = new Color(0x95A5A6);

    public LoadingPanel() {
        setLayout(new GridBagLayout());
        setBackground(BG);

        JLabel icon = new JLabel("\u23f3");
        icon.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 48));
        icon.setForeground(new Color(0x2980B9));
        icon.setAlignmentX(CENTER_ALIGNMENT);

        JLabel text = new JLabel(Translator.get("Fetching orders..."));
        text.setFont(new Font("Segoe UI", Font.PLAIN, 18));
        text.setForeground(FG);
        text.setAlignmentX(CENTER_ALIGNMENT);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setOpaque(false);
        center.add(icon);
        center.add(Box.createVerticalStrut(12));
        center.add(text);

        add(center);
    }
}
