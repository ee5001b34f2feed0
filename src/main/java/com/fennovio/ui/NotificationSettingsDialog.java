/*
 * Modal dialog for editing the alarm settings, stored as three string settings through
 * DatabaseManager. The constructor builds the form, then loadSettings fills it from storage,
 * applying defaults for missing keys, and calls updateState. Save writes all three keys and closes
 * the dialog; Cancel closes it without writing. updateState keeps the repeat controls enabled only
 * when the alarm is on, and the count spinner only in repeat-X mode.
 */
package com.fennovio.ui;

import com.fennovio.db.DatabaseManager;
import com.fennovio.util.SoundPlayer;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class NotificationSettingsDialog extends JDialog {

    /**
     * Setting keys, public so that code reading the alarm settings elsewhere uses the same names
     * as the ones this dialog writes.
     */
    public static final String KEY_ALARM_ENABLED = "alarm_enabled";
    public static final String KEY_ALARM_REPEAT_MODE = "alarm_repeat_mode"; // 0 = X times, 1 = Until Closed
    public static final String KEY_ALARM_REPEAT_COUNT = "alarm_repeat_count";

    private final JCheckBox chkSoundAlarm;
    private final JRadioButton radioRepeatX;
    private final JRadioButton radioRepeatUntilClosed;
    private final JSpinner spinnerRepeatCount;

    public NotificationSettingsDialog(JFrame parent) {
        super(parent, Translator.get("Notification Settings"), true);
        setSize(500, 320);
        setLocationRelativeTo(parent);
        setResizable(false);

        Color bg = new Color(0x1A1A2E);
        Color fg = new Color(0xDFE6E9);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(bg);
        contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 10, 8, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;

        // Sound Alarm Checkbox
        chkSoundAlarm = new JCheckBox(Translator.get("Sound Alarm"));
        chkSoundAlarm.setBackground(bg);
        chkSoundAlarm.setForeground(fg);
        chkSoundAlarm.setFont(new Font("Segoe UI", Font.BOLD, 13));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        contentPanel.add(chkSoundAlarm, gbc);

        // Radio buttons for repeat mode
        ButtonGroup group = new ButtonGroup();
        radioRepeatX = new JRadioButton(Translator.get("Repeat X Times:"));
        radioRepeatX.setBackground(bg);
        radioRepeatX.setForeground(fg);
        
        radioRepeatUntilClosed = new JRadioButton(Translator.get("Repeat Until Closed"));
        radioRepeatUntilClosed.setBackground(bg);
        radioRepeatUntilClosed.setForeground(fg);
        
        group.add(radioRepeatX);
        group.add(radioRepeatUntilClosed);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        contentPanel.add(radioRepeatX, gbc);

        // Default of 3 repeats, limited to 1 through 99 in steps of 1 when the user changes it
        // with the arrows.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(3, 1, 99, 1);
        spinnerRepeatCount = new JSpinner(spinnerModel);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        contentPanel.add(spinnerRepeatCount, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        contentPanel.add(radioRepeatUntilClosed, gbc);

        // Preview Button (Thử âm báo)
        JButton btnPlay = new JButton(Translator.get("Play Alarm"));
        // The preview always plays the alarm once, whatever repeat settings are currently chosen
        // in the form.
        btnPlay.addActionListener(e -> SoundPlayer.playAlarm(1));
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        contentPanel.add(btnPlay, gbc);

        // Vertical filler
        gbc.gridy = 4;
        // The glue takes all extra vertical space, which keeps the controls packed at the top of
        // the fixed-size dialog.
        gbc.weighty = 1.0;
        contentPanel.add(Box.createVerticalGlue(), gbc);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBackground(new Color(0x16213E));
        
        JButton btnCancel = new JButton(Translator.get("Cancel"));
        btnCancel.addActionListener(e -> dispose());
        
        JButton btnSave = new JButton(Translator.get("Save"));
        btnSave.addActionListener(e -> saveSettings());

        buttonPanel.add(btnCancel);
        buttonPanel.add(btnSave);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Runs once the controls exist, and before the listeners below are attached.
        loadSettings();

        // Add listeners to enable/disable states
        chkSoundAlarm.addActionListener(e -> updateState());
        radioRepeatX.addActionListener(e -> updateState());
        radioRepeatUntilClosed.addActionListener(e -> updateState());
    }

    private void loadSettings() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        
        String enabledStr = dbm.getSetting(KEY_ALARM_ENABLED);
        // A missing value counts as enabled; a stored value other than "true" in any case disables
        // the alarm.
        boolean enabled = enabledStr == null || Boolean.parseBoolean(enabledStr); // Default is true
        chkSoundAlarm.setSelected(enabled);

        String modeStr = dbm.getSetting(KEY_ALARM_REPEAT_MODE);
        // A missing value means repeat-X mode; any stored number other than 0 selects
        // repeat-until-closed.
        int mode = modeStr == null ? 0 : Integer.parseInt(modeStr); // 0 is Times X, 1 is Until Closed
        if (mode == 0) {
            radioRepeatX.setSelected(true);
        } else {
            radioRepeatUntilClosed.setSelected(true);
        }

        String countStr = dbm.getSetting(KEY_ALARM_REPEAT_COUNT);
        // Three repeats are used when nothing has been saved yet.
        int count = countStr == null ? 3 : Integer.parseInt(countStr);
        spinnerRepeatCount.setValue(count);

        updateState();
    }

    private void saveSettings() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        dbm.setSetting(KEY_ALARM_ENABLED, String.valueOf(chkSoundAlarm.isSelected()));
        // Mode is saved as 0 or 1, matching the way loadSettings reads it back.
        dbm.setSetting(KEY_ALARM_REPEAT_MODE, String.valueOf(radioRepeatX.isSelected() ? 0 : 1));
        dbm.setSetting(KEY_ALARM_REPEAT_COUNT, spinnerRepeatCount.getValue().toString());
        dispose();
    }

    /**
     * For example, with the alarm on and repeat-until-closed chosen, both radios stay enabled but
     * the spinner is disabled; turning the alarm off disables all three controls.
     */
    private void updateState() {
        boolean enabled = chkSoundAlarm.isSelected();
        radioRepeatX.setEnabled(enabled);
        radioRepeatUntilClosed.setEnabled(enabled);
        spinnerRepeatCount.setEnabled(enabled && radioRepeatX.isSelected());
    }
}
