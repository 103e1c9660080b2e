package com.galsavel.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, columns across and rows down.
 */
public final class SpriteSheet {
	public Image image;

	/**
	 * Size of one frame.
	 */
	public int width, height;

	public int frameCount;

	protected SpriteSheet(Image image, int columns, int rows) {
		this.image = image;
		width = image.getWidth() / columns;
		height = image.getHeight() / rows;
		frameCount = columns * rows;
	}

	/**
	 * Loads "/name.png"; null when it cannot be loaded.
	 */
	public static final SpriteSheet load(String name, int columns, int rows) {
		Image image = ImageLoader.loadImage(name);

		return image == null ? null : new SpriteSheet(image, columns, rows);
	}

	/**
	 * Loads the indexed colour image "/name.png" with its palette entries from firstEntry on
	 * replaced by the RGB triples in palette; null when it cannot be loaded.
	 */
	public static final SpriteSheet loadPalettized(
		String name, int columns, int rows, int firstEntry, byte[] palette) {

		try {
			InputStream in = SpriteSheet.class.getResourceAsStream("/" + name + ".png");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;

			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}

			in.close();

			byte[] png = bytes.toByteArray();

			// Chunks follow the 8 byte signature: length, type, data, then the CRC of type and
			// data.
			for (int pos = 8; pos + 12 <= png.length; pos += 12 + readInt(png, pos)) {
				int length = readInt(png, pos);

				if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
					for (int i = 0; i < palette.length && firstEntry * 3 + i < length; ++i) {
						png[pos + 8 + firstEntry * 3 + i] = palette[i];
					}

					int crc = crc32(png, pos + 4, length + 4);

					for (int i = 0; i < 4; ++i) {
						png[pos + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
					}

					return new SpriteSheet(Image.createImage(png, 0, png.length), columns, rows);
				}
			}
		}

		catch (Exception e) {
		}

		return null;
	}

	private static int readInt(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) |
			((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	/**
	 * The CRC-32 that PNG chunks carry.
	 */
	private static int crc32(byte[] data, int offset, int length) {
		int crc = 0xffffffff;

		for (int i = offset; i < offset + length; ++i) {
			crc ^= data[i] & 0xff;

			for (int bit = 0; bit < 8; ++bit) {
				crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
			}
		}

		return ~crc;
	}

	/**
	 * Draws the frame at column, row with its top left corner at x, y.
	 */
	public final void drawFrame(Graphics g, int x, int y, int column, int row) {
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

		g.clipRect(x, y, width, height);
		g.drawImage(image, x - column * width, y - row * height, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
