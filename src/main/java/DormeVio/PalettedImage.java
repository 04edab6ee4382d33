package DormeVio;

/**
 * Reads the paletted images used for weapon frames (fp0..fp8), wall textures (w/w<i>) and the
 * HUD tile sheet (u0).
 *
 * File layout, 16-bit values little-endian like the level data:
 *   0: width (unsigned 16), 2: height (unsigned 16), 4: colour count n (unsigned 16, 1 to 128);
 *   6: n palette entries of 4 bytes each, in the order alpha, red, green, blue;
 *   6 + 4 * n to the end: pixel bytes, palette indices 0 to 127.
 * Wall textures and u0 store width * height indices, row by row from the top; wall textures are
 * 128 by 128, or 256 by 256 for w0 to w6. Weapon frames store their rows run-length coded the way
 * renderScene reads them: a byte of 0 or more is one pixel, a negative byte -k is followed by the
 * index that fills k + 1 pixels. An entry of 0 (all four bytes zero) is transparent in weapon
 * frames and HUD tiles.
 */
public final class PalettedImage
{
	/**
	 * Returns header value 0 (width), 1 (height) or 2 (colour count).
	 */
	static final int readHeader(byte[] data, byte which)
	{
		int offset = which << 1;
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}

	/**
	 * Returns the palette as ARGB values, one per colour.
	 */
	static final int[] readPalette(byte[] data)
	{
		int count = readHeader(data, (byte) 2);
		int[] palette = new int[count];
		int offset = 6;
		for (int i = 0; i < count; i++)
		{
			palette[i] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
			offset += 4;
		}
		return palette;
	}

	/**
	 * Returns the pixel bytes. With cut false they are returned whole as stored; with cut true the
	 * rectangle of width w and height h at (x, y) is copied out of an uncoded image, row by row.
	 */
	static final byte[] extractFrame(byte[] data, boolean cut, int x, int y, int w, int h)
	{
		int start = 6 + (readHeader(data, (byte) 2) << 2);
		if (!cut)
		{
			byte[] pixels = new byte[data.length - start];
			System.arraycopy(data, start, pixels, 0, pixels.length);
			return pixels;
		}
		int width = readHeader(data, (byte) 0);
		byte[] frame = new byte[w * h];
		for (int row = 0; row < h; row++)
			System.arraycopy(data, start + (y + row) * width + x, frame, row * w, w);
		return frame;
	}

	/**
	 * Reverses the row order of an uncoded image whose width is 1 << log2Width.
	 */
	static final void flipVertical(byte[] data, int log2Width)
	{
		int width = 1 << log2Width;
		int top = 0;
		int bottom = (data.length >> log2Width) - 1 << log2Width;
		byte[] row = new byte[width];
		while (top < bottom)
		{
			System.arraycopy(data, top, row, 0, width);
			System.arraycopy(data, bottom, data, top, width);
			System.arraycopy(row, 0, data, bottom, width);
			top += width;
			bottom -= width;
		}
	}
}
