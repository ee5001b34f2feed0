/*
 * Builds a modal dialog that checks two folder settings and then shows one of three layouts: a
 * Close button alone when either folder is unusable, a warning when the project ID or username is
 * missing, or the full download interface. In the full layout a background worker fetches the
 * download link by project ID. When it succeeds, the URL field and status label are filled and the
 * hidden Download and Create PDF buttons appear. Download runs a second worker that saves the tar
 * into the tar folder and unpacks it under the order folder. Create PDF hands the link, filename
 * and both folders to PDFPreparationDialog instead. The downloadUrl field is the state shared
 * between the link worker and both button handlers.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.model.Product;
import com.fennovio.util.Translator;
import com.fennovio.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for downloading project files.
 * Shows different content based on available folder configurations:
 * - Both folders set: Full interface with download button
 * - Otherwise: Close button only
 */
public class ProjectDownloadDialog extends JDialog {
    private String orderId;
    /**
     * Stays null until the link worker succeeds. It is written in that worker's done() on the
     * event thread and read later by the Download and Create PDF handlers, which are only visible
     * after a successful fetch.
     */
    private String downloadUrl;

    /**
     * The title is "username - product name", with each part falling back to "Unknown"; for
     * example a null username and a product named "Deck" give "Unknown - Deck". The true argument
     * makes the dialog modal.
     */
    public ProjectDownloadDialog(JFrame parent, Product product, String username, String orderId) {
        super(parent, (username != null ? username : "Unknown") + " - "
                + (product != null && product.getName() != null ? product.getName() : "Unknown"), true);

        this.orderId = orderId;

        setSize(450, 280);
        setLocationRelativeTo(parent);
        setResizable(false);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(new Color(0x16213E));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        // Top Info Panel (Paths)
        JPanel infoPanel = new JPanel(new GridLayout(3, 1, 0, 10));
        infoPanel.setOpaque(false);

        // Both settings are read once, when the dialog is built, and are not read again when
        // Download is pressed.
        String orderFolder = DatabaseManager.getInstance().getSetting("order_folder");
        String tarFolder = DatabaseManager.getInstance().getSetting("tar_folder");

        String orderFolderText;
        Color orderFolderColor;
        boolean orderFolderValid = false;

        // The checks run in order: unset or blank, then missing or not a directory, then not
        // writable. Only a folder passing all three is shown in white and marked valid; every
        // failure is shown in red.
        if (orderFolder == null || orderFolder.isBlank()) {
            orderFolderText = Translator.get("Order Folder: Not set. Use Options menu to set download folders");
            orderFolderColor = new Color(0xE74C3C);
        } else {
            File folder = new File(orderFolder);
            if (!folder.exists() || !folder.isDirectory()) {
                orderFolderText = Translator.get("Order Folder: {0} (Does not exist or is not a directory)",
                        orderFolder);
                orderFolderColor = new Color(0xE74C3C);
            } else if (!folder.canWrite()) {
                orderFolderText = Translator.get("Order Folder: {0} (Not writable)", orderFolder);
                orderFolderColor = new Color(0xE74C3C);
            } else {
                orderFolderText = Translator.get("Order Folder: {0}", orderFolder);
                orderFolderColor = Color.WHITE;
                orderFolderValid = true;
            }
        }

        String tarFolderText;
        Color tarFolderColor;
        boolean tarFolderValid = false;

        // The tar folder goes through the same three checks in the same order as the order folder.
        if (tarFolder == null || tarFolder.isBlank()) {
            tarFolderText = Translator.get("Tar Folder: Not set. Use Options menu to set download folders");
            tarFolderColor = new Color(0xE74C3C);
        } else {
            File folder = new File(tarFolder);
            if (!folder.exists() || !folder.isDirectory()) {
                tarFolderText = Translator.get("Tar Folder: {0} (Does not exist or is not a directory)", tarFolder);
                tarFolderColor = new Color(0xE74C3C);
            } else if (!folder.canWrite()) {
                tarFolderText = Translator.get("Tar Folder: {0} (Not writable)", tarFolder);
                tarFolderColor = new Color(0xE74C3C);
            } else {
                tarFolderText = Translator.get("Tar Folder: {0}", tarFolder);
                tarFolderColor = Color.WHITE;
                tarFolderValid = true;
            }
        }

        JLabel lblOrderPath = new JLabel(orderFolderText);
        lblOrderPath.setForeground(orderFolderColor);
        infoPanel.add(lblOrderPath);

        JLabel lblTarPath = new JLabel(tarFolderText);
        lblTarPath.setForeground(tarFolderColor);
        infoPanel.add(lblTarPath);

        // URL Field
        boolean bothFoldersValid = orderFolderValid && tarFolderValid;
        // This initial text stays in place unless the full layout's link worker later replaces it
        // with the link or an error.
        JTextField txtUrl = new JTextField(
                bothFoldersValid ? Translator.get("Checking download link...")
                        : Translator.get("Folders not configured"));
        txtUrl.setEditable(false);
        txtUrl.setForeground(bothFoldersValid ? new Color(0x95A5A6) : new Color(0xE74C3C));
        txtUrl.setBackground(new Color(0x16213E));
        txtUrl.setBorder(BorderFactory.createLineBorder(new Color(0x2E3B5E)));
        infoPanel.add(txtUrl);

        mainPanel.add(infoPanel, BorderLayout.NORTH);

        // Bottom Panel (Filename, Progress, Buttons)
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setOpaque(false);

        // The folder check takes precedence, so missing product or username information is only
        // reported once both folders are valid.
        if (!bothFoldersValid) {
            // When folders aren't configured, just show close button
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);

            JButton btnClose = new JButton(Translator.get("Close"));
            btnClose.addActionListener(e -> dispose());

            buttonPanel.add(btnClose);
            bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
        } else if (product == null || product.getProjectID() == null || product.getProjectID().isBlank() ||
                username == null || username.isBlank()) {
            // When product or username info is missing
            JLabel lblError = new JLabel(Translator.get("Warning: Product or Username information is missing."));
            lblError.setForeground(new Color(0xE74C3C));
            lblError.setHorizontalAlignment(SwingConstants.CENTER);
            lblError.setBorder(new EmptyBorder(10, 0, 10, 0));
            bottomPanel.add(lblError, BorderLayout.NORTH);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);

            JButton btnClose = new JButton(Translator.get("Close"));
            btnClose.addActionListener(e -> dispose());

            buttonPanel.add(btnClose);
            bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
        } else {
            // Full interface when everything is configured
            String safeUsername = Util.safeFilename(username);
            if (safeUsername.length() > 100)
                safeUsername = safeUsername.substring(0, 100);
            String filename = safeUsername + "-" + product.getProjectID() + ".tar";
            File tarFile = new File(tarFolder, filename);

            JPanel pathPanel = new JPanel(new GridLayout(2, 1));
            pathPanel.setOpaque(false);

            String targetText;
            // The existence check runs only while the dialog is built. An existing file is marked
            // as already downloaded, but the Download button is not blocked.
            if (tarFile.exists()) {
                targetText = Translator.get("<html>Target: {0} <font color='#E74C3C'>(Already downloaded)</font></html>",
                        tarFile.getAbsolutePath());
            } else {
                targetText = Translator.get("Target: {0}", tarFile.getAbsolutePath());
            }
            JLabel lblPath = new JLabel(targetText);
            lblPath.setForeground(new Color(0x7F8C8D));
            lblPath.setHorizontalAlignment(SwingConstants.CENTER);
            lblPath.setBorder(new EmptyBorder(5, 0, 0, 0));

            JLabel lblStatus = new JLabel(Translator.get("Checking download link..."));
            lblStatus.setForeground(new Color(0x95A5A6));
            lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
            lblStatus.setBorder(new EmptyBorder(5, 0, 10, 0));

            pathPanel.add(lblPath);
            pathPanel.add(lblStatus);
            bottomPanel.add(pathPanel, BorderLayout.NORTH);

            // Button Panel
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);

            JButton btnDownload = new JButton(Translator.get("Download"));
            btnDownload.setBackground(new Color(0x2980B9));
            btnDownload.setForeground(Color.WHITE);
            btnDownload.setFocusPainted(false);
            // Both action buttons start hidden and are shown only by a successful link fetch, so a
            // failed fetch leaves Close as the only action.
            btnDownload.setVisible(false);

            JButton btnCreatePDF = new JButton(Translator.get("Create PDF"));
            btnCreatePDF.setBackground(new Color(0x8E44AD));
            btnCreatePDF.setForeground(Color.WHITE);
            btnCreatePDF.setFocusPainted(false);
            btnCreatePDF.setVisible(false);

            // This dialog is disposed first, then the preparation dialog opens on the same parent
            // and receives whatever downloadUrl currently holds.
            btnCreatePDF.addActionListener(e -> {
                dispose();
                PDFPreparationDialog prepDlg = new PDFPreparationDialog(parent, product, username, orderId,
                        downloadUrl, filename, tarFolder, orderFolder);
                prepDlg.setVisible(true);
            });

            btnDownload.addActionListener(e -> {
                // This guard reports a missing link in the status label without starting a worker.
                if (downloadUrl == null || downloadUrl.isBlank()) {
                    lblStatus.setText(Translator.get("Error: Download URL is missing."));
                    lblStatus.setForeground(new Color(0xE74C3C));
                    return;
                }

                // Disabling the button stops a second concurrent download. It is re-enabled only
                // on failure, because on success the dialog is disposed.
                btnDownload.setEnabled(false);
                lblStatus.setText(Translator.get("Downloading..."));
                lblStatus.setForeground(new Color(0x3498DB));

                SwingWorker<Void, Void> worker = new SwingWorker<>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Runs off the event thread. Any exception it throws ends the worker,
                        // skips extraction, and is rethrown by get() in done().
                        ApiClient.downloadProject(downloadUrl, tarFolder, filename);

                        // The order folder is checked again here. If it is no longer a directory,
                        // extraction is skipped and the download is still reported as successful.
                        if (orderFolder != null && !orderFolder.isBlank()) {
                            // Swing components must be updated on the event thread, so the status
                            // change from this background thread is queued with invokeLater.
                            SwingUtilities.invokeLater(() -> lblStatus.setText(Translator.get("Extracting...")));
                            File orderDir = new File(orderFolder);
                            if (orderDir.exists() && orderDir.isDirectory()) {
                                String targetFolderName = filename;
                                // The ".tar" suffix is removed case-insensitively, so
                                // "alice-P42.tar" unpacks into order folder/alice-P42. The name
                                // built above always ends in ".tar", so the suffix is always
                                // removed.
                                if (targetFolderName.toLowerCase().endsWith(".tar")) {
                                    targetFolderName = targetFolderName.substring(0, targetFolderName.length() - 4);
                                }
                                File targetFolder = new File(orderDir, targetFolderName);
                                // mkdirs also creates any missing parents. An existing folder of
                                // that name is reused, and the archive is extracted into it.
                                if (!targetFolder.exists()) {
                                    targetFolder.mkdirs();
                                }
                                Util.extractTar(tarFile, targetFolder);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                            Debugger.log("ProjectDownloadDialog.btnDownload.done",
                                    Translator.get("Successfully downloaded project {0}", product.getProjectID()));
                            // The dialog closes before the success message, so the message appears
                            // over the parent window.
                            dispose();
                            JOptionPane.showMessageDialog(parent, Translator.get("Download completed"),
                                    Translator.get("Success"), JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            // The underlying error is the wrapper's cause. When there is no cause,
                            // the exception itself is used, so a message is always available to
                            // display.
                            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                            lblStatus.setText(Translator.get("Error: {0}", cause.getMessage()));
                            lblStatus.setForeground(new Color(0xE74C3C));
                            btnDownload.setEnabled(true);
                            Debugger.error("ProjectDownloadDialog.btnDownload.done",
                                    Translator.get("Failed to download project {0}: {1}", product.getProjectID(),
                                            cause.getMessage()));
                            Debugger.exception("ProjectDownloadDialog.btnDownload.done", cause);
                        }
                    }
                };
                worker.execute();
            });

            buttonPanel.add(btnCreatePDF);
            buttonPanel.add(btnDownload);

            JButton btnClose = new JButton(Translator.get("Close"));
            btnClose.addActionListener(e -> dispose());
            buttonPanel.add(btnClose);

            bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

            // Load Download Link
            SwingWorker<ApiClient.DownloadLinkResponse, Void> linkWorker = new SwingWorker<>() {
                @Override
                protected ApiClient.DownloadLinkResponse doInBackground() throws Exception {
                    // The network request runs off the event thread, so the dialog stays
                    // responsive while the link is fetched.
                    return ApiClient.getDownloadLink(product.getProjectID());
                }

                @Override
                protected void done() {
                    try {
                        // If get() throws, every assignment in this block is skipped. In that case
                        // downloadUrl stays null and both action buttons stay hidden.
                        ApiClient.DownloadLinkResponse response = get();
                        downloadUrl = response.getLink();
                        txtUrl.setText(downloadUrl);
                        // Moving the caret to position 0 keeps the start of a long URL visible in
                        // the narrow field.
                        txtUrl.setCaretPosition(0);
                        txtUrl.setForeground(Color.WHITE);

                        // The status line combines the ready message with the size from the same
                        // response, formatted by Util.size.
                        lblStatus.setText(Translator.get("Ready to download. Size: {0}", Util.size(response.getSize())));
                        lblStatus.setForeground(new Color(0x95A5A6));
                        btnDownload.setVisible(true);
                        btnCreatePDF.setVisible(true);

                    } catch (Exception ex) {
                        // On failure the error is shown in both the URL field and the status label
                        // and is logged. Nothing is retried; the user can only close and reopen
                        // the dialog.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        txtUrl.setText(Translator.get("Error: {0}", cause.getMessage()));
                        txtUrl.setCaretPosition(0);
                        txtUrl.setForeground(new Color(0xE74C3C));
                        lblStatus.setText(Translator.get("Error fetching download link."));
                        lblStatus.setForeground(new Color(0xE74C3C));
                        Debugger.error("ProjectDownloadDialog.linkWorker.done",
                                Translator.get("Failed to get project download link: {0}", cause.getMessage()));
                        Debugger.exception("ProjectDownloadDialog.linkWorker.done", cause);
                    }
                }
            };
            // The fetch starts while the constructor is still running, before the caller shows the
            // dialog. done() then runs later on the event thread.
            linkWorker.execute();
        }

        // The bottom panel is added in all three layouts, so only its contents differ between
        // them.
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        add(mainPanel);
    }

}
