/*
 * Runs as a modal progress dialog that prepares an order's project files before PDF creation. A
 * worker started in the constructor downloads the tar archive if it is missing from the tar
 * folder, checks that the order folder exists, and extracts the archive into a subfolder named
 * after it. The worker updates the status label through the event queue. On success the dialog
 * closes and a CreatePDFDialog opens with the extraction folder; on any failure the dialog stays
 * open and shows the error text.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.log.Debugger;
import com.fennovio.model.Product;
import com.fennovio.util.Translator;
import com.fennovio.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class PDFPreparationDialog extends JDialog {
    
    private final JLabel lblStatus;
    
    public PDFPreparationDialog(JFrame parent, Product product, String customerName, String orderIdText, 
                                String downloadUrl, String tarFileName, String tarFolderPath, String orderFilesFolderPath) {
        super(parent, Translator.get("PDF Preparation"), true);
        
        setSize(400, 150);
        setLocationRelativeTo(parent);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(new Color(0x16213E));
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        
        lblStatus = new JLabel(Translator.get("Checking..."));
        lblStatus.setForeground(new Color(0xDFE6E9));
        lblStatus.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(lblStatus, BorderLayout.CENTER);
        
        add(mainPanel);
        
        // The worker must start here, before the caller makes this modal dialog visible, because
        // setVisible blocks the caller until the dialog closes.
        new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                File tarFolder = new File(tarFolderPath);
                File tarFile = new File(tarFolder, tarFileName);
                
                if (!tarFile.exists()) {
                    // Label updates go through invokeLater because doInBackground runs off the
                    // event thread.
                    SwingUtilities.invokeLater(() -> lblStatus.setText(Translator.get("Downloading...")));
                    if (downloadUrl == null || downloadUrl.isBlank()) {
                        throw new Exception(Translator.get("Download URL is missing."));
                    }
                    ApiClient.downloadProject(downloadUrl, tarFolderPath, tarFileName);
                }
                
                SwingUtilities.invokeLater(() -> lblStatus.setText(Translator.get("Extracting .tar file...")));
                
                File orderFilesFolder = new File(orderFilesFolderPath);
                if (!orderFilesFolder.exists() || !orderFilesFolder.isDirectory()) {
                    throw new Exception(Translator.get("Order folder does not exist."));
                }
                
                String filenameWithoutExt = tarFileName;
                // Example: "Order42.TAR" becomes "Order42", since the check ignores case. A name
                // without the extension is used whole as the folder name, and an existing
                // destination folder is reused.
                if (filenameWithoutExt.toLowerCase().endsWith(".tar")) {
                    filenameWithoutExt = filenameWithoutExt.substring(0, filenameWithoutExt.length() - 4);
                }
                File destinationDir = new File(orderFilesFolder, filenameWithoutExt);
                if (!destinationDir.exists()) {
                    if (!destinationDir.mkdirs()) {
                        throw new Exception(Translator.get("Failed to create destination directory."));
                    }
                }
                
                Util.extractTar(tarFile, destinationDir);
                
                return destinationDir;
            }
            
            @Override
            protected void done() {
                try {
                    get(); // Check for exceptions
                    // A dialog the user closed while the worker ran stays closed, and no PDF
                    // dialog follows it.
                    if (!isDisplayable()) return;
                    
                    // Close this dialog and open the CreatePDFDialog
                    dispose();
                    // The second get returns the stored result, the extraction folder, without
                    // running the work again.
                    new CreatePDFDialog(parent, product, customerName, orderIdText, tarFileName, get()).setVisible(true);
                    
                } catch (Exception e) {
                    // Exceptions thrown in doInBackground arrive wrapped in an ExecutionException,
                    // so the wrapped cause supplies the message that is logged and shown.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Debugger.error("PDFPreparationDialog", cause.getMessage());
                    
                    // Keep the dialog open and show the error in it
                    lblStatus.setForeground(new Color(0xE74C3C));
                    lblStatus.setText(cause.getMessage());
                }
            }
        }.execute();
    }
}
