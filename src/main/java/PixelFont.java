/*
 * Draws text with a bitmap font in one of two variants. While widthsB is null, the constructor
 * reads a shared glyph table from resource stream 6; each instance then takes one variant's widths
 * and its font image, turns the image into 3-bit shade indices and lays the glyphs out in rows.
 * selectColors must be called before drawChar: it picks or builds a cache entry with an
 * eight-shade palette, and drawChar renders each glyph row as an image in those colors on first
 * use. stringWidth and drawChar use the same advance-plus-spacing measure.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PixelFont {
	byte glyphHeight;
	byte spacing;
	
	private int imageWidth;
	/**
	 * Per-glyph advance in pixels, indexed by glyph slot; it is also the width of each glyph in
	 * the image.
	 */
	byte[] advances;
	
	/**
	 * Pixel x of each glyph in the image; glyphY holds its glyph row number, not a pixel y.
	 */
	private byte[] glyphX;
	private byte[] glyphY;
	/**
	 * One shade index per image pixel: a blue value of 255 gives 0 (background) and 0 gives 7
	 * (foreground).
	 */
	private byte[] pixels;
	
	private int cacheSize;
	/**
	 * Ring of color caches with cacheSize entries; cacheNext marks the most recently filled slot.
	 */
	private CacheEntry[] cache;
	private int cacheNext;
	
	private CacheEntry current;
	
	/**
	 * Width tables for both variants, set to null as each instance takes its own.
	 */
	private static byte[] widthsB;
	private static byte[] widthsA;
	/**
	 * Scratch ARGB buffer for one glyph row, shared by all instances and grown as needed.
	 */
	private static int[] rowBuffer;
	private static short glyphCount;
	private static byte rowsA;
	private static byte rowsB;
	private static byte spacingA;
	private static byte spacingB;
	private static byte baseA;
	private static byte baseB;
	private static byte countA;
	private static byte countB;
	private byte imageCount;
	/**
	 * Set when the table has more than 224 glyphs, enabling slots 224..230.
	 */
	private static boolean wideGlyphs;

	public PixelFont(boolean fontA) {
		// A read failure returns early, leaving this instance without widths or image data.
		if (widthsB == null) {
			DataInputStream dataInputStream = null;

			try {
				dataInputStream = Core.openStream((byte) 6);
				glyphCount = dataInputStream.readShort();
				rowsA = dataInputStream.readByte();
				baseA = dataInputStream.readByte();
				spacingA = dataInputStream.readByte();
				countA = dataInputStream.readByte();
				rowsB = dataInputStream.readByte();
				baseB = dataInputStream.readByte();
				spacingB = dataInputStream.readByte();
				countB = dataInputStream.readByte();
				widthsA = new byte[glyphCount];
				widthsB = new byte[glyphCount];
				
				// Variant A widths are running sums of the stream bytes, so bytes 5, 1, -2 give 5,
				// 6, 4; variant B adds one more byte per glyph to A's width.
				short sum = 0;
				for (int i = 0; i < glyphCount; i++) {
					sum += dataInputStream.readByte();
					widthsA[i] = (byte) sum;
				}
				for (int i = 0; i < glyphCount; i++) {
					widthsB[i] = (byte) (widthsA[i] + dataInputStream.readByte());
				}
				wideGlyphs = glyphCount > 224;
			} catch (Throwable t) {
				return;		
			} finally {
				Core.close(dataInputStream);
			}
		}
		
		Image image;
		
		if (fontA) {
			image = Core.loadImage((byte) 7);
			advances = widthsA;
			imageCount = rowsA;
			spacing = spacingA;
			cacheSize = countA;
			glyphHeight = baseA;
				
			// Clearing the shared table hands it to this instance.
			widthsA = null;
		} else {
			image = Core.loadImage((byte) 8);
			advances = widthsB;
			imageCount = rowsB;
			spacing = spacingB;
			cacheSize = countB;
			glyphHeight = baseB;
				
			widthsB = null;
		}

		// Without an image the cache, pixel and position tables stay null.
		if (image == null) {
			return;
		}
		
		imageWidth = image.getWidth();
		
		int imageHeight = image.getHeight();
		
		this.cache = new CacheEntry[this.cacheSize];
		
		for (int i = 0; i < this.cacheSize; i++) {
			this.cache[i] = new CacheEntry(null);
		}
		
		this.cacheNext = 0;
		
		int[] imageRgbData = new int[imageWidth * imageHeight];
		
		image.getRGB(imageRgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	
		// Each pixel becomes a 3-bit shade index (0..7)
		pixels = new byte[imageWidth * imageHeight];
		
		for (int i = 0; i < imageRgbData.length; i++) {
			pixels[i] = (byte) (7 - ((imageRgbData[i] & 0xFF) >> 5));
		}
		
		glyphX = new byte[glyphCount];
		glyphY = new byte[glyphCount];

		byte x = 0;
		byte y = 0;
		
		// Glyphs are packed left to right and wrap to the next row when x plus the advance reaches
		// imageWidth; with width 100, x 95 and advance 6, the glyph wraps to x 0.
		for (int i = 0; i < glyphCount; i++) {
			if (x + advances[i] >= imageWidth) {
				x = 0; 
				y++;
			}
			
			glyphX[i] = x;
			glyphY[i] = y;
			x += advances[i];
		}
		
		// Slot 0 (space) loses the spacing after layout, so a space measures exactly its image
		// advance in stringWidth and drawChar.
		advances[0] -= spacing;
	}
	
	/**
	 * Maps a character to its glyph slot: 32..126 go to 0..94, 1040..1103 go to 160..223, some
	 * others go to fixed slots, and anything unmapped goes to slot 120. 'A' (65) gives 33.
	 */
	static char glyphIndex(char character) {
		if ((character >= 32) && (character <= 126)) {
			return (char) (character - 32);
		} else if ((character >= 1040) && (character <= 1103)) {
			return (char) (character - 1040 + 160);
		} else if (character == 160) {
			return 128;
		} else if (character == 164) {
			return 132;
		} else if (character == 166) {
			return 134;
		} else if (character == 167) {
			return 135;
		} else if (character == 169) {
			return 137;
		} else if (character == 171) {
			return 139;
		} else if (character == 172) {
			return 140;
		} else if (character == 173) {
			return 141;
		} else if (character == 174) {
			return 142;
		} else if (character == 176) {
			return 144;
		} else if (character == 177) {
			return 145;
		} else if (character == 181) {
			return 149;
		} else if (character == 182) {
			return 150;
		} else if ((character == 183) || (character == 8594)) {
			return 151;
		} else if (character == 187) {
			return 155;
		} else if (character == 134) {
			return 103;
		} else if (character == 1025) {
			return 136;
		} else if (character == 1026) {
			return 96;
		} else if (character == 1027) {
			return 97;
		} else if (character == 1028) {
			return 138;
		} else if (character == 1029) {
			return 157;
		} else if (character == 1030) {
			return 146;
		} else if (character == 1031) {
			return 143;
		} else if (character == 1032) {
			return 131;
		} else if (character == 1033) {
			return 106;
		} else if (character == 1034) {
			return 108;
		} else if (character == 1035) {
			return 110;
		} else if (character == 1036) {
			return 109;
		} else if (character == 1038) {
			return 129;
		} else if (character == 1039) {
			return 111;
		} else if (character == 1105) {
			return 152;
		} else if (character == 1106) {
			return 112;
		} else if (character == 1107) {
			return 99;
		} else if (character == 1108) {
			return 154;
		} else if (character == 1109) {
			return 158;
		} else if (character == 1110) {
			return 147;
		} else if (character == 1111) {
			return 159;
		} else if (character == 1112) {
			return 156;
		} else if (character == 1113) {
			return 122;
		} else if (character == 1114) {
			return 124;
		} else if (character == 1115) {
			return 126;
		} else if (character == 1116) {
			return 125;
		} else if (character == 1118) {
			return 130;
		} else if (character == 1119) {
			return 127;
		} else if (character == 1168) {
			return 133;
		} else if (character == 1169) {
			return 148;
		} else if (character == 8212) {
			return 120;
		} else if (character == 8224) {
			return 103;
		} else if (character == 8226) {
			return 117;
		} else if (character == 8211) {
			return 119;
		} else if (character == 8230) {
			return 102;
		} else if (character == 8240) {
			return 105;
		} else if (character == 8482) {
			return 120;
		} else if (character == 8470) {
			return 153;
		} else if ((character == 135) || (character == 8225) || (character == 8364)) {
			return 104;
		} else if (character == 2212) {
			return 13;
		} else if (character == 8216) {
			return 114;
		} else if (character == 8217) {
			return 115;
		} else if (character == 8218) {
			return 99;
		} else if (character == 8220) {
			return 116;
		} else if (character == 8221) {
			return 117;
		} else if (character == 8222) {
			return 101;
		} else if (character == 8249) {
			return 108;
		} else if (character == 8250) {
			return 123;
		}
		
		// German umlauts exist only in the extended glyph set
		if (wideGlyphs) {
			if (character == 196) {
				return 224;
			} else if (character == 214) {
				return 225;
			} else if (character == 220) {
				return 226;
			} else if (character == 223) {
				return 227;
			} else if (character == 228) {
				return 228;
			} else if (character == 246) {
				return 229;
			} else if (character == 252) {
				return 230;
			}
		} else if ((character == 196) || (character == 214)
				|| (character == 220) || (character == 223)
				|| (character == 228) || (character == 246)
				|| (character == 252)) {
			return 120;
		}

		return 120;
	}

	/**
	 * Sums advance plus spacing per character; with advance 5 and spacing 1, 'abc' measures 18.
	 */
	public final int stringWidth(String string) {      
		int width = 0;
		int length = string.length();
		
		for (int i = 0; i < length; i++) {
			width += advances[glyphIndex(string.charAt(i))] + spacing;
		}
		
		return width;
	}
	
	final int drawChar(Graphics g, char character, int x, int y) {
		char glyphIndex;
		
		// Slot 0 draws nothing but still returns its advance.
		if ((glyphIndex = glyphIndex(character)) != 0) {
			byte glyphRowY = glyphY[glyphIndex];
			
			// Render the whole glyph row lazily in the current colors
			if (this.current.rowImages[glyphRowY] == null) {
				// rowSize is the pixel count of one glyph row strip: with width 200 and height
				// 10, row 3 starts at 6000.
				int rowSize = glyphHeight * imageWidth;
				int imageDataIndex = glyphRowY * rowSize;
				
				for (int i = 0; i < rowSize; i++) {
					// Each shade index picks a color from the current palette, which selectColors
					// sets up beforehand.
					rowBuffer[i] = this.current.palette[pixels[imageDataIndex + i]];
				}

				this.current.rowImages[glyphRowY] = Image.createRGBImage(rowBuffer, imageWidth, glyphHeight, false);
			}
						
			// Copies the glyph's column band from its row image to x, y with the top-left anchor.
			g.drawRegion(current.rowImages[glyphRowY], glyphX[glyphIndex], 0, advances[glyphIndex], glyphHeight, Sprite.TRANS_NONE, x, y, 0);
		}
		
		return advances[glyphIndex] + spacing;
	}
	
	
	/**
	 * Reuses the current entry or any cached entry with the same pair; otherwise it takes the next
	 * slot in round-robin order and gives it empty row images, so rows are redrawn in the new
	 * colors.
	 */
	final void selectColors(int color1, int color2) {
		if ((current != null)
				&& (current.foreground == color1)
				&& (current.background == color2)) {
					
			return;
		}
			
		for (int i = 0; i < cacheSize; i++) {
			if (color1 == cache[i].foreground
					&& color2 == cache[i].background) {
						
				current = cache[i];
				return;
			}
		}
		
		// With cacheSize 4 and cacheNext 3 the next slot is 0; the first fill uses slot 1.
		cacheNext = (cacheNext + 1) % cacheSize;
		
		this.current = cache[cacheNext];
		
		int size = glyphHeight * imageWidth;
		this.current.rowImages = new Image[imageCount];
		
		if (rowBuffer == null || rowBuffer.length < size) {
			rowBuffer = new int[size];
		}
		
		this.current.foreground = color1;
		this.current.background = color2;
		this.current.palette = new int[8];
		
		int red1 = (color1 >> 16) & 0xFF;
		int green1 = (color1 >> 8) & 0xFF;
		int blue1 = color1 & 0xFF;
		
		int red2 = (color2 >> 16) & 0xFF;
		int green2 = (color2 >> 8) & 0xFF;
		int blue2 = color2 & 0xFF;
		
		// Eight-step blend from background to foreground
		current.palette[0] = color2;
		// Shade i weights the foreground by i/8: with a black background and a red foreground of
		// 255, shade 4 has red 127.
		for (int i = 1; i < 7; i++) {
			current.palette[i] = (((red2 * (8 - i) + red1 * i) / 8) << 16)
			 							| (((green2 * (8 - i) + green1 * i) / 8) << 8)
										| ((blue2 * (8 - i) + blue1 * i) / 8);
		}
		
		this.current.palette[7] = color1;
	}
}
