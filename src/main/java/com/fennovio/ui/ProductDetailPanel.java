/*
 * A Swing panel that shows one product of an order: its name, roll width, margin and color
 * profile, a scrollable list of image rows, a download button and a row of order actions.
 * showProduct fills the fields, rebuilds the image list, resets the action controls and then calls
 * refreshActionPanel. refreshActionPanel reads the shared currentOrder and, for each of printed,
 * sent and completed, shows either a live control or a fixed label. Each action runs an ApiClient
 * call on a SwingWorker, reports the outcome in lblStatus, updates the captured OrderDetails on
 * success, rebuilds the action row and fires the optional callback; showEmpty clears both the
 * fields and the action row.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.log.Debugger;
import com.fennovio.model.DetailedProduct;
import com.fennovio.model.OrderDetails;
import com.fennovio.model.Product;
import com.fennovio.model.ProjectImage;
import com.fennovio.util.Translator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Displays detailed information for the currently selected product:
 * details, image list and action buttons (printed / sent / completed).
 */
public class ProductDetailPanel extends JPanel {

    private static final Color BG_MAIN  = new Color(0x16213E);
    private static final Color FG_LABEL = new Color(0x95A5A6);
    private static final Color FG_VALUE = new Color(0xDFE6E9);

    // Components updated on product selection
    private final JLabel valProductName;
    private final JLabel valWidth;
    private final JLabel valMargin;
    private final JLabel valColorProfile;

    /**
     * These controls and labels are created once and reused for every order; refreshActionPanel
     * moves them in and out of actionPanel instead of making new ones.
     */
    private final JCheckBox chkPrinted = new JCheckBox(Translator.get("Printed"));
    private final JCheckBox chkSent = new JCheckBox(Translator.get("Sent"));
    private final JButton btnComplete = new JButton(Translator.get("Complete Order"));
    /**
     * Fixed labels that take a control's place once that state is set on the order, so a done step
     * cannot be triggered again from this panel.
     */
    private final JLabel lblPrinted = styledLabel(Translator.get("Printed"), FG_VALUE, 13f, Font.BOLD);
    private final JLabel lblSent = styledLabel(Translator.get("Sent"), FG_VALUE, 13f, Font.BOLD);
    private final JLabel lblCompleted = styledLabel(Translator.get("Completed"), FG_VALUE, 13f, Font.BOLD);
    
    /**
     * One status line shared by all three actions, so the message of whichever request finishes
     * last stays visible.
     */
    private final JLabel lblStatus = styledLabel("", FG_LABEL, 12f, Font.PLAIN);
    /**
     * One row with three columns and a 10 px gap; when an order is set, refreshActionPanel adds
     * exactly three components, one per state.
     */
    private final JPanel actionPanel = new JPanel(new GridLayout(1, 3, 10, 0));

    // Images container built dynamically
    private final JPanel imagesContainer = new JPanel();

    /**
     * showProduct sets these two together and showEmpty nulls both; every action listener returns
     * early while currentOrder is null.
     */
    private DetailedProduct currentProduct;
    private OrderDetails currentOrder;
    /**
     * Optional; each worker null-checks it before running it.
     */
    private Runnable onOrderUpdatedCallback;

    public ProductDetailPanel() {
        valProductName = styledLabel("-", FG_VALUE, 14f, Font.BOLD);
        valWidth       = styledLabel("-", FG_VALUE, 13f, Font.PLAIN);
        valMargin      = styledLabel("-", FG_VALUE, 13f, Font.PLAIN);
        valColorProfile= styledLabel("-", FG_VALUE, 13f, Font.PLAIN);

        setLayout(new GridBagLayout());
        setBackground(BG_MAIN);
        setBorder(new EmptyBorder(20, 20, 20, 20));

        // A single constraints object is reused for every row; GridBagLayout keeps its own copy on
        // each add, so changing gc later does not move components already added.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(6, 0, 6, 0);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill   = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.gridx = 0; gc.gridy = 0;
        // The product name spans both columns, above the label/value pairs.
        gc.gridwidth = 2;

        // Replaces the 14 pt font set when the label was built with a 15 pt bold one.
        valProductName.setFont(valProductName.getFont().deriveFont(Font.BOLD, 15f));
        add(valProductName, gc);

        gc.gridwidth = 1;

        // Rows 1 to 3. addDetailRow leaves gc with gridx 1 and weightx 1.0, which is why the image
        // section sets gridx again.
        addDetailRow(this, gc, 1, Translator.get("Width:"), valWidth);
        addDetailRow(this, gc, 2, Translator.get("Margin:"), valMargin);
        addDetailRow(this, gc, 3, Translator.get("Color Profile:"), valColorProfile);

        // Image list
        imagesContainer.setLayout(new GridBagLayout());
        imagesContainer.setBackground(BG_MAIN);
        JScrollPane scroll = new JScrollPane(imagesContainer);
        scroll.setBackground(BG_MAIN);
        scroll.getViewport().setBackground(BG_MAIN);
        Font sectionFont = new Font("Segoe UI", Font.BOLD, 12);
        scroll.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x2C3E50)),
            Translator.get("Images"),
            TitledBorder.LEFT,
            TitledBorder.TOP,
            sectionFont,
            FG_LABEL));
        // With weighty 1.0 set below, the scroll pane is the only row that takes extra vertical
        // space; 300x150 is only its preferred start size.
        scroll.setPreferredSize(new Dimension(300, 150));
        
        gc.gridx = 0; gc.gridy = 4; gc.gridwidth = 2;
        gc.weighty = 1.0; gc.fill = GridBagConstraints.BOTH;
        add(scroll, gc);

        // Download button
        JButton downloadBtn = new JButton(Translator.get("Download"));
        downloadBtn.setBackground(new Color(0x2980B9));
        downloadBtn.setForeground(Color.WHITE);
        downloadBtn.setFont(new Font("Segoe UI", Font.BOLD, 13));
        downloadBtn.setFocusPainted(false);
        downloadBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        downloadBtn.setBorder(new EmptyBorder(8, 20, 8, 20));
        // The dialog takes a plain Product, so a minimal one is built carrying just the name and
        // the project ID turned into text.
        downloadBtn.addActionListener(e -> {
            if (currentProduct == null) return;
            JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(this);
            String customerName = currentOrder != null ? currentOrder.getCustomerName() : "";
            String orderId = currentOrder != null ? String.valueOf(currentOrder.getOrderId()) : "";
            
            Product p = new Product();
            p.setName(currentProduct.getName());
            p.setProjectID(String.valueOf(currentProduct.getProjectId()));
            
            new ProjectDownloadDialog(parent, p, customerName, orderId).setVisible(true);
        });
        gc.gridx = 0; gc.gridy = 5; gc.gridwidth = 2;
        // weighty goes back to 0 so the rows below do not grow, and fill NONE keeps the button at
        // its natural size, centered.
        gc.weighty = 0.0; gc.fill = GridBagConstraints.NONE; gc.anchor = GridBagConstraints.CENTER;
        add(downloadBtn, gc);

        // Action Buttons Row
        actionPanel.setBackground(BG_MAIN);
        // Non-opaque, so the panel's own background is not painted and the parent's background
        // shows behind the action row.
        actionPanel.setOpaque(false);
        
        chkPrinted.setOpaque(false); chkPrinted.setForeground(FG_VALUE); chkPrinted.setFocusPainted(false);
        chkSent.setOpaque(false); chkSent.setForeground(FG_VALUE); chkSent.setFocusPainted(false);
        btnComplete.setBackground(new Color(0x27AE60)); btnComplete.setForeground(Color.WHITE); 
        btnComplete.setFocusPainted(false); btnComplete.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        
        lblStatus.setHorizontalAlignment(JLabel.CENTER);

        // Listeners are attached once here, so they stay bound to the reused check boxes and
        // button across all orders.
        setupActionListeners();

        // gridwidth is still 2 from the download row, so the action row spans both columns; fill
        // HORIZONTAL stretches it to full width.
        gc.gridy = 6; gc.insets = new Insets(15, 0, 5, 0); gc.fill = GridBagConstraints.HORIZONTAL;
        add(actionPanel, gc);

        gc.gridy = 7; gc.insets = new Insets(5, 0, 0, 0);
        add(lblStatus, gc);
    }

    private void setupActionListeners() {
        // The order is captured when the box is clicked, and the box is disabled so a second click
        // cannot send a second request while this one runs.
        chkPrinted.addActionListener(e -> {
            if (currentOrder == null) return;
            OrderDetails order = currentOrder;
            chkPrinted.setEnabled(false);
            lblStatus.setForeground(FG_LABEL);
            lblStatus.setText(Translator.get("Marking the order as printed..."));
            
            new SwingWorker<ApiClient.BasicResponse, Void>() {
                @Override protected ApiClient.BasicResponse doInBackground() throws Exception {
                    // The order is the one shown when the box was clicked, even if showProduct
                    // has switched orders since.
                    return ApiClient.markOrderPrinted(order.getOrderId());
                }
                @Override protected void done() {
                    try {
                        get();
                        lblStatus.setForeground(FG_LABEL);
                        lblStatus.setText(Translator.get("Order marked as printed"));
                        // Setting "1" makes hasValue true, so refreshActionPanel swaps the check
                        // box for the static label while this order is still shown.
                        order.setPrinted("1");
                        // refreshActionPanel reads currentOrder, not the captured order, so if
                        // another order was selected meanwhile the row shows that order's state,
                        // while the "1" is written to the older object.
                        refreshActionPanel();
                        if (onOrderUpdatedCallback != null) onOrderUpdatedCallback.run();
                    } catch (Exception ex) {
                        Debugger.error("ProductDetailPanel", ex.getMessage());
                        lblStatus.setForeground(Color.RED);
                        lblStatus.setText(ex.getMessage() != null ? ex.getMessage() : Translator.get("Error"));
                        // On failure the box is re-enabled and unticked, so the user can try again
                        // and the box does not look done.
                        chkPrinted.setEnabled(true);
                        chkPrinted.setSelected(false);
                    }
                }
            }.execute();
        });

        // Same flow as the printed box, applied to the sent state.
        chkSent.addActionListener(e -> {
            if (currentOrder == null) return;
            OrderDetails order = currentOrder;
            chkSent.setEnabled(false);
            lblStatus.setForeground(FG_LABEL);
            lblStatus.setText(Translator.get("Marking the order as sent..."));
            
            new SwingWorker<ApiClient.BasicResponse, Void>() {
                @Override protected ApiClient.BasicResponse doInBackground() throws Exception {
                    // Like the printed worker, this marks the order shown when the box was clicked.
                    return ApiClient.markOrderSent(order.getOrderId());
                }
                @Override protected void done() {
                    try {
                        get();
                        lblStatus.setForeground(FG_LABEL);
                        lblStatus.setText(Translator.get("Order marked as sent"));
                        order.setSent("1");
                        refreshActionPanel();
                        if (onOrderUpdatedCallback != null) onOrderUpdatedCallback.run();
                    } catch (Exception ex) {
                        Debugger.error("ProductDetailPanel", ex.getMessage());
                        lblStatus.setForeground(Color.RED);
                        lblStatus.setText(ex.getMessage() != null ? ex.getMessage() : Translator.get("Error"));
                        chkSent.setEnabled(true);
                        chkSent.setSelected(false);
                    }
                }
            }.execute();
        });

        btnComplete.addActionListener(e -> {
            if (currentOrder == null) return;
            OrderDetails order = currentOrder;
            // The message template fills {0} with the order number and {1} with the customer name;
            // the dialog is modal, so this waits for the user's choice.
            int confirm = JOptionPane.showConfirmDialog(this, 
                Translator.get("The status of the order #{0} from {1} will be set as completed. Are you sure ?",
                    String.valueOf(order.getOrderId()), order.getCustomerName()),
                Translator.get("Confirm"), JOptionPane.YES_NO_OPTION);
                
            // Both "No" and closing the dialog (CLOSED_OPTION) end here without a request.
            if (confirm != JOptionPane.YES_OPTION) return;
            
            btnComplete.setEnabled(false);
            lblStatus.setForeground(FG_LABEL);
            lblStatus.setText(Translator.get("Changing order status to completed."));
            
            new SwingWorker<ApiClient.BasicResponse, Void>() {
                @Override protected ApiClient.BasicResponse doInBackground() throws Exception {
                    // The order is the one the user confirmed in the dialog.
                    return ApiClient.markOrderCompleted(order.getOrderId());
                }
                @Override protected void done() {
                    try {
                        get();
                        lblStatus.setForeground(FG_LABEL);
                        lblStatus.setText(Translator.get("Order status is now completed"));
                        // This value matches the case-insensitive "completed" test in
                        // refreshActionPanel, so the button is swapped for the fixed label.
                        order.setStatus("completed");
                        refreshActionPanel();
                        if (onOrderUpdatedCallback != null) onOrderUpdatedCallback.run();
                    } catch (Exception ex) {
                        Debugger.error("ProductDetailPanel", ex.getMessage());
                        lblStatus.setForeground(Color.RED);
                        lblStatus.setText(ex.getMessage() != null ? ex.getMessage() : Translator.get("Error"));
                        // Only the button needs restoring on failure; it has no selected state to
                        // clear.
                        btnComplete.setEnabled(true);
                    }
                }
            }.execute();
        });
    }

    public void setOnOrderUpdatedCallback(Runnable callback) {
        this.onOrderUpdatedCallback = callback;
    }

    /**
     * Fills the panel for a product and its order; if either is null it clears the panel through
     * showEmpty, which also nulls both fields.
     */
    public void showProduct(DetailedProduct product, OrderDetails order) {
        this.currentProduct = product;
        this.currentOrder = order;
        if (product == null || order == null) {
            showEmpty();
            return;
        }
        
        valProductName.setText(product.getName());
        // A null width or margin shows "-", but an empty string is shown as it is; only the color
        // profile also maps an empty string to "-".
        valWidth.setText(product.getRollWidth() != null ? product.getRollWidth() : "-");
        valMargin.setText(product.getMargin() != null ? product.getMargin() : "-");
        valColorProfile.setText(product.getColorProfile() != null && !product.getColorProfile().isEmpty() ? product.getColorProfile() : "-");

        // Old rows are dropped here; thumbnail workers started for the previous product can still
        // finish and set icons on labels that are no longer in the container.
        imagesContainer.removeAll();
        if (product.getImages() != null && !product.getImages().isEmpty()) {
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = new Insets(4, 6, 4, 6);
            gc.anchor = GridBagConstraints.WEST;
            gc.fill = GridBagConstraints.HORIZONTAL;
            // r counts grid rows, and each image uses two: one for its content and one for the
            // separator. Example: 3 images use rows 0 to 5, and the spacer goes in row 6.
            int r = 0;

            for (ProjectImage img : product.getImages()) {
                gc.gridy = r;
                gc.gridwidth = 1;
                
                // Thumbnail
                gc.gridx = 0; gc.weightx = 0.0;
                JLabel iconLabel = new JLabel();
                iconLabel.setPreferredSize(new Dimension(30, 30));
                iconLabel.setMinimumSize(new Dimension(30, 30));
                iconLabel.setOpaque(true);
                iconLabel.setBackground(new Color(0x2C3E50));
                
                if (img.getThumbnail() != null && !img.getThumbnail().isEmpty()) {
                    // Each thumbnail loads off the event thread; the label is added at once with a
                    // plain background and gets its icon in done() when the image arrives.
                    new SwingWorker<ImageIcon, Void>() {
                        @Override protected ImageIcon doInBackground() throws Exception {
                            Image rawImg = ImageIO.read(new URI(img.getThumbnail()).toURL());
                            return new ImageIcon(rawImg.getScaledInstance(30, 30, Image.SCALE_SMOOTH));
                        }
                        @Override protected void done() {
                            // Any failure (bad URI, unreachable host, or ImageIO.read returning
                            // null for an unknown format, which then fails in getScaledInstance)
                            // is ignored and leaves the plain background.
                            try { iconLabel.setIcon(get()); } catch (Exception e) {}
                        }
                    }.execute();
                }
                imagesContainer.add(iconLabel, gc);

                // Repeat Count
                gc.gridx = 1; gc.weightx = 0.0;
                // Middle column: the image's repeat count as text, given a fixed 30 px width so
                // the name column lines up.
                JLabel lblRepeat = styledLabel(String.valueOf(img.getRepeatCount()), FG_VALUE, 12f, Font.PLAIN);
                lblRepeat.setPreferredSize(new Dimension(30, 20));
                lblRepeat.setMinimumSize(new Dimension(30, 20));
                imagesContainer.add(lblRepeat, gc);

                // Image Name
                gc.gridx = 2; gc.weightx = 1.0;
                // The name column is the only one with weightx 1.0, so it takes the extra width.
                JLabel lblName = styledLabel(img.getName() != null ? img.getName() : "-", FG_VALUE, 12f, Font.PLAIN);
                imagesContainer.add(lblName, gc);

                r++;

                // Separator
                gc.gridy = r; gc.gridx = 0; gc.gridwidth = 3; gc.weightx = 1.0;
                // The separator spans all three columns on its own row.
                JSeparator sep = new JSeparator();
                sep.setForeground(new Color(0x2C3E50));
                imagesContainer.add(sep, gc);
                r++;
            }

            // Spacer at the bottom
            gc.gridy = r; gc.gridx = 0; gc.gridwidth = 3;
            // The spacer takes all leftover height with weighty 1, keeping the image rows packed
            // at the top of the scroll area.
            gc.weightx = 1; gc.weighty = 1; gc.fill = GridBagConstraints.BOTH;
            JPanel spacer = new JPanel();
            spacer.setOpaque(false);
            imagesContainer.add(spacer, gc);
            
        } else {
            GridBagConstraints gc = new GridBagConstraints();
            // Without images, a single label fills the whole container.
            gc.gridx = 0; gc.gridy = 0; gc.weightx = 1; gc.weighty = 1; gc.fill = GridBagConstraints.BOTH;
            JLabel empty = styledLabel(Translator.get("No images"), FG_LABEL, 12f, Font.ITALIC);
            empty.setBorder(new EmptyBorder(10, 10, 10, 10));
            imagesContainer.add(empty, gc);
        }
        
        // Components were removed and added on a container that may already be showing, so layout
        // and painting must be redone.
        imagesContainer.revalidate();
        imagesContainer.repaint();
        
        // The check boxes and button are shared across orders, so state left by an earlier order
        // (ticked, or disabled by a request still running) is reset here before the row is
        // rebuilt.
        lblStatus.setText("");
        chkPrinted.setEnabled(true); chkPrinted.setSelected(false);
        chkSent.setEnabled(true); chkSent.setSelected(false);
        btnComplete.setEnabled(true);
        
        refreshActionPanel();
    }

    /**
     * Unlike refreshActionPanel with a null order, this also revalidates and repaints the empty
     * action row and clears the text fields.
     */
    public void showEmpty() {
        this.currentProduct = null;
        this.currentOrder = null;
        valProductName.setText("-");
        valWidth.setText("-");
        valMargin.setText("-");
        valColorProfile.setText("-");
        imagesContainer.removeAll();
        imagesContainer.revalidate();
        imagesContainer.repaint();
        lblStatus.setText("");
        actionPanel.removeAll();
        actionPanel.revalidate();
        actionPanel.repaint();
    }

    /**
     * Picks one component per state from currentOrder. Example: printed "1", sent null, status
     * "processing" gives lblPrinted, chkSent and btnComplete.
     */
    private void refreshActionPanel() {
        actionPanel.removeAll();
        if (currentOrder == null) return;
        
        if (hasValue(currentOrder.getPrinted())) {
            actionPanel.add(lblPrinted);
        } else {
            actionPanel.add(chkPrinted);
        }
        
        if (hasValue(currentOrder.getSent())) {
            actionPanel.add(lblSent);
        } else {
            actionPanel.add(chkSent);
        }
        
        // Calling equalsIgnoreCase on the literal avoids an exception when the status is null; a
        // null status shows the button.
        if ("completed".equalsIgnoreCase(currentOrder.getStatus())) {
            actionPanel.add(lblCompleted);
        } else {
            actionPanel.add(btnComplete);
        }
        
        actionPanel.revalidate();
        actionPanel.repaint();
    }

    // --- Helpers ---------------------------------------------------------

    private void addDetailRow(JPanel parent, GridBagConstraints gc,
                               int row, String labelText, JLabel valueLabel) {
        // Changes gridy, gridx and weightx on the caller's constraints object; these values carry
        // over to whatever the caller adds next.
        gc.gridy = row;
        gc.weightx = 0;
        gc.gridx = 0;
        JLabel lbl = styledLabel(labelText, FG_LABEL, 12f, Font.PLAIN);
        // A fixed 130 px preferred width keeps the value column aligned across the three detail
        // rows.
        lbl.setPreferredSize(new Dimension(130, 24));
        parent.add(lbl, gc);

        gc.gridx = 1;
        gc.weightx = 1.0;
        parent.add(valueLabel, gc);
    }

    private static JLabel styledLabel(String text, Color fg, float sz, int style) {
        JLabel l = new JLabel(text);
        l.setForeground(fg);
        // The size is cast to int, so a fractional size is cut off; for example 12.5f would give
        // 12 pt.
        l.setFont(new Font("Segoe UI", style, (int) sz));
        return l;
    }
    
    // Treats null, blank, "0" and zero dates ("0000...") as unset
    private boolean hasValue(String val) {
        // Examples: "1" is true; "0", null and "  " are false; "00" is true, because it is neither
        // exactly "0" nor starts with four zeros.
        return val != null && !val.isBlank() && !val.equals("0") && !val.startsWith("0000");
    }
}
