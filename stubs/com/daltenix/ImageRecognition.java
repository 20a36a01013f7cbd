// Stand-in for the DalteNix (CraftAR) AR SDK: base of the image recognition services. Holds the
// listener and search-controller interfaces and the frame comparison the stand-in recognises with:
// both images are scaled down to a small grid and match when their mean colour difference is
// under a threshold (system property daltenix.match.threshold, 0..1, default 0.1).
package com.daltenix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public abstract class ImageRecognition {

	public interface SetCollectionListener {
		void collectionReady();

		void setCollectionFailed(DalteNixError error);
	}

	/** What the finder hands each camera frame (the bytes of an encoded image) to. */
	public interface SearchController {
		void search(byte[] frame);
	}

	private static final int GRID = 16;

	/** Decodes an encoded frame; null when the bytes are no image. */
	static BufferedImage decode(byte[] frame) {
		try {
			return frame == null ? null : ImageIO.read(new ByteArrayInputStream(frame));
		} catch (IOException e) {
			return null;
		}
	}

	static boolean matches(BufferedImage frame, BufferedImage reference) {
		if (frame == null || reference == null) {
			return false;
		}
		double threshold = Double.parseDouble(System.getProperty("daltenix.match.threshold", "0.1"));
		return difference(grid(frame), grid(reference)) < threshold;
	}

	/** Mean absolute difference of the RGB channels of two grids, from 0 (same) to 1. */
	private static double difference(int[] a, int[] b) {
		long sum = 0;
		for (int i = 0; i < a.length; i++) {
			for (int shift = 0; shift <= 16; shift += 8) {
				sum += Math.abs(((a[i] >> shift) & 0xff) - ((b[i] >> shift) & 0xff));
			}
		}
		return sum / (255.0 * 3 * a.length);
	}

	/** Averages the image over a GRID x GRID raster of cells (area average, RGB). */
	private static int[] grid(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		int[] out = new int[GRID * GRID];
		for (int gy = 0; gy < GRID; gy++) {
			for (int gx = 0; gx < GRID; gx++) {
				int x0 = gx * w / GRID, x1 = Math.max(x0 + 1, (gx + 1) * w / GRID);
				int y0 = gy * h / GRID, y1 = Math.max(y0 + 1, (gy + 1) * h / GRID);
				long r = 0, g = 0, b = 0, n = 0;
				for (int y = y0; y < y1 && y < h; y++) {
					for (int x = x0; x < x1 && x < w; x++) {
						int p = img.getRGB(x, y);
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
						n++;
					}
				}
				n = Math.max(n, 1);
				out[gy * GRID + gx] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			}
		}
		return out;
	}
}
