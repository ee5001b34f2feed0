package com.fennovio.ui;

import static com.fennovio.TestSupport.closeMessageBox;
import static com.fennovio.TestSupport.find;
import static com.fennovio.TestSupport.onEdt;
import static com.fennovio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.util.SoundPlayer;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up, Folders, Notification Settings, Language and Debugger, as MainFrame joins them. */
class SettingsJobsTest {

    private static final DatabaseManager DB = DatabaseManager.getInstance();

    @BeforeAll
    static void noShopConfigured() {
        DB.setSetting("apiurl", "");
        DB.setSetting("apikey", "");
        DB.setSetting("language", "en");
        DB.setSetting("showdebugger", "false");
    }

    @Test
    void startWithoutApiKeyShowsTheMissingKeyCard() throws Exception {
        MainFrame frame = onEdt(MainFrame::new);
        assertTrue(onEdt(() -> find(frame, NoApiKeyPanel.class, p -> true).isVisible()));
        assertFalse(onEdt(() -> find(frame, OrdersPanel.class, p -> true).isVisible()));
        assertNull(DB.getSetting("never-stored"));
    }

    @Test
    void chosenFoldersAreSavedAndShownAgain(@TempDir Path dir) throws Exception {
        File orders = Files.createDirectory(dir.resolve("orders")).toFile();
        FolderSettingsDialog dialog = onEdt(() -> new FolderSettingsDialog(null));
        JButton select = onEdt(() -> find(dialog, JButton.class, b -> b.getText().equals("Select")));
        SwingUtilities.invokeLater(select::doClick);
        waitFor("the folder chooser", 10_000, () -> chooser() != null);
        onEdt(() -> {
            JFileChooser chooser = chooser();
            chooser.setSelectedFile(orders);
            chooser.approveSelection();
        });
        waitFor("the saved folder", 5_000, () -> orders.getAbsolutePath().equals(DB.getSetting("order_folder")));

        FolderSettingsDialog reopened = onEdt(() -> new FolderSettingsDialog(null));
        assertFalse(onEdt(() -> com.fennovio.TestSupport.all(reopened, JLabel.class,
                l -> l.getText().equals(orders.getAbsolutePath())).isEmpty()));
    }

    private static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !com.fennovio.TestSupport.all(w, JFileChooser.class, c -> true).isEmpty()) {
                return find(w, JFileChooser.class, c -> true);
            }
        }
        return null;
    }

    @Test
    void notificationSettingsAreSavedAndPlayAlarmPlaysOnce() throws Exception {
        NotificationSettingsDialog dialog = onEdt(() -> new NotificationSettingsDialog(null));
        onEdt(() -> {
            JCheckBox alarm = find(dialog, JCheckBox.class, c -> true);
            if (!alarm.isSelected()) alarm.doClick();
            find(dialog, JRadioButton.class, r -> r.getText().equals("Repeat X Times:")).doClick();
            find(dialog, JSpinner.class, s -> true).setValue(7);
            find(dialog, JButton.class, b -> b.getText().equals("Save")).doClick();
        });
        assertEquals("true", DB.getSetting("alarm_enabled"));
        assertEquals("0", DB.getSetting("alarm_repeat_mode"));
        assertEquals("7", DB.getSetting("alarm_repeat_count"));

        NotificationSettingsDialog reopened = onEdt(() -> new NotificationSettingsDialog(null));
        assertEquals(7, onEdt(() -> find(reopened, JSpinner.class, s -> true).getValue()));
        onEdt(() -> {
            find(reopened, JRadioButton.class, r -> r.getText().equals("Repeat Until Closed")).doClick();
            find(reopened, JButton.class, b -> b.getText().equals("Save")).doClick();
        });
        assertEquals("1", DB.getSetting("alarm_repeat_mode"));
        NotificationSettingsDialog third = onEdt(() -> new NotificationSettingsDialog(null));
        assertFalse(onEdt(() -> find(third, JSpinner.class, s -> true).isEnabled()));

        CountDownLatch played = new CountDownLatch(2);
        SoundPlayer.setCallbacks(played::countDown, played::countDown);
        onEdt(() -> find(third, JButton.class, b -> b.getText().equals("Play Alarm")).doClick());
        assertTrue(played.await(10, TimeUnit.SECONDS), "the alarm started and ended");
    }

    @Test
    void languageChoiceIsStoredWithTheRestartNotice() throws Exception {
        MainFrame frame = onEdt(MainFrame::new);
        JRadioButtonMenuItem spanish = onEdt(() -> find(frame.getJMenuBar(),
                JRadioButtonMenuItem.class, i -> i.getText().equals("Español")));
        try {
            SwingUtilities.invokeLater(spanish::doClick);
            assertEquals("Language changed. Please restart the application to apply changes.", closeMessageBox());
            assertEquals("es", DB.getSetting("language"));
        } finally {
            DB.setSetting("language", "en");
        }
    }

    @Test
    void debuggerChoiceIsKeptAndEachLineShownAndWrittenToItsFile() throws Exception {
        MainFrame frame = onEdt(MainFrame::new);
        onEdt(() -> find(frame.getJMenuBar(), JMenuItem.class,
                i -> i.getText().equals("Show Debugger")).doClick());
        assertEquals("true", DB.getSetting("showdebugger"));

        Debugger.log("Test", "line-ok");
        Debugger.error("Test", "line-bad");
        JTextPane pane = onEdt(() -> find(frame, JTextPane.class, p -> true));
        waitFor("both lines in the pane", 5_000, () -> pane.getText().contains("line-bad"));
        onEdt(() -> {
            StyledDocument doc = pane.getStyledDocument();
            String text = pane.getText();
            assertTrue(SwingUtilities.getAncestorOfClass(JScrollPane.class, pane).getParent().isVisible());
            assertEquals(Color.BLACK, StyleConstants.getForeground(
                    doc.getCharacterElement(text.indexOf("line-ok")).getAttributes()));
            assertEquals(Color.RED, StyleConstants.getForeground(
                    doc.getCharacterElement(text.indexOf("line-bad")).getAttributes()));
        });
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(Files.readString(Path.of("logs", "logs_" + day + ".txt")).contains("[Test] line-ok"));
        assertTrue(Files.readString(Path.of("logs", "errors_" + day + ".txt")).contains("[Test] line-bad"));

        MainFrame restarted = onEdt(MainFrame::new);
        assertFalse(onEdt(() -> com.fennovio.TestSupport.all(restarted.getJMenuBar(),
                JMenuItem.class, i -> i.getText().equals("Hide Debugger")).isEmpty()));
        DB.setSetting("showdebugger", "false");
    }
}
