import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared. setCanvas must run before any centred drawing or resource
 * lookup, since both dereference the canvas.
 */
public final class GraphicsHelper {
	
	/* Reference to application canvas */
	private static Canvas canvas = null;
	
	/* Image data for the font sprite (static) */
	private static Image fontImage;
	private static Hashtable glyphs;
	private static byte glyphHeight;
	private static byte glyphPadLeft;
	private static byte glyphPadRight;
	private static byte ascent;
	private static byte descent;
	private static byte missingWidth;
	private static boolean shadowEnabled;
	private static boolean customFont;
	private static int shadowColor = 0x606060;


	/* Packed resource data */
	private static String dataResourcePath;
	/**
	 * Maps an absolute path to a decimal "offset,length" string locating that resource inside the
	 * packed data resource.
	 */
	private static Hashtable resourceOffsets;
	/**
	 * Set by openResource: -1 for a directly found resource, otherwise the packed segment's
	 * length, which readResource relies on to stop.
	 */
	private static int resourceLength;

	/* Image frame data */
	private static Vector frameOffsets;
	private static byte[] headerData;
	private static byte[] trailerData;
	private static String sourceFile;
	private static byte[] data;


	/**
	 * This sets the graphic helper's internally cached canvas handle.
	 * It is used to look up resources and the screen size.
	 */
	public static void setCanvas (Canvas canvas) {
		GraphicsHelper.canvas = canvas;
	}

	
	/**
	 * Set the color used to draw subsequent objects.
	 * The color should be specified as an integer in 0x00RRGGBB format.
	 */
	public static void setColor (Graphics graphics, int rgb) {
		graphics.setColor(rgb);
		graphics.getColor();
	}

	/**
	 * Set the color used to draw subsequent objects.
	 */
	public static void setColorRgb (Graphics graphics,
			int red, int green, int blue) {
		graphics.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
		graphics.getColor();
	}


	/**
	 * Create a font to be used for drawing text, where only certain types,
	 * sizes, and styles of fonts are guaranteed to exist depending on the
	 * version of the Java ME profile used by the application's run time. 
	 */
	public static Font createFont (int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	/**
	 * Set the font used when drawing text.
	 */
	public static void applyFont (Graphics graphics, Font font) {
		graphics.setFont(font);

		/* Draw a blank string once with the new font */
		graphics.drawString(" ", 0, 0, 0);
	}

	/**
	 * Returns the font used in custom rendering operations.
	 */
	public static Font getFont (Graphics graphics) {
		return graphics.getFont();
	}

	/**
	 * Returns the height of any text to be drawn with the specified font.
	 */
	public static int getFontHeight (Font font) {
		if (customFont) {
			return glyphHeight + ascent + descent;
		}
		return font.getHeight();
	}


	/**
	 * Draw a string using the current font and color and tone
	 * at some arbitrary position on the graphics context.
	 */
	public static void drawText (Graphics graphics,
			String text, int x, int y, int anchor) {

		/* Translate the drawing position */
		if (anchor != 0 && anchor != 0x80) {
			if ((anchor & Graphics.HCENTER) != 0) {
				if ((anchor & (Graphics.HCENTER | Graphics.LEFT)) == Graphics.HCENTER) {
					x = GraphicsHelper.canvas.getWidth() / 2;
				}

				int width;
				if (customFont) {
					// A null Graphics only measures the string.
					width = drawGlyphs(null, text, 0, 0);
				} else {
					width = graphics.getFont().stringWidth(text);
				}
				// A 240-pixel screen and 60-pixel text give x = 120 - 30 = 90.
				x -= width / 2;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				if ((anchor & (Graphics.VCENTER | Graphics.LEFT)) == Graphics.VCENTER) {
					y = GraphicsHelper.canvas.getHeight() / 2;
				}

				int height;
				if (customFont) {
					height = glyphHeight + (ascent + descent);
				} else {
					height = graphics.getFont().getHeight();
				}
				y -= (height / 2);
			}
		}

		/* The 0x80 anchor flag draws a shadow behind system font text */
		if (!customFont && (anchor & 0x80) != 0) {
			int originalColor = graphics.getColor();
			graphics.setColor(shadowColor);
			graphics.drawString(text, (x - 1), (y - 1), 0);
			graphics.setColor(originalColor);
		}

		/* Finally draw the string */
		if (customFont) {
			drawGlyphs(graphics, text, x, y);
		} else {
			// Anchor 0 because the position was already translated above.
			graphics.drawString(text, x, y, 0);
		}
	}

	/**
	 * Draw a substring using the current font and color and tone
	 * at some arbitrary position on the graphics context.
	 */
	public static void drawSubstring (Graphics graphics, String text,
			int start, int count, int x, int y, int anchor) {
		drawText(graphics, text.substring(start, start + count), x, y, anchor);
	}

	/**
	 * Draw a character using the current font and color, with its
	 * top-left corner at (x, y). The 0x80 flag in the anchor draws
	 * a shadow behind system font characters.
	 */
	public static void drawChar (Graphics graphics,
			char character, int x, int y, int anchor) {

		/* The 0x80 anchor flag draws a shadow behind system font text */
		if (!customFont && (anchor & 0x80) != 0) {
			int originalColor = graphics.getColor();
			graphics.setColor(shadowColor);
			graphics.drawChar(character, (x - 1), (y - 1), 0);
			graphics.setColor(originalColor);
		}

		/* Finally draw the character */
		if (customFont && graphics != null) {
			drawGlyph(graphics, character, x, y);
		} else {
			graphics.drawChar(character, x, y, 0);
		}
	}

	/**
	 * Returns the advance width of the specified character under
	 * a particular font.
	 */
	public static int charWidth (Font font, char ch) {
		if (customFont) {
			return drawGlyph(null, ch, 0, 0);
		}
		return font.charWidth(ch);
	}

	/**
	 * Returns the total advance width for showing the specified String
	 * in this Font.
	 */
	public static int stringWidth (Font font, String substr) {
		if (customFont) {
			return drawGlyphs(null, substr, 0, 0);
		}
		return font.stringWidth(substr);
	}

	/**
	 * Draws the specified image by using the anchor point.
	 * The image can be drawn in different positions relative to the
	 * anchor point by passing the appropriate position constants.
	 */
	public static boolean drawImage (Graphics graphics,
			Image image, int x, int y, int anchor) {
		if (image == null || graphics == null) {
			return false;
		}

		/* Translate the drawing position */
		if (anchor != 0 && anchor != 0x80) {
			if ((anchor & Graphics.HCENTER) != 0) {
				if ((anchor & (Graphics.HCENTER | Graphics.LEFT)) == Graphics.HCENTER) {
					x = GraphicsHelper.canvas.getWidth() / 2;
				}
				x -= image.getWidth() / 2;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				if ((anchor & (Graphics.VCENTER | Graphics.LEFT)) == Graphics.VCENTER) {
					y = GraphicsHelper.canvas.getHeight() / 2;
				}
				y -= image.getHeight() / 2;
			}
		}

		/* Finally draw the image */
		graphics.drawImage(image, x, y, 0);
		return true;
	}


	/**
	 * Draws the outline of the specified rectangle using
	 * the current color and stroke style.
	 * The coordinates specified by the parameters (x, y)
	 * and (width, height) are absolute.
	 */
	public static void drawRect (Graphics graphics, int x, int y, int w, int h) {
		// MIDP drawRect covers width + 1 by height + 1 pixels, so w = 10 outlines exactly 10
		// pixels.
		graphics.drawRect(x, y, (w - 1), (h - 1));
	}

	/**
	 * Fills the specified rectangle with the current color while
	 * the clipping area is shrunk by one pixel in width and height.
	 */
	public static void fillRectClipped (Graphics graphics,
			int x, int y, int w, int h) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();

		/* Modify and reset the clipping area */
		graphics.setClip(clipX, clipY, (clipW - 1), (clipH - 1));
		graphics.fillRect(x, y, w, h);
		// Restored so later drawing keeps the caller's clip.
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Fills the specified rectangle with the current color,
	 * inside the current clipping area.
	 */
	public static void fillRect (Graphics graphics, int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Sets the color and fills the whole current clipping area with it.
	 * The color should be specified as an integer in 0x00RRGGBB format.
	 */
	public static void clear (Graphics graphics, int rgb) {
		setColor(graphics, rgb);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
				graphics.getClipWidth(), graphics.getClipHeight());
	}

	/**
	 * Sets the color and fills the screen, from (0, 0) to the canvas
	 * width and height, inside the current clipping area.
	 * The color should be specified as an integer in 0x00RRGGBB format.
	 */
	public static void fillScreen (Graphics graphics, int rgb) {
		setColor(graphics, rgb);
		graphics.fillRect(0, 0, GraphicsHelper.canvas.getWidth(),
				GraphicsHelper.canvas.getHeight());
	}

	/**
	 * Draws a rounded rectangle using the current color and
	 * stroke style of an integer dimension.
	 */
	public static void fillRoundRect (Graphics graphics,
			int x, int y, int w, int h, int arcWidth, int arcHeight) {
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}


	/**
	 * Internal function.
	 * Does the storing to the RMS of a byte buffer.
	 */
	public static void saveRecord (String path, byte[] buffer) {
		if (path == null || buffer == null) {
			return;
		}

		/* Delete any pre-existing record */
		RecordStore recordStore = null;
		try {
			// Deleting the whole store makes the new data record 1 of a fresh store, the record
			// loadRecord reads. A failed add leaves no saved data.
			RecordStore.deleteRecordStore(path);
		} catch (Exception e) { }

		/* Create a new record for the data */
		try {
			recordStore = RecordStore.openRecordStore(path, true);
			recordStore.addRecord(buffer, 0, buffer.length);
		} catch (Exception e) { }
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) { }
	}

	/**
	 * Internal function.
	 * Does the loading from the RMS to a byte buffer.
	 * Returns null if a record does not exist.
	 */
	public static byte[] loadRecord (String path) {
		byte[] data = null;

		/* Load the first record if it exists */
		RecordStore recordStore = null;
		try {
			// Opening with create set turns a missing store into an empty one, so this returns
			// null rather than failing.
			recordStore = RecordStore.openRecordStore(path, true);
			if (recordStore.getNumRecords() != 0) {
				data = recordStore.getRecord(1);
			}
		} catch (Exception e) { }

		/* Clean-up and close up */
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) { }
		return data;
	}


	/** 
	 * Paints the screen border through the given painter, choosing
	 * its position and size from the game's width and height.
	 */
	public static void drawFrame (BorderPainter painter, int gameWidth, int gameHeight) {

		/* Check the game's dimensions to paint a nice expanading border */
		if (gameHeight <= 100 || gameWidth <= 100) {
			// The smaller dimension picks the tier; any side of 100 or less uses this first call.
			painter.paint (0, 0, (gameWidth - 8), (gameHeight - 1), 8);
		} else if (gameHeight <= 120 || gameWidth <= 120) {
			painter.paint (8, 8, (gameWidth - 8), (gameHeight - 8), 8);
		} else if (gameHeight <= 230 || gameWidth <= 230) {
			painter.paint (8, 8, (gameWidth - 8), (gameHeight - 8), 0);
		} else {
			painter.paint (8, 8, (gameWidth - 8), (gameHeight - 8), 16);
		}
	}


	/**
	 * Load a resource contained within the application package.
	 */
	public static byte[] readResource (String path) {
		InputStream inputStream = null;
		byte[] resourceData = null;

		/* Acquire a reader for the resource */
		if (null == (inputStream = openResource(path))) {
			return null;
		}

		/* Attempt to load the resource as a whole */
		try {
			// A packed segment shares its stream with the resources after it, so exactly
			// resourceLength bytes are read; a direct resource is read to end of stream.
			if (resourceLength > 0) {

				/* Allocate the resource buffer */
				int i;
				resourceData = new byte[resourceLength];

				/* Copy in the resource from the stream */
				i = 0;
				while (i < resourceLength) {
					resourceData[i] = toSignedByte(inputStream.read());
					i++;
				}				
			} else {

				/* Allocate a stream to output resource bytes to */
				ByteArrayOutputStream output = null;

				/* Attempt to obtain out of the stream */
				try {
					output = new ByteArrayOutputStream();
					int i;

					/* Copy in the resource and return the array */
					while ((i = inputStream.read()) >= 0) {
						output.write(i);
					}
					resourceData = output.toByteArray();
				} catch (Exception e) { }

				/* Clean-up and finish */
				try {
					if (output != null) {
						output.close();
					}
				} catch (Exception e) { }
			}
		} catch (Exception e3) { }

		/* Do clean-up nicely and finish */
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e2) { }
		System.gc();
		return resourceData;
	}

	/**
	 * Test if a resource exists in the application package.
	 */
	public static boolean resourceExists (String path) {
		InputStream inputStream = null;

		/* Attempt to open the resource */
		if (null != (inputStream = openResource(path))) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) { }
			return true;
		}
		return false;
	}

	/**
	 * Internal method. Opens an input stream to the specified resource,
	 * either directly or positioned at its segment in the packed data
	 * resource.
	 */
	public static InputStream openResource (String path) {
		InputStream inputStream = null;

		/* Make the path absolute */
		if (path.length() > 0 && path.charAt(0) != '/') {
			path = "/" + path;
		}
		try {
			// A real resource in the package wins over a packed entry of the same name.
			if (null != (inputStream = GraphicsHelper.canvas.getClass().
					getResourceAsStream(path))) {
				GraphicsHelper.resourceLength = -1;
				return inputStream;
			}
		} catch (Exception e) { }

		/* Otherwise look the path up in the packed data resource */
		if (GraphicsHelper.dataResourcePath == null) {
			return null;
		}

		/* Lookup the data segment and it's length */
		String dataString;
		if (null == (dataString = (String)GraphicsHelper.
				resourceOffsets.get(path)))
			return null;
		int commaIndex;
		if (0 > (commaIndex = dataString.indexOf(',')))
			return null;
		String dataOffsetString = dataString.substring(0, commaIndex);
		int dataOffset = Integer.parseInt(dataOffsetString);
		String dataLengthString = dataString.substring(commaIndex + 1);
		GraphicsHelper.resourceLength = Integer.parseInt(dataLengthString);

		/* Try to open a input stream to the resource file */
		try {
			if (null != (inputStream = GraphicsHelper.canvas.
					getClass().getResourceAsStream(GraphicsHelper.dataResourcePath))) {
				// Positions the stream at the segment start; the reader must stop after
				// resourceLength bytes.
				inputStream.skip(dataOffset);
			}
		} catch (Exception e) { }
		return inputStream;
	}

	/**
	 * Load a Image object from the application package, trying the path
	 * as given and with a ".png" or ".jpg" extension appended.
	 */
	public static Image loadImage (String path) {
		Image image = null;

		/* Try the path as given */
		try {
			image = Image.createImage(path);
		} catch (Exception e1) { }

		/* Try adding png before trying jpg */
		try {
			if (image == null) {
				image = Image.createImage(path + ".png");
			}
		} catch (Exception e2) { }
		try {
			if (image == null) {
				image = Image.createImage(path + ".jpg");
			}
		} catch (Exception e3) { }

		/* Fall back to reading the bytes through the resource lookup */
		try {
			byte[] buffer;
			if (image == null) {

				/* Use the first of the path, path.png or path.jpg that can be read */
				if ((path.endsWith(".png") || path.endsWith(".jpg"))
						&& null != (buffer = readResource(path))
						|| null != (buffer = readResource(path + ".png"))
						|| null != (buffer = readResource(path + ".jpg"))) {
					image = Image.createImage(buffer, 0, buffer.length);
					System.gc();
				}
			}
		} catch (Exception e) { }

		/* Return if the image may have been loadable */
		return image;
	}


	/**
	 * Converts an integer value from 0 to 255 to a signed byte.
	 */
	private static byte toSignedByte (int value) {
		// Same result as a (byte) cast: 200 becomes -56.
		if (value < 128) {
			return (byte)value;
		}
		return (byte)-(256 - value);
	}

	/**
	 * Requests a garbage collection and sleeps briefly.
	 */
	private static void sleepBriefly() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch (Exception e) { }
	}


	/** 
	 * Load an image sequence into the Image data area.  Future calls to
	 * <code>createFrame()</code> will instantiate animation frames from
	 * the data loaded here.  The first frame is at index 0.
	 *
	 * @param resourceBuffer the byte[] resource buffer containing the
	 * image data
	 * @return the number of animation frames that have been loaded
	 */
	public static int loadFrames (byte[] resourceBuffer) {

		/* Check if this resource is already loaded */
		if (GraphicsHelper.data == resourceBuffer) {
			// Reached only for the very same array; an equal copy is parsed again.
			return GraphicsHelper.frameOffsets.size();
		}

		/* Always reset before creating new animations */
		clearFrames();

		/* Create the frame offsets vector if needed */
		if (GraphicsHelper.frameOffsets == null) {
			GraphicsHelper.frameOffsets = new Vector(10, 3);
		}

		/* Parse the resource buffer for items */
		int i = 0;
		// Each record is a type byte, a two-byte big-endian length and that many payload bytes.
		// Type 1 is the header, 2 a frame and 3 the trailer; other types are skipped.
		while (i < resourceBuffer.length) {
			int contentOffset = i + 3;

			/* Acquire the new length of the buffer segment */
			int msb = (resourceBuffer[i + 1] & 0xFF);
			int lsb = (resourceBuffer[i + 2] & 0xFF);
			// Bytes 0x01 0x20 give 288, so a record at 10 is followed by one at 301.
			int buffLen = ((msb << 8) | lsb);

			/* Decode the header subtype */
			switch (resourceBuffer[i]) {
			case 0x01:

				/* Frame header data */
				GraphicsHelper.headerData = new byte[buffLen];
				System.arraycopy(resourceBuffer, contentOffset,
						GraphicsHelper.headerData, 0, buffLen);
				break;
			// A frame stores the index of its length bytes, not of its payload; createFrame reads
			// the length there and the payload two bytes later.
			case 0x02:

				/* Entry record */
				GraphicsHelper.frameOffsets.addElement
					(new Integer(i+1));
				break;
			case 0x03:

				/* Frame trailer data */
				GraphicsHelper.trailerData = new byte[buffLen];
				System.arraycopy(resourceBuffer, contentOffset,
						GraphicsHelper.trailerData, 0, buffLen);
				break;
			}

			/* Prepare the index for the next record */
			i += buffLen + 3;
		}

		/* Remember the loaded buffer */
		GraphicsHelper.data = resourceBuffer;
		return GraphicsHelper.frameOffsets.size();
	}

	/**
	 * Clear all image data used for creating frames.
	 */
	public static void clearFrames() {
		if (GraphicsHelper.frameOffsets != null) {
			GraphicsHelper.frameOffsets.removeAllElements();
		}
		GraphicsHelper.frameOffsets = null;
		GraphicsHelper.headerData = null;
		GraphicsHelper.trailerData = null;
		GraphicsHelper.sourceFile = null;
		GraphicsHelper.data = null;
	}

	/**
	 * Allocate an animation frame and return it as an Image.
	 */
	public static Image createFrame (int id) {

		/* Check if this resource is already loaded */
		InputStream inputStream = null;
		// After clearFrames both sources are null, so this returns before touching the nulled
		// offset list.
		if ((GraphicsHelper.sourceFile == null &&
				GraphicsHelper.data == null)
				|| id < 0 ||
				id >= GraphicsHelper.frameOffsets.size()) {
			return null;
		}

		/* Parse the resource buffer for items */
		Integer entryOffset = (Integer)GraphicsHelper.
				frameOffsets.elementAt(id);
		// Points at the frame's two-byte big-endian length; the frame bytes follow immediately.
		int contentOffset = entryOffset.intValue();
		int decodedFrameLength = 0;

		/* Acquire the length of the important frame information */
		try {
			if (GraphicsHelper.sourceFile != null) {
				inputStream = openResource(GraphicsHelper.sourceFile);
				inputStream.skip(contentOffset);
				int msb = inputStream.read() & 0xFF;
				int lsb = inputStream.read() & 0xFF;
				decodedFrameLength = ((msb << 8) | lsb);
			} else {
				int msb = (GraphicsHelper.data[contentOffset] & 0xFF);
				int lsb = (GraphicsHelper.data[contentOffset + 1] & 0xFF);
				decodedFrameLength = ((msb << 8) | lsb);
			}

			/*
			 * Create the new array of bytes and assemble all of
			 * the internal frame data together.
			 */
			byte[] frameData = new byte[GraphicsHelper.headerData.length +
					decodedFrameLength + GraphicsHelper.trailerData.length]; 
			// A frame image is the shared header, the frame's own bytes and the shared trailer. If
			// either shared record was missing, the null array throws and null is returned.
			System.arraycopy(GraphicsHelper.headerData, 0, frameData,
					0, GraphicsHelper.headerData.length);
			if (GraphicsHelper.sourceFile != null) {
				int i = 0;
				while (i < decodedFrameLength) {
					frameData
						[i + GraphicsHelper.headerData.length] =
						(byte)inputStream.read();
					i++;
				}
				inputStream.close();
			} else {
				System.arraycopy(GraphicsHelper.data,
						(contentOffset + 2), frameData,
						GraphicsHelper.headerData.length,
						decodedFrameLength);
			}
			System.arraycopy(GraphicsHelper.trailerData, 0,
					frameData, (GraphicsHelper.headerData.length +
					decodedFrameLength), GraphicsHelper.trailerData.length);

			/* Create a an image of the frame */
			return Image.createImage(frameData, 0, frameData.length); 
		} catch (Exception e) { }
		return null;
	}


	/**
	 * Private function.
	 * Read the next non-empty line from a string into <code>out</code>,
	 * leaving out carriage returns. Returns the index after the line end.
	 */
	private static int readLine (StringBuffer out, String n, int i) {
		char c;
		out.setLength(0);

		while (true) {

			/* Read in line data, up to the line end or the end of the string */
			while ((i < n.length()) && ((c = n.charAt(i)) != '\n')) {
				if (c != '\r') {
					out.append(n.charAt(i));
				}
				i++;
			}
			// Blank lines, including ones holding only carriage returns, are skipped. The result
			// is the index after the newline, or length + 1 at the end of the string, which ends
			// callers looping on i < length.
			if (out.length() != 0 || i >= n.length()) {
				return i + 1;
			}

			/* Skip blank lines */
			i++;
		}
	}


	/**
	 * Private function.
	 * Lookup a possible hex digit from a charatcer.
	 * (0=invalid).
	 */
	private static byte hexDigit (char c) {
		if ((c = Character.toLowerCase(c)) >= '0' && c <= '9') {
			return (byte)(c - '0');
		}
		if (c >= 'a' && c <= 'f') {
			return (byte)(c - 'a' + 10);
		}
		// An invalid character decodes as 0, the same as '0'.
		return 0;
	}

	/**
	 * Return the URL decoded string of a URL encoded string.
	 */
	public static String urlDecode (String s) {
		if (s == null) {
			return null;
		}

		/* Reserve three bytes for the header used by decodeUtfBytes */
		ByteArrayOutputStream b;
		(b = new ByteArrayOutputStream()).write(0);
		b.write(0);
		b.write(0);
		int i = 0;
		while (i < s.length()) {
			if (s.charAt(i) == '+') {
				b.write(' ');
			} else if (s.charAt(i) == '%') {
				i++;
				int n = hexDigit(s.charAt(i)) << 4;
				i++;
				// %41 gives (4 << 4) + 1 = 65.
				b.write((byte)(n + hexDigit(s.charAt(i))));
			} else {
				// Other characters keep only their low byte before UTF-8 decoding.
				b.write((byte)s.charAt(i));
			}
			i++;
		}
		// The three placeholders become a length header and a space, so "a+b" yields " a b".
		return decodeUtfBytes(b.toByteArray());
	}

	/**
	 * Decode modified UTF-8 bytes into a string. The first three bytes
	 * are overwritten with the length header and a leading space.
	 */
	public static String decodeUtfBytes (byte[] in) {
		if (in == null) {
			return null;
		}
		in[0] = (byte)((in.length - 2 >> 8) & 0xff);
		in[1] = (byte)((in.length - 2) & 0xff);
		in[2] = (byte)' ';

		String out = null;
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(in);
		DataInputStream dataIn = new DataInputStream(bytesIn);

		try {
			out = dataIn.readUTF();
			dataIn.close();
			bytesIn.close();
		} catch (Exception e) { }

		return out;
	}


	/**
	 * Is the font custom?
	 */
	public static boolean isCustomFont() {
		return customFont;
	}

	/**
	 * Turns on/off custom font rendering.
	 */
	public static void setCustomFont (boolean active) {
		// Enabling is refused until loadFont has supplied an image and a glyph table.
		if (fontImage == null || glyphs == null) {
			customFont = false;
		} else {
			customFont = active;
		}
	}


	/**
	 * Private function.
	 * Draws a custom glyph at the given position, or only measures it
	 * when graphics is null. Returns the advance width, or the missing
	 * glyph width if the glyph does not exist.
	 */
	private static int drawGlyph (Graphics graphics,
			char ch, int x, int y) {
		Integer uv;

		/* Lookup in the data table for the glyph offset */
		if (null == (uv = (Integer)glyphs.get(new Character(ch)))) {
			// A missing glyph advances by missingWidth without drawing anything.
			return missingWidth;
		}
		// Packed by loadFont: width in bits 24 to 31, image x in bits 12 to 23 and image y in bits
		// 0 to 11, so widths go up to 255 and positions up to 4095.
		int bdata = (int)uv;
		int width = (bdata >> 24) & 0xFF;
		int glyphX = (bdata >> 12) & 0xFFF;
		int glyphY = bdata & 0xFFF;

		/* Draw the character (if we're drawing it) */
		if (graphics != null) {
			// With shadowEnabled, the glyph box is first filled in the current colour.
			if (shadowEnabled) {
				GraphicsHelper.fillRectClipped
					(graphics, (x + glyphPadLeft), (y + ascent),
					width, glyphHeight);
			}
			graphics.drawRegion(fontImage, glyphX, glyphY,
					width, glyphHeight,
					0, (x + glyphPadLeft),
					(y + ascent), 0);
		}
		// The advance adds both paddings: width 7 with pads of 1 and 1 advances 9.
		return width + glyphPadLeft + glyphPadRight;
	}

	/**
	 * Private function.
	 * Draws a custom string at the given position, or only measures it
	 * when graphics is null. Returns the width of the string.
	 */
	private static int drawGlyphs (Graphics graphics,
			String text, int startX, int startY) {
		int width = 0;
		int x = startX;

		/*
		 * Draw each character one by one, or just add up
		 * the advance widths if only calculating the size of
		 * the drawn string.
		 */
		for (int i = 0; i < text.length(); i++) {
			x = x + drawGlyph(graphics, text.charAt(i), x, startY);
		}
		// Measuring and drawing share this loop, so the measured width matches the drawn width.
		return x - startX;
	}

	/**
	 * Releases the currently loaded font (if any).
	 * If all binary and image data loaded for a font for some reason
	 * needs to be removed from system memory, this function makes
	 * it prepared for garbage collection.
	 */
	public static void reset() {

		/* Release the glyph table and the font image */
		if (glyphs != null) {
			glyphs.clear();
		}
		glyphs = null;
		fontImage = null;

		/* Active font state */
		GraphicsHelper.customFont = false;
		GraphicsHelper.shadowEnabled = false;

		/* Invoke garbage collection */
		GraphicsHelper.sleepBriefly();
	}

	/**
	 * Loads a new font with the specified base filepath.
	 * The font is internally distributed as a PNG image with a
	 * binary character map describing the location of individiual
	 * character glyphs inside of the image data.
	 */
	public static int loadFont (String path) {
		// Returns 0 on success and -1 when the image or map cannot be read, which also turns custom
		// rendering off; after a load, custom rendering still needs setCustomFont(true).
		return loadFont(path, null);
	}

	/**
	 * Loads a new font with the specified base filepath.
	 */
	private static int loadFont (String path, Image fontImage) {
		GraphicsHelper.fontImage = fontImage;

		/* Load a font image if none was specified */
		if (fontImage == null &&
				null == (GraphicsHelper.fontImage = loadImage(path))) {
			GraphicsHelper.customFont = false;
			return -1;
		}

		/* Load the font map of the corresponding font */
		byte[] buffer;
		String fontMap;
		// The path must contain a '.'; "font.png" reads its map from "font.dat".
		String fontPath = path.substring(0, path.lastIndexOf('.'));
		if (null == (buffer = readResource(fontPath + ".dat"))) {
			GraphicsHelper.fontImage = null;
			GraphicsHelper.customFont = false;
			return -1;
		}
		// decodeUtfBytes overwrites the first three bytes of the map file; the trims below remove
		// the leading space it inserts.
		if (null == (fontMap = decodeUtfBytes(buffer))) {
			GraphicsHelper.fontImage = null;
			GraphicsHelper.customFont = false;
			return -1;
		}

		/* Parse the header values and then the glyph lines */
		if (GraphicsHelper.glyphs == null) {
			GraphicsHelper.glyphs = new Hashtable();
		} else {
			GraphicsHelper.glyphs.clear();
		}
		int uv;
		StringBuffer line = new StringBuffer();
		// Six header lines in this order, each a byte from -128 to 127: glyph height, left pad,
		// right pad, ascent, descent, missing glyph width.
		int i = readLine(line, fontMap, 0);
		GraphicsHelper.glyphHeight = Byte.parseByte
				(line.toString().trim());
		i = readLine(line, fontMap, i);
		GraphicsHelper.glyphPadLeft = Byte.parseByte
				(line.toString().trim());
		i = readLine(line, fontMap, i);
		GraphicsHelper.glyphPadRight = Byte.parseByte
				(line.toString().trim());
		i = readLine(line, fontMap, i);
		GraphicsHelper.ascent = Byte.parseByte
				(line.toString().trim());
		i = readLine(line, fontMap, i);
		GraphicsHelper.descent = Byte.parseByte
				(line.toString().trim());
		i = readLine(line, fontMap, i);
		GraphicsHelper.missingWidth = Byte.parseByte
				(line.toString().trim());
		int glyphY = 0;
		int glyphX;
		int charWidth;
		int j;
		String lineText;
		glyphX = 0;
		while (i < fontMap.length()) {
			i = readLine(line, fontMap, i);
			lineText = line.toString().trim();
			// Lines without a colon are skipped. Others read "width:chars", and every char after
			// the colon shares the same glyph cell.
			if ((j = lineText.indexOf(':')) < 0) {
				continue;
			}
			charWidth = Integer.parseInt(lineText.substring(0, j));
			// Glyphs are laid out left to right in rows glyphHeight tall. On a 100-pixel image, a
			// 12-pixel glyph at x 90 wraps to x 0 on the next row.
			if ((glyphX + charWidth) > GraphicsHelper.fontImage.getWidth()) {
				glyphX = 0;
				glyphY += GraphicsHelper.glyphHeight;
			}
			uv = (((charWidth & 0xFF) << 24) | ((glyphX & 0xFFF) << 12) |
					(glyphY & 0xFFF));
			j++;
			while (j < lineText.length()) {
				GraphicsHelper.glyphs.put(new Character(lineText.charAt(j)),
					new Integer(uv));
				j++;
			}
			glyphX += charWidth;
			if (glyphX > GraphicsHelper.fontImage.getWidth()) {
				glyphX = 0;
				glyphY += GraphicsHelper.glyphHeight;
			}
		}

		/* Clean up */
		line.setLength(0);

		/* Invoke garbage collection */
		GraphicsHelper.sleepBriefly();
		return 0;
	}
}
