package com.fennovio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the download, file naming and alarm jobs rest on. */
class UtilAndSoundTest {

    @Test
    void extractTarUnpacksFoldersAndFiles(@TempDir Path dir) throws Exception {
        File tar = dir.resolve("p.tar").toFile();
        byte[] json = "{\"info\":{}}".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = Files.newOutputStream(tar.toPath());
             TarArchiveOutputStream tarOut = new TarArchiveOutputStream(out)) {
            tarOut.putArchiveEntry(new TarArchiveEntry("images/"));
            tarOut.closeArchiveEntry();
            TarArchiveEntry file = new TarArchiveEntry("images/product.json");
            file.setSize(json.length);
            tarOut.putArchiveEntry(file);
            tarOut.write(json);
            tarOut.closeArchiveEntry();
        }
        File dest = Files.createDirectory(dir.resolve("out")).toFile();
        Util.extractTar(tar, dest);
        assertEquals("{\"info\":{}}", Files.readString(dest.toPath().resolve("images/product.json")));
    }

    @Test
    void safeFilenameAndSizeTexts() {
        assertEquals("a_b_c_d_e_f_g_h_i_ Ñ.tar", Util.safeFilename("a<b>c:d\"e/f\\g|h?i* Ñ.tar"));
        assertEquals("512 B", Util.size(512));
        assertEquals("1.5 KB", Util.size(1536));
        assertEquals("2.3 MB", Util.size(2_411_725));
        assertEquals("1024.0 TB", Util.size(1L << 50));
    }

    @Test
    void alarmRunsItsCallbacksAndStopsWhenAskedOrReplaced() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        SoundPlayer.setCallbacks(() -> events.add("start"), () -> events.add("stop"));

        SoundPlayer.playAlarm(1);
        waitForEvents(events, 2);
        assertEquals(List.of("start", "stop"), events);

        events.clear();
        SoundPlayer.playAlarm(-1);
        waitForEvents(events, 1);
        Thread.sleep(1500);
        assertEquals(List.of("start"), events, "repeats until stopped");
        SoundPlayer.playAlarm(1);
        waitForEvents(events, 4);
        assertEquals(List.of("start", "stop", "start", "stop"), events, "the playing alarm ends first");

        events.clear();
        SoundPlayer.playAlarm(-1);
        waitForEvents(events, 1);
        SoundPlayer.stopAlarm();
        assertEquals(List.of("start", "stop"), events);
    }

    private static void waitForEvents(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) Thread.sleep(25);
        assertTrue(events.size() >= count, "callbacks seen: " + events);
    }
}
