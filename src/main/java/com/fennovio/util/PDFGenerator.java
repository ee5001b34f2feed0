package com.fennovio.util;

import com.fennovio.model.ProjectManifest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Builds the print sheet of a project for a DTF roll: one page as wide as the roll and as tall as
 * its content, the manifest's images laid out in rows inside the margin.
 */
public final class PDFGenerator {

    /**
     * 72 points per inch over 25.4 mm per inch, so 1 mm is about 2.835 pt and a 600 mm roll is
     * about 1700.8 pt wide.
     */
    private static final float POINTS_PER_MM = 72f / 25.4f;
    /** Points by which the float sums of a row may pass the margin and still fit: far below a printed dot. */
    private static final float FIT_TOLERANCE = 0.1f;
    /** PDFBox's own Helvetica-compatible font, with the letters of names outside Windows-1252. */
    private static final String INFO_FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    private PDFGenerator() {
    }

    /**
     * Lays out every image of the manifest (file destDir/filename) count times at its size, left
     * to right with spacingMm between images and rows, and infoText above the first row and/or
     * below the last. Saves destDir/&lt;tarFileName less .tar&gt;.pdf and returns it.
     *
     * @param useImageCache embed each image file once and draw it at all of its places, instead
     *                      of embedding it again for every place
     */
    public static File generatePDF(ProjectManifest manifest, File destDir, String tarFileName, float spacingMm,
                                   boolean infoAtStart, boolean infoAtEnd, String infoText, int fontSize,
                                   boolean useImageCache, Consumer<String> progress) throws Exception {
        ProjectManifest.Info info = manifest.getInfo();
        float pageWidth = mm(info != null ? info.getRollWidth() : 0);
        float margin = mm(info != null ? info.getMargin() : 0);
        float spacing = mm(spacingMm);
        // The text line takes 1.2 times the font size, e.g. 14.4 pt for 12 pt text.
        float lineHeight = fontSize * 1.2f;

        // Each placement's top-left corner, in points from the page's top-left corner.
        List<Placement> placements = new ArrayList<>();
        // The first row starts below the top margin, and also below one text line and one spacing
        // when infoText goes at the start.
        float top = margin + (infoAtStart ? lineHeight + spacing : 0);
        float x = margin;
        float rowHeight = 0;
        List<ProjectManifest.ProjectImageInfo> images =
                manifest.getImages() != null ? manifest.getImages() : List.of();
        for (ProjectManifest.ProjectImageInfo image : images) {
            float w = mm(image.getMmWidth());
            float h = mm(image.getMmHeight());
            for (int i = 0; i < image.getCount(); i++) {
                // A row wraps only once it holds an image (x > margin). So an image wider than the
                // space between the margins is still placed, alone in its own row, and is never
                // skipped.
                if (x > margin && x + w > pageWidth - margin + FIT_TOLERANCE) {
                    top += rowHeight + spacing;
                    x = margin;
                    rowHeight = 0;
                }
                placements.add(new Placement(image, x, top, w, h));
                // Spacing is added after every image, so only the gaps between images count toward
                // the fit check.
                x += w + spacing;
                rowHeight = Math.max(rowHeight, h);
            }
        }
        // With no placements rowHeight stays 0, so the content ends where the first row would have
        // started.
        float contentBottom = top + rowHeight;
        // Example: 5 mm margins, 3 mm spacing, 12 pt text at both ends and one 100 mm row give
        // 14.2 + 14.4 + 8.5 + 283.5 + 8.5 + 14.4 + 14.2 = about 357.7 pt.
        float pageHeight = contentBottom + (infoAtEnd ? spacing + lineHeight : 0) + margin;
        progress.accept(Translator.get("Page: {0} x {1} mm, {2} images to place",
                String.format(Locale.US, "%.1f", pageWidth / POINTS_PER_MM),
                String.format(Locale.US, "%.1f", pageHeight / POINTS_PER_MM), placements.size()));

        // The suffix test ignores case, so "Job.TAR" gives Job.pdf; a name without .tar keeps its
        // whole name.
        String baseName = tarFileName.toLowerCase().endsWith(".tar")
                ? tarFileName.substring(0, tarFileName.length() - 4) : tarFileName;
        File pdfFile = new File(destDir, baseName + ".pdf");

        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(pageWidth, pageHeight));
            document.addPage(page);
            Map<String, PDImageXObject> cache = new HashMap<>();
            // The font is loaded only when a text line will be written. When neither flag is set
            // it stays null, and writeLine is never called.
            PDFont font = infoAtStart || infoAtEnd ? loadFont(document) : null;
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                if (infoAtStart) {
                    // PDF y runs up from the bottom edge, so the baseline sits one font size below
                    // the top margin.
                    writeLine(content, font, infoText, fontSize, margin, pageHeight - margin - fontSize);
                }
                for (Placement p : placements) {
                    // The cache is keyed by file name. Without it, each placement embeds its own
                    // copy of the file, even for the same image.
                    PDImageXObject xObject = useImageCache ? cache.get(p.image.getFilename()) : null;
                    if (xObject == null) {
                        xObject = loadImage(document, destDir, p.image.getFilename(), progress);
                        if (useImageCache) {
                            cache.put(p.image.getFilename(), xObject);
                        }
                    }
                    // Converts from the top-left origin of the placements to PDF's bottom-left
                    // origin. The image's lower edge is pageHeight − top − height.
                    content.drawImage(xObject, p.x, pageHeight - p.top - p.height, p.width, p.height);
                }
                if (infoAtEnd) {
                    // The baseline sits one spacing plus one font size below the lowest image.
                    writeLine(content, font, infoText, fontSize, margin,
                            pageHeight - contentBottom - spacing - fontSize);
                }
            }
            progress.accept(Translator.get("Saving PDF..."));
            document.save(pdfFile);
        }
        return pdfFile;
    }

    /**
     * A missing file stops the whole sheet. createFromFileByContent chooses the image format from
     * the file's bytes, not from its name.
     */
    private static PDImageXObject loadImage(PDDocument document, File dir, String filename, Consumer<String> progress)
            throws Exception {
        File file = new File(dir, filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(Translator.get("Image file not found: {0}", file.getAbsolutePath()));
        }
        progress.accept(Translator.get("Loading image {0}", filename));
        return PDImageXObject.createFromFileByContent(file, document);
    }

    private static PDFont loadFont(PDDocument document) throws Exception {
        // The font comes from the PDFBox jar, so this needs no system fonts.
        try (InputStream in = PDDocument.class.getResourceAsStream(INFO_FONT)) {
            return PDType0Font.load(document, in);
        }
    }

    private static void writeLine(PDPageContentStream content, PDFont font, String text, int fontSize, float x,
                                  float baseline) throws Exception {
        content.beginText();
        content.setFont(font, fontSize);
        content.newLineAtOffset(x, baseline);
        content.showText(text != null ? text : "");
        content.endText();
    }

    private static float mm(double millimetres) {
        // The value is narrowed to float before the multiply, as are all page coordinates.
        return (float) millimetres * POINTS_PER_MM;
    }

    /**
     * x and top are points from the page's top-left corner. width and height are in points.
     */
    private record Placement(ProjectManifest.ProjectImageInfo image, float x, float top, float width,
                             float height) {
    }
}
