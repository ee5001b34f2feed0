/*
 * Shows a modal dialog that turns the product.json manifest in the destination folder into a PDF.
 * The constructor reads five layout settings from the database and builds the option controls. It
 * also fills the log area with a summary of the parsed manifest and keeps that manifest in
 * currentManifest, which alone decides whether generation can run. Pressing Generate writes the
 * current options back to the database, then runs the PDF generator on a background worker whose
 * progress messages are appended to the log. When the worker finishes, the first page of the
 * resulting file is rendered as a small preview image on the right.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.model.Product;
import com.fennovio.model.ProjectManifest;
import com.fennovio.util.PDFGenerator;
import com.fennovio.util.Translator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Every field is created or assigned in the constructor and nothing is reset between runs, so
 * generating again simply appends to the log and replaces the preview icon.
 */
public class CreatePDFDialog extends JDialog {
    private final JTextArea txtArea;
    private final JLabel previewLabel;
    /**
     * Assigned only when product.json parses successfully; it stays null when the file is missing
     * or unreadable, and the Generate listener then returns without doing anything.
     */
    private ProjectManifest currentManifest;

    /**
     * product, customerName and tarFileName may be null and are shown as "-" or "Unknown"; destDir
     * is expected to be non-null because it is the folder searched for product.json and is handed
     * to the generator.
     */
    public CreatePDFDialog(JFrame parent, Product product, String customerName, String orderId, String tarFileName, File destDir) {
        super(parent, Translator.get("Create PDF"), true);
        setSize(800, 600);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(new Color(0x16213E));
        root.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Options panel
        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setOpaque(false);
        topPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("Options"),
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12),
                new Color(0xDFE6E9)
        ));

        // One constraints object is reused for every row, so each row must reset whatever it
        // changed: weightx switches between 0 for the caption column and 1 for the value column,
        // and once gridwidth becomes 2 on row 4 it stays 2 for all later rows.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 10, 10, 10);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        // -- Row 0: File Name --
        c.gridx = 0;
        c.gridy = 0;
        topPanel.add(styledLabel(Translator.get("File:")), c);

        c.gridx = 1;
        c.weightx = 1.0;
        topPanel.add(styledLabel(tarFileName != null ? tarFileName : "-"), c);

        DatabaseManager db = DatabaseManager.getInstance();
        // Each stored setting replaces its default only if it is present and parses; a stored font
        // size such as "abc" throws inside the try and leaves 20. Boolean.parseBoolean never
        // throws, so any stored text other than "true" (in any case) turns that option off.
        int fontSize = 20;
        try { String f = db.getSetting("pdf_generate_font_size"); if (f != null) fontSize = Integer.parseInt(f); } catch (Exception ignored) {}
        int initialSpacing = 2;
        try { String s = db.getSetting("pdf_generate_spacing"); if (s != null) initialSpacing = Integer.parseInt(s); } catch (Exception ignored) {}
        boolean initialInfoStart = true;
        try { String s = db.getSetting("pdf_generate_info_start"); if (s != null) initialInfoStart = Boolean.parseBoolean(s); } catch (Exception ignored) {}
        boolean initialInfoEnd = true;
        try { String s = db.getSetting("pdf_generate_info_end"); if (s != null) initialInfoEnd = Boolean.parseBoolean(s); } catch (Exception ignored) {}
        boolean initialUseCache = true;
        try { String s = db.getSetting("pdf_generate_use_cache"); if (s != null) initialUseCache = Boolean.parseBoolean(s); } catch (Exception ignored) {}

        // -- Row 1: Font Size --
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        topPanel.add(styledLabel(Translator.get("Font size:")), c);

        c.gridx = 1;
        c.weightx = 1.0;
        
        // Accepts 10 to 100 in steps of 1; the fixed 80x26 preferred size gives both spinners in
        // this row the same dimensions.
        JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 10, 100, 1));
        // Fix height constraint with absolute preferred size
        fontSizeSpinner.setPreferredSize(new Dimension(80, 26));
        JPanel fontArea = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fontArea.setOpaque(false);
        fontArea.add(fontSizeSpinner);
        fontArea.add(Box.createHorizontalStrut(10));
        fontArea.add(styledLabel(Translator.get("Spacing (mm):")));
        fontArea.add(Box.createHorizontalStrut(5));
        
        // Integer model from 0 to 100, so the later float conversion and int cast before saving
        // round-trip exactly.
        JSpinner spacingSpinner = new JSpinner(new SpinnerNumberModel(initialSpacing, 0, 100, 1));
        spacingSpinner.setPreferredSize(new Dimension(80, 26));
        fontArea.add(spacingSpinner);
        
        topPanel.add(fontArea, c);

        // -- Row 2: Order Info --
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.0;
        topPanel.add(styledLabel(Translator.get("Details:")), c);

        c.gridx = 1;
        c.weightx = 1.0;
        String prodIdStr = product != null ? product.getProjectID() : "-";
        topPanel.add(styledLabel(Translator.get("Order: {0} - Project: {1}", orderId, prodIdStr)), c);

        // -- Row 3: PDF Title --
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 0.0;
        topPanel.add(styledLabel(Translator.get("Info:")), c);

        c.gridx = 1;
        c.weightx = 1.0;
        String prodNameStr = product != null ? product.getName() : "-";
        // For example, a null customer and product name "Banner" give "Unknown - Banner", and a
        // null product gives "Unknown - -"; the field is read-only, but its text is what the
        // generator receives.
        String defaultTitle = (customerName != null ? customerName : "Unknown") + " - " + prodNameStr;
        
        JTextField txtInfo = new JTextField(defaultTitle);
        txtInfo.setEditable(false);
        txtInfo.setBackground(new Color(0x16213E));
        txtInfo.setForeground(new Color(0x95A5A6));
        txtInfo.setBorder(BorderFactory.createLineBorder(new Color(0x2E3B5E)));
        topPanel.add(txtInfo, c);

        // -- Row 4: Info Checkboxes --
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        c.weightx = 1.0;
        
        JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        checkboxPanel.setOpaque(false);

        JCheckBox checkStart = new JCheckBox(Translator.get("Put info at beginning"), initialInfoStart);
        JCheckBox checkEnd = new JCheckBox(Translator.get("Put info at the end"), initialInfoEnd);
        checkStart.setForeground(new Color(0xDFE6E9));
        checkStart.setOpaque(false);
        checkEnd.setForeground(new Color(0xDFE6E9));
        checkEnd.setOpaque(false);

        checkboxPanel.add(checkStart);
        checkboxPanel.add(Box.createHorizontalStrut(15));
        checkboxPanel.add(checkEnd);

        topPanel.add(checkboxPanel, c);

        // -- Row 5: Image Caching Checkbox --
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 2;
        c.weightx = 1.0;
        
        JPanel cachePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cachePanel.setOpaque(false);
        JCheckBox checkCache = new JCheckBox(Translator.get("Use image caching for smaller pdf file size"), initialUseCache);
        checkCache.setForeground(new Color(0xDFE6E9));
        checkCache.setOpaque(false);
        cachePanel.add(checkCache);
        
        topPanel.add(cachePanel, c);

        // -- Row 6: Filler --
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 2;
        // weighty 1 gives the filler all spare vertical space, pushing the button row to the
        // bottom; the button row sets it back to 0.
        c.weighty = 1.0;
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        topPanel.add(filler, c);

        // -- Row 7: Button --
        c.gridx = 0;
        c.gridy = 7;
        c.gridwidth = 2;
        c.weighty = 0.0;
        // A zero bottom inset lets the button sit directly against the panel's lower border.
        c.insets = new Insets(10, 10, 0, 10);
        
        JButton btnGenerate = new JButton(Translator.get("Generate PDF"));
        btnGenerate.setBackground(new Color(0x27AE60));
        btnGenerate.setForeground(Color.WHITE);
        btnGenerate.setFocusPainted(false);
        topPanel.add(btnGenerate, c);

        root.add(topPanel, BorderLayout.CENTER);

        // South panel for logs
        txtArea = new JTextArea(10, 20);
        txtArea.setBackground(new Color(0x1A252C));
        txtArea.setForeground(new Color(0xDFE6E9));
        txtArea.setCaretColor(Color.WHITE);
        txtArea.setEditable(false);

        JScrollPane sp = new JScrollPane(txtArea);
        sp.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("Logs"),
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12),
                new Color(0xDFE6E9)
        ));
        root.add(sp, BorderLayout.SOUTH);

        // East Panel for Preview
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setOpaque(false);
        // In the EAST region BorderLayout stretches the panel to the full height, so only the 300
        // px width of this preferred size matters.
        previewPanel.setPreferredSize(new Dimension(300, 0));
        previewPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(0x2E3B5E)),
                Translator.get("PDF Preview"),
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12),
                new Color(0xDFE6E9)
        ));
        
        previewLabel = new JLabel();
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        JScrollPane previewScroll = new JScrollPane(previewLabel);
        previewScroll.setOpaque(false);
        previewScroll.getViewport().setOpaque(false);
        previewScroll.setBorder(null);
        previewScroll.getVerticalScrollBar().setUnitIncrement(16);
        previewPanel.add(previewScroll, BorderLayout.CENTER);
        
        root.add(previewPanel, BorderLayout.EAST);

        // If the file is missing, Generate stays disabled for the whole dialog. A parse failure
        // leaves the button enabled but currentManifest null, so clicks do nothing.
        File manifestFile = new File(destDir, "product.json");
        if (manifestFile.exists()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                ProjectManifest manifest = mapper.readValue(manifestFile, ProjectManifest.class);
                
                StringBuilder sb = new StringBuilder();
                sb.append("=== INFO ===\n");
                ProjectManifest.Info info = manifest.getInfo();
                // A manifest without an info section skips these lines and still lists its images.
                if (info != null) {
                    sb.append("Customer: ").append(info.getCustomerName()).append("\n");
                    sb.append("Product Name: ").append(info.getProductName()).append("\n");
                    sb.append("Roll Width: ").append(info.getRollWidth()).append(" mm\n");
                    sb.append("Total Price: $").append(info.getTotalPrice()).append("\n");
                    sb.append("Discount: ").append(info.getDiscount()).append("%\n");
                    sb.append("User Based Discount: ").append(info.getUserBasedDiscount()).append("%\n");
                    sb.append("Subtotal: $").append(info.getSubtotal()).append("\n");
                    sb.append("Margin: ").append(info.getMargin()).append(" mm\n");
                    sb.append("Total Meters: ").append(info.getTotalMeters()).append(" m\n");
                    sb.append("Meter Price: $").append(info.getMeterPrice()).append("\n");
                    sb.append("Total Image Count: ").append(info.getTotalImageCount()).append("\n");
                }
                
                sb.append("\n=== IMAGES ===\n");
                if (manifest.getImages() != null) {
                    for (ProjectManifest.ProjectImageInfo img : manifest.getImages()) {
                        sb.append(img.getFilename())
                          .append(" | Ext: ").append(img.getExtension())
                          .append(" | Count: ").append(img.getCount())
                          .append(" | DPI: ").append(img.getDpi())
                          .append(" | Size: ").append(String.format(Locale.US, "%.2f", img.getMmWidth()))
                          .append("x").append(String.format(Locale.US, "%.2f", img.getMmHeight()))
                          .append(" mm\n");
                    }
                }
                txtArea.setText(sb.toString());
                // Scroll the log back to the top so the INFO section is visible first.
                txtArea.setCaretPosition(0);
                this.currentManifest = manifest;
            } catch (Exception ex) {
                txtArea.setText(Translator.get("Failed to parse product.json: {0}", ex.getMessage()));
            }
        } else {
            txtArea.setText(Translator.get("product.json not found in {0}", destDir.getAbsolutePath()));
            btnGenerate.setEnabled(false);
        }

        btnGenerate.addActionListener(e -> {
            if (currentManifest == null) return;
            // Disabled for the run so a second click cannot start a parallel worker; both outcomes
            // in done() enable it again.
            btnGenerate.setEnabled(false);
            txtArea.append("\n" + Translator.get("Generating PDF... Please wait.") + "\n");
            // Every option is read here on the event thread into effectively final locals, so the
            // background thread never touches Swing components.
            float spacingValue = ((Number) spacingSpinner.getValue()).floatValue();
            boolean infoStartVal = checkStart.isSelected();
            boolean infoEndVal = checkEnd.isSelected();
            boolean useCacheVal = checkCache.isSelected();
            String infoStrVal = txtInfo.getText();
            int fontSizeVal = ((Number) fontSizeSpinner.getValue()).intValue();
            
            try {
                DatabaseManager.getInstance().setSetting("pdf_generate_font_size", String.valueOf(fontSizeVal));
                // Spacing is stored as an integer string, for example 2.0f becomes "2", matching
                // the Integer.parseInt the constructor uses to read it back.
                DatabaseManager.getInstance().setSetting("pdf_generate_spacing", String.valueOf((int) spacingValue));
                DatabaseManager.getInstance().setSetting("pdf_generate_info_start", String.valueOf(infoStartVal));
                DatabaseManager.getInstance().setSetting("pdf_generate_info_end", String.valueOf(infoEndVal));
                DatabaseManager.getInstance().setSetting("pdf_generate_use_cache", String.valueOf(useCacheVal));
            } catch (Exception ex) {
                // Failing to save settings is only logged; generation still goes ahead with the
                // values on screen.
                Debugger.error("CreatePDFDialog", "Could not save PDF layout settings: " + ex.getMessage());
            }
            
            SwingWorker<File, Void> worker = new SwingWorker<>() {
                @Override
                protected File doInBackground() throws Exception {
                    // Runs off the event thread; each progress message is posted back with
                    // invokeLater because the text area must be changed only on the event thread.
                    return PDFGenerator.generatePDF(currentManifest, destDir, tarFileName, spacingValue, infoStartVal, infoEndVal, infoStrVal, fontSizeVal, useCacheVal, msg -> SwingUtilities.invokeLater(() -> txtArea.append(msg + "\n")));
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any exception from doInBackground wrapped in an
                        // ExecutionException, which sends control to the outer catch.
                        File pdfFile = get();
                        txtArea.append(Translator.get("SUCCESS: PDF saved to {0}", pdfFile.getAbsolutePath()) + "\n");
                        // Enabled again before the preview is built, so a preview failure cannot
                        // leave the button disabled.
                        btnGenerate.setEnabled(true);
                        
                        try (PDDocument document = PDDocument.load(pdfFile)) {
                            PDFRenderer pdfRenderer = new PDFRenderer(document);
                            // Renders page index 0 at 36 DPI, half of PDF's 72 points per inch, so
                            // a 595x842-point page becomes about 298x421 pixels.
                            BufferedImage bim = pdfRenderer.renderImageWithDPI(0, 36);
                            
                            int targetWidth = 260;
                            if (bim.getWidth() > targetWidth) {
                                // Scales to a 260 px width while keeping the aspect ratio: 421 *
                                // (260 / 298.0) is about 367.3, truncated to 367. Renders already
                                // 260 px wide or narrower are shown at their own size.
                                int targetHeight = (int) (bim.getHeight() * ((double) targetWidth / bim.getWidth()));
                                previewLabel.setIcon(new ImageIcon(bim.getScaledInstance(targetWidth, targetHeight, Image.SCALE_SMOOTH)));
                            } else {
                                previewLabel.setIcon(new ImageIcon(bim));
                            }
                        } catch (Exception pe) {
                            // A preview error is only a warning: the PDF was already written and
                            // the button is already enabled.
                            txtArea.append(Translator.get("Warning: Could not generate preview: {0}", pe.getMessage()) + "\n");
                        }
                    } catch (Exception ex) {
                        // Unwraps the ExecutionException so the log shows the generator's own
                        // message rather than the wrapper's.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        txtArea.append(Translator.get("ERROR: Failed to generate PDF: {0}", cause.getMessage()) + "\n");
                        btnGenerate.setEnabled(true);
                    }
                }
            };
            worker.execute();
        });

        add(root);
    }

    /**
     * Returns a new label in the light foreground colour and a 13-point plain font; each call
     * makes a fresh instance because a Swing component can belong to only one container.
     */
    private JLabel styledLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(new Color(0xDFE6E9));
        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        return lbl;
    }
}
