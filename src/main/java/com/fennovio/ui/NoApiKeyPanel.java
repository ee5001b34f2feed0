/*
 * Shows a centered warning card telling the user to set the API URL through the Options menu. It
 * holds no state and reacts to no input. MainFrame shows it when the stored URL or key is blank.
 */
package com.fennovio.ui;

import com.fennovio.util.Translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class NoApiKeyPanel extends JPanel {

    private static final Color BG = new Color(0x12172A);
    private static final Color FG_WARN = new Color(0xE74C3C);
    private static final Color FG_SUB = new Color(0x636E72);

    public NoApiKeyPanel() {
        // A GridBagLayout with a single child and default constraints keeps the inner box centered
        // at its preferred size as the window resizes.
        setLayout(new GridBagLayout());
        setBackground(BG);

        JPanel center = new JPanel();
        // Stacks the icon, title and hint vertically; each label's CENTER_ALIGNMENT centers it
        // within the column.
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBackground(new Color(0x1E2230));
        center.setBorder(new EmptyBorder(40, 60, 40, 60));

        JLabel iconLbl = new JLabel("⚠");
        iconLbl.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 64));
        iconLbl.setForeground(FG_WARN);
        iconLbl.setAlignmentX(Component.CENTER_ALIGNMENT);
        center.add(iconLbl);

        center.add(Box.createVerticalStrut(16));

        JLabel title = new JLabel(Translator.get("API Key Missing"));
        title.setFont(new Font("Segoe UI", Font.BOLD, 26));
        title.setForeground(FG_WARN);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        center.add(title);

        center.add(Box.createVerticalStrut(12));

        // The fixed width in the HTML makes the hint wrap within that width instead of growing to
        // one long line.
        JLabel sub = new JLabel(Translator.get("<html><div style='text-align:center; width:360px;'>Please configure your API URL via<br>"
                + "<b>Options → API Setting</b></div></html>"));
        sub.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        sub.setForeground(FG_SUB);
        sub.setAlignmentX(Component.CENTER_ALIGNMENT);
        center.add(sub);

        add(center);
    }
}
