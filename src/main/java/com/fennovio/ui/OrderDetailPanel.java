/*
 * Shows one order: showOrder clears the panel, records the order's id and fetches its details on a
 * SwingWorker; done() fills the product list only if that id is still the one shown, so a late
 * reply for an earlier order is dropped. Filling the list selects the first product, and the
 * list's selection listener hands that product, together with the order's details, to the
 * ProductDetailPanel below. The shownOrderId and details fields are shared between done() and the
 * listener, and both run on the event thread.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.log.Debugger;
import com.fennovio.model.DetailedProduct;
import com.fennovio.model.Order;
import com.fennovio.model.OrderDetails;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Right side of the orders screen: the selected order's products, and the selected product in a
 * ProductDetailPanel.
 */
public class OrderDetailPanel extends JPanel {

    private static final Color BG_MAIN  = new Color(0x16213E);
    private static final Color BG_LIST  = new Color(0x1E2230);
    private static final Color FG_LABEL = new Color(0x95A5A6);
    private static final Color FG_VALUE = new Color(0xDFE6E9);
    private static final Color FG_ERR   = new Color(0xE74C3C);

    /**
     * Holds the DetailedProduct objects of the shown order's details, in the order the shop sent
     * them.
     */
    private final DefaultListModel<DetailedProduct> productsModel = new DefaultListModel<>();
    private final JList<DetailedProduct> productsList = new JList<>(productsModel);
    private final ProductDetailPanel productPanel = new ProductDetailPanel();
    private final JLabel lblMessage = new JLabel(" ");

    /** The order whose details are shown or on their way; -1 for none. */
    private int shownOrderId = -1;
    /**
     * Null until the reply for the shown order arrives, and again after clear(); the selection
     * listener passes it on as it is.
     */
    private OrderDetails details;

    public OrderDetailPanel() {
        super(new BorderLayout());
        setBackground(BG_MAIN);

        lblMessage.setForeground(FG_LABEL);
        lblMessage.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblMessage.setBorder(new EmptyBorder(6, 12, 6, 12));

        productsList.setBackground(BG_LIST);
        productsList.setForeground(FG_VALUE);
        productsList.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        productsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        productsList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // The cast holds because productsModel only ever receives DetailedProduct
                // elements; a product with no name is listed as "-".
                String name = ((DetailedProduct) value).getName();
                super.getListCellRendererComponent(list, name != null ? name : "-", index, isSelected, cellHasFocus);
                setBorder(new EmptyBorder(4, 8, 4, 8));
                return this;
            }
        });
        productsList.addListSelectionListener(e -> {
            // Skips the interim events of a drag or click, so each new selection shows its product
            // only once.
            if (e.getValueIsAdjusting()) return;
            DetailedProduct product = productsList.getSelectedValue();
            // The selection is null after productsModel.clear(), and the product panel is then
            // left as clear() set it.
            if (product != null) {
                productPanel.showProduct(product, details);
            }
        });

        JScrollPane listScroll = new JScrollPane(productsList);
        listScroll.getViewport().setBackground(BG_LIST);
        // Only the height counts here; the width comes from the BorderLayout that holds the list,
        // so the list stays 110 pixels high and the product panel gets the rest.
        listScroll.setPreferredSize(new Dimension(0, 110));
        listScroll.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x2C3E50)),
                Translator.get("Products"),
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Segoe UI", Font.BOLD, 12),
                FG_LABEL));

        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(BG_MAIN);
        top.add(lblMessage, BorderLayout.NORTH);
        top.add(listScroll, BorderLayout.CENTER);

        add(top, BorderLayout.NORTH);
        add(productPanel, BorderLayout.CENTER);
    }

    /**
     * Fetches the order's details and lists its products, the first one shown at once. A reply
     * for an order that is no longer shown is dropped.
     */
    public void showOrder(Order order) {
        // Kept in a final local so the worker can compare it against shownOrderId when the reply
        // comes back.
        int orderId = order.getOrderId();
        // clear() resets shownOrderId to -1, so the new id must be set after it, not before.
        clear();
        shownOrderId = orderId;
        setMessage(Translator.get("Loading order #{0}...", orderId), FG_LABEL);

        new SwingWorker<OrderDetails, Void>() {
            @Override
            protected OrderDetails doInBackground() throws Exception {
                return ApiClient.fetchOrderDetails(orderId);
            }

            @Override
            protected void done() {
                // For example, picking order 101 and then 102 sets shownOrderId to 102; when 101's
                // reply arrives later it differs and is dropped, leaving 102's view untouched.
                if (shownOrderId != orderId) return;
                try {
                    // Assigned before any product is added or selected, so the selection listener
                    // already passes these details to the product panel.
                    details = get();
                    setMessage(Translator.get("Order #{0} - {1}", orderId, details.getCustomerName()), FG_VALUE);
                    if (details.getProducts() != null) {
                        details.getProducts().forEach(productsModel::addElement);
                    }
                    if (!productsModel.isEmpty()) {
                        // This selection fires the listener, which shows the first product at
                        // once.
                        productsList.setSelectedIndex(0);
                    }
                } catch (Exception ex) {
                    // Unwraps the ExecutionException from get(), so the message shows the real
                    // failure, such as the shop's message or a connection error.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String message = Translator.get("Failed to load order #{0}: {1}", orderId, cause.getMessage());
                    Debugger.error("OrderDetailPanel.showOrder", message);
                    setMessage(message, FG_ERR);
                }
            }
        }.execute();
    }

    /**
     * Because clear() sets shownOrderId to -1, any fetch still running is dropped when it
     * finishes.
     */
    public void showEmpty() {
        clear();
        setMessage(" ", FG_LABEL);
    }

    /**
     * Called after the shown order was marked printed, sent or completed.
     */
    public void setOnOrderUpdatedCallback(Runnable callback) {
        // Only forwarded; this panel never runs the callback itself.
        productPanel.setOnOrderUpdatedCallback(callback);
    }

    private void clear() {
        // -1 matches no order id that showOrder passes to a worker, so any pending reply is
        // dropped.
        shownOrderId = -1;
        details = null;
        productsModel.clear();
        // Also resets the product panel, so no product of the previous order stays visible while
        // the next one loads.
        productPanel.showEmpty();
    }

    private void setMessage(String text, Color color) {
        lblMessage.setText(text);
        lblMessage.setForeground(color);
    }
}
