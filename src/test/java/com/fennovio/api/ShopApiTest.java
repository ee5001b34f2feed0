/*
 * Runs the API setting dialog, MainFrame's start-up, the project download dialog and ApiClient's
 * calls against an ApiStub shop that startShop starts once for the class and points ApiClient's
 * static URL and key at. Settings go through the DatabaseManager singleton, which every test
 * shares, so each test writes the settings it relies on before it starts. Tests that change
 * ApiClient.API_KEY or API_URL put them back in a finally block, because those fields are static
 * and later tests read them.
 */
package com.fennovio.api;

import static com.fennovio.TestSupport.KEY;
import static com.fennovio.TestSupport.closeMessageBox;
import static com.fennovio.TestSupport.find;
import static com.fennovio.TestSupport.onEdt;
import static com.fennovio.TestSupport.startShop;
import static com.fennovio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.db.DatabaseManager;
import com.fennovio.model.Order;
import com.fennovio.model.Product;
import com.fennovio.ui.ApiSettingsDialog;
import com.fennovio.ui.MainFrame;
import com.fennovio.ui.ProjectDownloadDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ApiStub;

/** The API setting, start-up and download jobs against the shop stand-in, and ApiClient's rules. */
class ShopApiTest {

    private static final DatabaseManager DB = DatabaseManager.getInstance();
    private static ApiStub shop;

    @BeforeAll
    static void startTheShop() throws Exception {
        shop = startShop();
    }

    @AfterAll
    static void stopTheShop() {
        // Clears the stored URL and key so later test classes don't start with this shop's
        // settings.
        DB.setSetting("apiurl", "");
        DB.setSetting("apikey", "");
        shop.stop();
    }

    @Test
    void apiSettingSaveTestsStoresAndHandsOnTheOrders() throws Exception {
        DB.setSetting("apiurl", "");
        DB.setSetting("apikey", "");
        AtomicReference<List<Order>> handed = new AtomicReference<>();
        // The callback only records the orders, so the test can tell whether Save handed them on.
        ApiSettingsDialog dialog = onEdt(() -> new ApiSettingsDialog(null, (url, orders) -> handed.set(orders)));
        onEdt(() -> {
            List<JTextField> fields = com.fennovio.TestSupport.all(dialog, JTextField.class, f -> true);
            // The trailing slash is kept on purpose: the stored URL must come back exactly as
            // typed, slash included.
            fields.get(0).setText(shop.apiUrl() + "/");
            fields.get(1).setText(KEY);
            find(dialog, JButton.class, b -> b.getText().equals("Save")).doClick();
        });
        // The orders may arrive after doClick returns, so the test polls for them instead of
        // asserting at once.
        waitFor("the orders handed on", 10_000, () -> handed.get() != null);
        assertEquals(6, handed.get().size());
        assertEquals(shop.apiUrl() + "/", DB.getSetting("apiurl"));
        assertEquals(KEY, DB.getSetting("apikey"));
        assertTrue(dialog.isSaved());
    }

    @Test
    void apiSettingWithAnEmptyKeyStoresNothing() throws Exception {
        DB.setSetting("apiurl", "http://old");
        DB.setSetting("apikey", "old-key");
        ApiSettingsDialog dialog = onEdt(() -> new ApiSettingsDialog(null, (url, orders) -> { }));
        onEdt(() -> {
            List<JTextField> fields = com.fennovio.TestSupport.all(dialog, JTextField.class, f -> true);
            fields.get(0).setText(shop.apiUrl());
            // A key of one space counts as empty.
            fields.get(1).setText(" ");
        });
        JButton save = onEdt(() -> find(dialog, JButton.class, b -> b.getText().equals("Save")));
        // The click is queued with invokeLater rather than run through onEdt: the modal message
        // box it opens would hold invokeAndWait until closed, and closeMessageBox closes it from
        // this thread.
        SwingUtilities.invokeLater(save::doClick);
        assertEquals("Please enter an API Key.", closeMessageBox());
        // The old values must survive, proving that a refused Save writes neither setting.
        assertEquals("http://old", DB.getSetting("apiurl"));
        assertEquals("old-key", DB.getSetting("apikey"));
    }

    @Test
    void storedSettingsLoadTheOrdersAtStartUp() throws Exception {
        DB.setSetting("apiurl", shop.apiUrl());
        DB.setSetting("apikey", KEY);
        MainFrame frame = onEdt(MainFrame::new);
        // The orders table is the one with six columns.
        JTable orders = onEdt(() -> find(frame, JTable.class, t -> t.getColumnCount() == 6));
        waitFor("the orders table", 10_000, () -> orders.getRowCount() == 6);
        assertEquals("#1001", onEdt(() -> orders.getValueAt(0, 0)));
        // Besides loading, start-up selects the first row.
        assertEquals(0, (int) onEdt(orders::getSelectedRow));
    }

    @Test
    void ordersThatFailToLoadShowTheShopsMessage() throws Exception {
        DB.setSetting("apiurl", shop.apiUrl());
        DB.setSetting("apikey", "wrong");
        try {
            SwingUtilities.invokeLater(MainFrame::new);
            // The expected text is the fixed prefix, a line break, then the shop's own error
            // message.
            assertEquals("Failed to load orders:\nInvalid API key", closeMessageBox());
        } finally {
            // Restored whatever the outcome, because the static key is shared with later tests.
            ApiClient.API_KEY = KEY;
        }
    }

    @Test
    void downloadWritesTheTarOfTheLinkSizeAndUnpacksIt(@TempDir Path dir) throws Exception {
        File tars = Files.createDirectory(dir.resolve("tars")).toFile();
        File orders = Files.createDirectory(dir.resolve("orders")).toFile();
        DB.setSetting("tar_folder", tars.getAbsolutePath());
        DB.setSetting("order_folder", orders.getAbsolutePath());
        Product product = new Product();
        product.setName("Bolsas tela");
        product.setProjectID("504");

        ProjectDownloadDialog dialog = onEdt(() -> new ProjectDownloadDialog(null, product, "Print/Studio", "1004"));
        JButton download = onEdt(() -> find(dialog, JButton.class, b -> b.getText().equals("Download")));
        // The Download button stays hidden until the link has been fetched.
        waitFor("the download link", 10_000, download::isVisible);
        SwingUtilities.invokeLater(download::doClick);
        assertEquals("Download completed", closeMessageBox());

        // Expected name: "Print/Studio" with "/" replaced by "_", as Util.safeFilename does, then
        // "-" and project ID 504, giving "Print_Studio-504.tar".
        File tar = new File(tars, "Print_Studio-504.tar");
        // The byte count of the written tar must equal the size that the shop's link reports.
        assertEquals(ApiClient.getDownloadLink("504").getSize(), tar.length());
        // The tar is unpacked into a folder named like the tar without ".tar".
        assertTrue(new File(orders, "Print_Studio-504/product.json").isFile());
    }

    @Test
    void shopFailuresComeBackWithTheShopsMessage() throws Exception {
        ApiClient.API_KEY = "wrong";
        try {
            ApiClient.ApiResponse reply = ApiClient.fetchOrders();
            // fetchOrders reports a failure in its reply rather than throwing.
            assertFalse(reply.isSuccess());
            assertEquals("Invalid API key", reply.getMessage());
        } finally {
            ApiClient.API_KEY = KEY;
        }
        // markOrderPrinted and getDownloadLink throw instead, with the shop's message as the
        // exception message.
        Exception unknown = assertThrows(Exception.class, () -> ApiClient.markOrderPrinted(999));
        assertEquals("Order not found", unknown.getMessage());
        Exception noProject = assertThrows(Exception.class, () -> ApiClient.getDownloadLink("999"));
        assertEquals("Project not found", noProject.getMessage());
    }

    @Test
    void orderPageIsOnTheApiHostOrMissingWithoutUrl() {
        String url = ApiClient.API_URL;
        try {
            ApiClient.API_URL = "https://shop.example:8443/wp-json/dtf/v1/";
            assertEquals("https://shop.example:8443/wp-admin/post.php?post=42&action=edit",
                    ApiClient.getOrderDetailsWebUrl(42));
            ApiClient.API_URL = " ";
            // A blank API_URL gives null, not a link.
            assertNull(ApiClient.getOrderDetailsWebUrl(42));
        } finally {
            ApiClient.API_URL = url;
        }
    }
}
