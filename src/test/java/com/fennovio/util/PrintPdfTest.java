package com.fennovio.util;

import static com.fennovio.TestSupport.find;
import static com.fennovio.TestSupport.onEdt;
import static com.fennovio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.db.DatabaseManager;
import com.fennovio.model.Product;
import com.fennovio.model.ProjectManifest;
import com.fennovio.ui.CreatePDFDialog;
import com.fennovio.ui.PDFPreparationDialog;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Create PDF job through its dialogs, and the layout rules of generatePDF. */
class PrintPdfTest {

    private static final float POINTS_PER_MM = 72f / 25.4f;

    @TempDir
    Path dir;

    /** product.json for a roll of the given width with 5 mm margins, and its two PNG images. */
    private ProjectManifest project(double rollWidth, int logoCount, int starCount) throws Exception {
        writePng("logo.png", Color.RED);
        writePng("star.png", Color.BLUE);
        String json = "{\"info\":{\"customer_name\":\"Ana\",\"product_name\":\"Shirts\",\"roll_width\":" + rollWidth
                + ",\"margin\":5,\"total_price\":10.5,\"extra\":1},\"images\":["
                + "{\"filename\":\"logo.png\",\"extension\":\"png\",\"count\":" + logoCount
                + ",\"dpi\":300,\"mm_width\":40,\"mm_height\":40},"
                + "{\"filename\":\"star.png\",\"extension\":\"png\",\"count\":" + starCount
                + ",\"dpi\":300,\"mm_width\":40,\"mm_height\":20}]}";
        Files.writeString(dir.resolve("product.json"), json);
        return new ObjectMapper().readValue(json, ProjectManifest.class);
    }

    private void writePng(String name, Color color) throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(1);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) image.setRGB(x, y, color.getRGB() ^ noise.nextInt(64));
        }
        ImageIO.write(image, "png", dir.resolve(name).toFile());
    }

    private File generate(ProjectManifest manifest, boolean start, boolean end, boolean cache) throws Exception {
        return PDFGenerator.generatePDF(manifest, dir.toFile(), "Ana-9.tar", 2f, start, end, "Ana - Shirts", 12,
                cache, message -> { });
    }

    @Test
    void createPdfWritesTheSheetAsWideAsTheRollAndRemembersTheOptions() throws Exception {
        project(200, 2, 1);
        Product product = new Product();
        product.setName("Shirts");
        product.setProjectID("9");
        CreatePDFDialog dialog = onEdt(() -> new CreatePDFDialog(null, product, "Ana", "1", "Ana-9.tar", dir.toFile()));
        JTextArea log = onEdt(() -> find(dialog, JTextArea.class, a -> true));
        assertTrue(onEdt(() -> log.getText()).contains("logo.png | Ext: png | Count: 2 | DPI: 300 | Size: 40.00x40.00 mm"));

        onEdt(() -> find(dialog, JButton.class, b -> b.getText().equals("Generate PDF")).doClick());
        waitFor("the PDF", 20_000, () -> log.getText().contains("SUCCESS: PDF saved to"));
        try (PDDocument pdf = PDDocument.load(dir.resolve("Ana-9.pdf").toFile())) {
            assertEquals(200 * POINTS_PER_MM, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
        }
        assertEquals("true", DatabaseManager.getInstance().getSetting("pdf_generate_use_cache"));
        assertEquals("20", DatabaseManager.getInstance().getSetting("pdf_generate_font_size"));
    }

    @Test
    void withoutProductJsonGenerateStaysDisabled() throws Exception {
        CreatePDFDialog dialog = onEdt(() -> new CreatePDFDialog(null, null, "Ana", "1", "Ana-9.tar", dir.toFile()));
        assertFalse(onEdt(() -> find(dialog, JButton.class, b -> b.getText().equals("Generate PDF")).isEnabled()));
    }

    @Test
    void preparationShowsAMissingOrderFolder() throws Exception {
        Files.createFile(dir.resolve("Ana-9.tar"));
        PDFPreparationDialog dialog = onEdt(() -> new PDFPreparationDialog(null, null, "Ana", "1", null,
                "Ana-9.tar", dir.toString(), dir.resolve("missing").toString()));
        JLabel status = onEdt(() -> find(dialog, JLabel.class, l -> true));
        waitFor("the error", 10_000, () -> status.getText().equals("Order folder does not exist."));
    }

    @Test
    void everyCopyIsPlacedAndRowsWrapInsideTheMargin() throws Exception {
        // 100 mm roll, 5 mm margins, 2 mm spacing: two 40 mm images fit a row, the third wraps.
        File pdf = generate(project(100, 3, 2), false, false, true);
        try (PDDocument document = PDDocument.load(pdf)) {
            PDPage page = document.getPage(0);
            assertEquals(5, drawnImages(page));
            // Rows: 40 (logo, logo), 40 (logo, star), 20 (star), with 2 mm between them.
            assertEquals((5 + 40 + 2 + 40 + 2 + 20 + 5) * POINTS_PER_MM, page.getMediaBox().getHeight(), 0.01);
        }
        // 260 mm roll: six 40 mm logos with 2 mm spacing end exactly at the right margin, in one row.
        try (PDDocument document = PDDocument.load(generate(project(260, 6, 0), false, false, true))) {
            assertEquals((5 + 40 + 5) * POINTS_PER_MM, document.getPage(0).getMediaBox().getHeight(), 0.01);
        }
    }

    @Test
    void infoLineOnlyWhereAsked() throws Exception {
        ProjectManifest manifest = project(100, 1, 0);
        assertEquals(2, infoLines(generate(manifest, true, true, true)));
        assertEquals(1, infoLines(generate(manifest, false, true, true)));
        assertEquals(0, infoLines(generate(manifest, false, false, true)));
    }

    @Test
    void infoLineKeepsLettersOutsideWindows1252() throws Exception {
        File pdf = PDFGenerator.generatePDF(project(100, 1, 0), dir.toFile(), "Ana-9.tar", 2f, true, false,
                "Łucja Żak - Shirts", 12, true, message -> { });
        try (PDDocument document = PDDocument.load(pdf)) {
            assertTrue(new PDFTextStripper().getText(document).contains("Łucja Żak - Shirts"));
        }
    }

    @Test
    void cachedImagesMakeASmallerFile() throws Exception {
        ProjectManifest manifest = project(300, 6, 6);
        long uncached = generate(manifest, true, true, false).length();
        long cached = generate(manifest, true, true, true).length();
        assertTrue(cached * 3 < uncached, cached + " bytes cached, " + uncached + " uncached");
    }

    @Test
    void aMissingImageFileIsNamed() throws Exception {
        ProjectManifest manifest = project(100, 1, 1);
        Files.delete(dir.resolve("star.png"));
        Exception e = assertThrows(Exception.class, () -> generate(manifest, true, true, true));
        assertTrue(e.getMessage().contains("star.png"), e.getMessage());
    }

    private static int drawnImages(PDPage page) throws Exception {
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        return (int) parser.getTokens().stream()
                .filter(t -> t instanceof Operator && ((Operator) t).getName().equals("Do")).count();
    }

    private static int infoLines(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document).split("Ana - Shirts", -1).length - 1;
        }
    }
}
