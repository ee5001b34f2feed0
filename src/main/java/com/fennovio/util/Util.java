package com.fennovio.util;

import com.fennovio.log.Debugger;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Small helpers shared by the screens: browser, tar extraction and file name and size texts.
 */
public final class Util {

    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

    private Util() {
    }

    /**
     * Opens the URL in the default browser; where java.awt.Desktop can't browse, xdg-open is
     * asked instead. A failure is logged, not thrown.
     */
    public static void openInBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                // xdg-open is started but not waited for, so a failure inside it is not logged.
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception e) {
            Debugger.error("Util.openInBrowser", Translator.get("Could not open {0}: {1}", url, e.getMessage()));
        }
    }

    /**
     * Unpacks every folder and file of the tar under destDir.
     */
    public static void extractTar(File tar, File destDir) throws IOException {
        Path dest = destDir.toPath();
        try (InputStream in = new BufferedInputStream(Files.newInputStream(tar.toPath()));
             TarArchiveInputStream tarIn = new TarArchiveInputStream(in)) {
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextEntry()) != null) {
                Path target = entry.resolveIn(dest);
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created for files whose folder has no entry of its own or
                    // comes later in the tar.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes from tarIn and overwrites a file
                    // already there.
                    Files.copy(tarIn, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Replaces each character that Windows or Linux does not allow in a file name with "_".
     */
    public static String safeFilename(String name) {
        // Replaces < > : " / \ | ? * and control characters 0–31. For example, "Print/Studio"
        // becomes "Print_Studio".
        return name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_");
    }

    /**
     * A readable size: bytes below 1 KB, else one decimal in the largest unit below 1024, e.g.
     * "512 B", "1.5 KB", "2.3 MB".
     */
    public static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Example: 1536 bytes gives 1.5 KB, and 2411724 gives 2.3 MB.
        double value = bytes / 1024.0;
        int unit = 0;
        // Division stops at TB, so larger sizes read as e.g. "2048.0 TB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }
}
