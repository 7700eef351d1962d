package com.galtero.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * STAND-IN for the app's native (JNI) PDF renderer, which is not available here. It hands on to
 * Apache PDFBox and renders with java.awt, so it works on the JVM (Robolectric), not on a device.
 * Sizes are in PDF points at zoom 1000 (= 100 %, one point per pixel).
 */
public class PDF {

	public static class Size {
		public int width;
		public int height;
	}

	private PDDocument document;
	private PDFRenderer renderer;

	public PDF(File file) {
		try {
			document = Loader.loadPDF(file);
			renderer = new PDFRenderer(document);
		} catch (IOException e) {
			document = null;
		}
	}

	/**
	 * Page size at zoom 1000 (crop box, turned by the page rotation); 0x0 if the file did not load.
	 */
	public synchronized void getPageSize(int page, Size out) {
		out.width = out.height = 0;
		if (document == null || page < 0 || page >= document.getNumberOfPages())
			return;
		PDPage p = document.getPage(page);
		PDRectangle box = p.getCropBox();
		int w = Math.round(box.getWidth());
		int h = Math.round(box.getHeight());
		boolean turned = p.getRotation() % 180 != 0;
		out.width = turned ? h : w;
		out.height = turned ? w : h;
	}

	/**
	 * Renders the size.width x size.height slice at (left, top) of the page drawn at zoom/1000 and
	 * returns its ARGB pixels row by row, or null on failure. Callers pass rotation 0; the page's
	 * own rotation is applied by PDFBox. jpegSizeLimit is not needed: PDFBox scales images itself.
	 */
	public synchronized int[] renderPage(int page, int zoom, int left, int top, int rotation, Size size, int jpegSizeLimit) {
		if (document == null || size.width <= 0 || size.height <= 0 || page < 0 || page >= document.getNumberOfPages())
			return null;
		try {
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			// PDFBox clears the page area with the background colour
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, size.width, size.height);
			g.translate(-left, -top);
			renderer.renderPageToGraphics(page, g, zoom / 1000f);
			g.dispose();
			return img.getRGB(0, 0, size.width, size.height, null, 0, size.width);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
