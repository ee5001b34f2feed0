/*
 * Lets the user choose two directories, an order folder and a tar folder, and stores each one as
 * an absolute path in the database under the public key constants. The constructor builds one row
 * per folder, then loadSettings replaces the placeholder labels with any stored paths. Choosing a
 * folder writes to the database at once, so Close only disposes the dialog; there is no separate
 * save or cancel step.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FolderSettingsDialog extends JDialog {
    /**
     * Each key names the setting that a row's label shows, that its chooser starts in, and that a
     * selection overwrites.
     */
    public static final String KEY_ORDER_FOLDER = "order_folder";
    public static final String KEY_TAR_FOLDER = "tar_folder";

    /**
     * Both labels start with the translated "Not set" text and keep it when the stored value is
     * null or blank.
     */
    private final JLabel lblOrderFolder = new JLabel(Translator.get("Not set"));
    private final JLabel lblTarFolder = new JLabel(Translator.get("Not set"));

    public FolderSettingsDialog(JFrame parent) {
        super(parent, Translator.get("Folder Settings"), true);
        setSize(500, 200);
        setLocationRelativeTo(parent);
        setResizable(false);

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(new Color(0x16213E));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Order Folder Row
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        mainPanel.add(styledLabel(Translator.get("Order Folder:")), gbc);

        gbc.gridx = 1;
        // Only the middle column has weight, so the path label takes any extra width while the
        // caption and button columns stay at their preferred size.
        gbc.weightx = 1.0;
        lblOrderFolder.setForeground(Color.WHITE);
        mainPanel.add(lblOrderFolder, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        JButton btnOrderSelect = new JButton(Translator.get("Select"));
        btnOrderSelect.addActionListener(e -> selectFolder(KEY_ORDER_FOLDER, lblOrderFolder));
        mainPanel.add(btnOrderSelect, gbc);

        // Tar Folder Row
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        mainPanel.add(styledLabel(Translator.get("Tar Folder:")), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        lblTarFolder.setForeground(Color.WHITE);
        mainPanel.add(lblTarFolder, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        JButton btnTarSelect = new JButton(Translator.get("Select"));
        btnTarSelect.addActionListener(e -> selectFolder(KEY_TAR_FOLDER, lblTarFolder));
        mainPanel.add(btnTarSelect, gbc);

        // Close Button
        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        southPanel.setBackground(new Color(0x16213E));
        JButton btnClose = new JButton(Translator.get("Close"));
        btnClose.addActionListener(e -> dispose());
        southPanel.add(btnClose);

        add(mainPanel, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);

        // Runs last, after both labels are in the layout; it changes only their text.
        loadSettings();
    }

    private void loadSettings() {
        // Load order folder
        String orderPath = DatabaseManager.getInstance().getSetting(KEY_ORDER_FOLDER);
        if (orderPath != null && !orderPath.isBlank()) {
            lblOrderFolder.setText(orderPath);
        }

        // Load tar folder
        String tarPath = DatabaseManager.getInstance().getSetting(KEY_TAR_FOLDER);
        if (tarPath != null && !tarPath.isBlank()) {
            lblTarFolder.setText(tarPath);
        }
    }

    private void selectFolder(String key, JLabel resultLabel) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Try to pre-select current folder
        String currentPath = DatabaseManager.getInstance().getSetting(key);
        // Start the chooser in the folder already stored for this key, when there is one.
        if (currentPath != null && !currentPath.isBlank()) {
            fileChooser.setCurrentDirectory(new File(currentPath));
        }

        int result = fileChooser.showOpenDialog(this);
        // Cancelling or closing the chooser leaves both the stored setting and the label
        // unchanged; approving saves the absolute path and shows it at once.
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFolder = fileChooser.getSelectedFile();
            String selectedPath = selectedFolder.getAbsolutePath();

            DatabaseManager.getInstance().setSetting(key, selectedPath);
            resultLabel.setText(selectedPath);
        }
    }

    /**
     * Caption labels use grey bold text, which sets them apart from the white path labels.
     */
    private JLabel styledLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(new Color(0x95A5A6));
        lbl.setFont(new Font("Segoe UI", Font.BOLD, 12));
        return lbl;
    }
}
