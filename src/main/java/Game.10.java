/*
 * Gives the game a Canvas that also holds low-level services: binary readers over one shared
 * current stream with byte counters, a parser for a self-describing typed value format, loaders
 * that turn offset-indexed string pools into a cached String array, single-record save and load
 * through RMS, and drawing helpers for clipping, solid-colour tiles, gradients and transformed RGB
 * data. The readers share currentStream, and bytesRead or bytesCounted track how much has been
 * consumed. The string loaders must run in a fixed order: clearStringCache, then loadStrings fills
 * stepCount, intBuffer and imageBytes, then buildStringCache converts them into stringCache and
 * drops the raw data.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// === LCDUI & J2ME ===

public final class Game extends Canvas implements Actor, Runnable
{
	private static int[] frameTable;
	private static String currentText;
	private static int[] indexTable;
	private static byte[] trackFlags;
	private static Actor2[] actorsB;




	private static boolean canContinue;
	private static boolean initialized;
	public static boolean cheatUnlocked;
	private static long introStartMillis;

	private static boolean helpShown;
	private static boolean aboutShown;
	private static long elapsedTime;

	public static boolean facingRight;


	private static Image[] images;
	public static Level[] sprites;
	public static Behavior animation;


	public static String appName;
	private static String[] helpLabels;

	static short[][] particleParams;
	public static short[] scriptTable;

	static short gravity;

	/**
	 * Target of setColor, setClipArea and fillScreenRect, so it must be assigned before any of
	 * them is called.
	 */
	public static Graphics screenGraphics = null;



	/**
	 * Every reader that takes no stream argument reads from here; loadStringTable swaps it out
	 * briefly and puts it back.
	 */
	private static InputStream currentStream;
	/**
	 * When this equals 3, skipBytes uses InputStream.skip; any other value makes it read and
	 * discard through skipBuffer.
	 */
	private static int readCount;

	/**
	 * Running count of bytes taken through the currentStream helpers. It grows by the requested
	 * amount even when a read fails.
	 */
	private static int bytesRead;
	private static byte[] skipBuffer;
	private static byte[][] byteRows;
	/**
	 * Counts the bytes taken by the readers that receive an explicit stream; readObject resets it
	 * and folds it into bytesRead.
	 */
	private static int bytesCounted = 0;
	/**
	 * Number of strings in the loaded table; intBuffer then holds stepCount + 1 offsets, with
	 * string i spanning intBuffer[i] to intBuffer[i + 1] in imageBytes.
	 */
	private static int stepCount;

	private static String encoding = "UTF-8";

	private static byte[] imageBytes;
	private static int[] intBuffer;

	private static String[] stringCache;

	/**
	 * Open only during readRecord or writeRecord; closeRecordStore sets it back to null.
	 */
	private static RecordStore recordStore;

	private static int cacheIndex;

	private static int[] cacheKeys;

	private static int[][] cacheBuffers;

	/**
	 * Allocates a buffer of the size returned by seekTo and fills it completely from the current
	 * stream.
	 */
	static final byte[] readByteArray(int length)
	{
		final int size = seekTo(length);


		final byte[] buffer;
		readFully(buffer = new byte[size], 0x00, buffer.length);
		return buffer;
	}

	/**
	 * For example, in buffered mode a count of 600 becomes two 256-byte reads and then one 88-byte
	 * read. A count of exactly 256 skips the loop and is consumed by the final read.
	 */
	private static void skipBytes(int count)
	{
		if (0 == count)
		{
			return;
		}

		if (3 == readCount)
		{

			// bytesRead grows by the whole count before skipping, so it does not reflect a skip
			// that stops early.
			bytesRead += count;
			try
			{
				while (0 < count)
				{
					count -= currentStream.skip(count);
				}
			}
			catch (final Exception exception)
			{


				return;
			}
			return;
		}


		// Created on first use and reused afterwards, so repeated skips do not allocate.
		if (skipBuffer == null)
		{
			skipBuffer = new byte[0x100];
		}
		while (0x100 < count)
		{
			readFully(skipBuffer, 0x00, 0x100);
			count -= 0x100;
		}



		if (0 < count)
		{
			readFully(skipBuffer, 0x00, count);
		}
	}

	private static int readByte()
	{

		// Stays 0 if read throws. At end of stream read returns -1, which is passed through as it
		// is.
		int value = 0;


		try
		{
			value = currentStream.read();
		}
		catch (final Exception exception)
		{


		}
		bytesRead++;
		return value;
	}

	private static int readShort()
	{
		// Little-endian: Java evaluates the left operand first, so bytes 0x34 then 0x12 give
		// 0x1234.
		return (readByte() & 0xff) | ((readByte() & 0xff) << 0x8);
	}

	// The offset is not used: data is always stored from the start of the buffer.
	private static int readFully(final byte[] buffer, int offset, int length)
	{


		int position = 0;
		int remaining = length;


		try
		{
			// A single read may return fewer bytes than requested, so the loop continues until the
			// requested length has arrived.
			while (0 < remaining)
			{
				final int read = currentStream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		}
		catch (final Exception exception)
		{


		}
		// Advances by the requested length, not by the number of bytes actually read.
		bytesRead += length;
		return length;
	}

	private static Object readObject(final int length)
	{

		Object value = null;


		seekTo(length);
		// Reset so that the bytes readValue takes can be added to bytesRead afterwards.
		bytesCounted = 0;
		value = readValue(currentStream);
		bytesRead += bytesCounted;
		return value;
	}

	/**
	 * Loads only on the first call, while byteRows is still null; getString depends on that call
	 * having happened. The format is a one-byte row count followed by rows, each with a one-byte
	 * length, so there are at most 255 rows of at most 255 bytes.
	 */
	private static void loadStringTable(String name)
	{
		if (byteRows == null)
		{

			// The caller's stream is saved so it can be restored at the end and reading can
			// continue where it was.
			final InputStream stream = currentStream;
			currentStream = openResource(name);
			final byte[][] array;
			byteRows = (array = new byte[readByte()][]);

			for (int i = 0x00; i < array.length; ++i)
			{

				final int length = readByte();
				array[i] = new byte[length];
				readFully(array[i], 0x00, length);
			}
			try
			{
				currentStream.close();
			}
			catch (final Exception ex)
			{
			}
			currentStream = stream;
		}
	}

	static String getString(final int index)
	{
		// An index past the table returns an empty string instead of throwing.
		if (index >= byteRows.length)
		{
			return "";
		}

		try
		{
			return new String(byteRows[index], "UTF-8");
		}
		catch (final Exception exception)
		{


			return "";
		}
	}

	static final void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Packs the components as 0xRRGGBB; 255, 128, 0 gives 0xFF8000. Each component must be 0–255,
	 * or it spills into the neighbouring channel.
	 */
	static final void setColor(final int red, final int green, final int blue)
	{
		screenGraphics.setColor((red << 0x10) | (green << 0x8) | blue);
	}

	private static void setRgbColor(final Graphics graphics, final int red, final int green, final int blue)
	{
		graphics.setColor((red << 0x10) | (green << 0x8) | blue);
	}

	static final void setClipArea(final int x, final int y, final int width, final int height)
	{
		// The horizontal clip is always 0 to 240; only y and height come from the arguments.
		setClipBounds(screenGraphics, 0x00, y, 0xf0, height);
	}

	static final int getClipLeft(final Graphics graphics)
	{
		return graphics.getClipX();
	}

	static final int getClipTop(final Graphics graphics)
	{
		return graphics.getClipY();
	}

	static final int getClipWidthOf(final Graphics graphics)
	{
		return graphics.getClipWidth();
	}

	static final int getClipHeightOf(final Graphics graphics)
	{
		return graphics.getClipHeight();
	}

	static final void clipRect(final Graphics graphics, final int x, final int y, final int width, final int height)
	{


		final int h = height;
		final int w = width;
		final int top = y;
		final int left = x;
		final Graphics target = graphics;
		target.clipRect(left, top, w, h);
	}

	static final void setClipBounds(final Graphics graphics, final int x, final int y, final int width, final int height)
	{


		final int h = height;
		final int w = width;
		final int top = y;
		final int left = x;
		final Graphics target = graphics;
		target.setClip(left, top, w, h);
	}

	static final boolean isValid(final Graphics graphics)
	{

		return graphics != null;
	}

	static final void drawLineSegment(final Graphics graphics, final int x1, final int y1, final int x2, final int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	static final void fillScreenRect(final int x, final int y, final int width, final int height)
	{
		fillRectangle(screenGraphics, x, y, width, height);
	}

	static final void fillRectangle(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	static final void drawRectangle(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	static final void fillArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
	{
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle)
	{
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawImageSafe(final Graphics graphics, final Image image, final int x, final int y, final int anchorHint)
	{


		// 0x14 is Graphics.TOP | Graphics.LEFT, so x and y place the image's top-left corner.
		final int anchor = 0x14;
		final int top = y;
		final int left = x;
		final Image source = image;
		final Graphics target = graphics;
		// Any exception from drawImage is swallowed, so a failed draw simply leaves nothing on
		// screen.
		try
		{
			target.drawImage(source, left, top, anchor);
		}
		catch (final Exception ex)
		{
		}
	}

	static final void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3)
	{
		// The three edges are stroked before the fill, so their pixels are drawn even where
		// fillTriangle alone would leave them out.
		drawLineSegment(graphics, x1, y1, x2, y2);
		drawLineSegment(graphics, x1, y1, x3, y3);
		drawLineSegment(graphics, x3, y3, x2, y2);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static final Image createRgbImage(final int[] rgb, final int width, final int height, final boolean processAlpha)
	{

		Image image;
		return image = Image.createRGBImage(rgb, width, height, processAlpha);
	}

	static final void drawRgbSimple(final Graphics graphics, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha)
	{


		final int transform = 0;
		final boolean flag = true;
		// Transform 0 makes drawRgbTransformed skip Level.transformRgb and draw the pixels
		// unchanged.
		drawRgbWithFlags(graphics, rgb, offset, scanlength, x, y, width, height, processAlpha, flag, transform);
	}

	static final void drawRgbWithFlags(final Graphics graphics, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha, final boolean flag, final int transform)
	{
		drawRgbTransformed(graphics, rgb, offset, scanlength, x, y, width, height, processAlpha, flag, transform, -1, true);
	}

	static final void drawRgbTransformed(final Graphics graphics, int[] rgb, final int offset, int scanlength, final int x, final int y, int width, int height, final boolean processAlpha, final boolean flag, final int transform, final int index, final boolean enabled)
	{
		if (0 != transform)
		{
			int originalWidth = 0;

			// A rotating transform swaps the dimensions of the pixel data.
			if (0 != (transform & 0x4))
			{
				// Example: width 10, height 20, scanlength 10 and transform 4 become width 20 and
				// scanlength 20 for the transform call, and height becomes 10 afterwards, so a
				// 20-by-10 block is drawn.
				originalWidth = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}


			rgb = Level.transformRgb(rgb, width, height, transform);
			if (0 != (transform & 0x4))
			{
				height = originalWidth;
			}
		}

		graphics.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
	}

	public static final Image createImageFromBytes(final byte[] byteArray, final int offset, final int length)
	{
		// Decodes length bytes starting at index 0 of the array.
		return Image.createImage(byteArray, 0x00, length);
	}

	static short readShortLe(final byte[] byteArray, final int offset)
	{

		// The cast makes the result signed, so bytes 0xFF 0xFF give -1.
		return (short)((byteArray[offset + 0] & 0xff) | ((byteArray[offset + 1] & 0xff) << 8));
	}

	// Reads a typed value: the header holds the element size (high bits), a wide-count flag (bit 3) and the type (low bits).
	private static Object readValue(final InputStream inputStream)
	{

		Object value = null;

		try
		{

			final int header;
			// Example: header 0x2A gives length 2, bit 3 set (so a 16-bit count follows) and type
			// 2, which is read as an int array of 32-bit values.
			final int length = (header = readUnsignedByte(inputStream)) >> 4;
			final int type = header & 0x7;

			int count = 0;
			if (0 != (header & 0x8))
			{
				count = readUnsignedShort(inputStream);
			}
			else
			{

				count = readUnsignedByte(inputStream);
			}


			switch (type)
			{

				case 0x0:
				{


					final byte[] bytes = new byte[count];
					for (int i = 0x0; i < count; ++i)
					{
						bytes[i] = (byte)readUnsignedByte(inputStream);
					}
					value = bytes;
					break;
				}

				case 0x1:
				{


					final short[] shorts = new short[count];

					if (length == 0)
					{
						for (int i = 0x0; i < count; ++i)
						{
							// With a length field of 0 each element is one byte, sign-extended by
							// the cast, so 0xFF is stored as -1.
							shorts[i] = (byte)readUnsignedByte(inputStream);
						}
					}
					else
					{
						for (int i = 0x0; i < count; ++i)
						{
							shorts[i] = (short)readUnsignedShort(inputStream);
						}
					}
					value = shorts;
					break;
				}

				case 0x2:
				{


					final int[] ints = new int[count];

					if (length == 0)
					{
						for (int i = 0x0; i < count; ++i)
						{
							// Length 0 stores sign-extended bytes, length 1 stores sign-extended
							// 16-bit values, and any other length stores full 32-bit values.
							ints[i] = (byte)readUnsignedByte(inputStream);
						}
					}

					else if (length == 1)
					{
						for (int i = 0x0; i < count; ++i)
						{
							ints[i] = (short)readUnsignedShort(inputStream);
						}
					}

					else
					{
						for (int i = 0x0; i < count; ++i)
						{
							ints[i] = readInt(inputStream);
						}
					}
					value = ints;
					break;
				}

				default:
				{


					Object[] array;
					// Types 3 to 7 give nested arrays: type & 3 picks the element kind (0 bytes, 1
					// shorts, 2 or 3 ints), and a length field of 2 gives two-dimensional arrays,
					// while any other value gives three-dimensional ones.
					switch (type & 0x3)
					{
						case 0x0:
						{
							if (length == 2)
							{
								array = new byte[count][];
								break;
							}
							array = new byte[count][][];
							break;
						}
						case 0x1:
						{
							if (length == 2)
							{
								array = new short[count][];
								break;
							}
							array = new short[count][][];
							break;
						}
						default:
						{
							if (length == 2)
							{
								array = new int[count][];
								break;
							}
							array = new int[count][][];
							break;
						}
					}

					for (int i = 0; i < count; ++i)
					{
						// Each element has its own header and is parsed by a recursive call.
						array[i] = readValue(inputStream);
					}
					value = array;
					break;
				}
			}
		}
		catch (final Exception ex)
		{
		}

		// If an exception occurs before value is assigned, the result is null.
		return value;
	}

	private static int readUnsignedByte(final InputStream inputStream) throws IOException
	{

		int value;
		// Only real bytes are counted; the -1 returned at end of stream is passed through but not
		// counted.
		if ((value = inputStream.read()) >= 0)
		{
			bytesCounted++;
		}
		return value;
	}

	private static int readUnsignedShort(final InputStream inputStream) throws IOException
	{

		return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 0x8);
	}

	private static int readInt(final InputStream inputStream) throws IOException
	{

		// Little-endian 32-bit: bytes 01 00 00 80 give 0x80000001, which is negative.
		return (readUnsignedByte(inputStream) & 0xff) | ((readUnsignedByte(inputStream) & 0xff) << 0x8) | ((readUnsignedByte(inputStream) & 0xff) << 0x10) | ((readUnsignedByte(inputStream) & 0xff) << 0x18);
	}

	// The offset is not used: data is always stored from the start of the buffer.
	private static int readFullyFrom(final InputStream inputStream, final byte[] buffer, int offset, int length)
	{


		int position = 0x00;
		int remaining = length;


		try
		{
			while (0 < remaining)
			{
				final int read = inputStream.read(buffer, position, remaining);
				remaining -= read;
				position += read;
			}
		}
		catch (final Exception exception)
		{


		}
		// Grows by the requested length whether or not every byte arrived.
		bytesCounted += length;
		return length;
	}

	private static String getLanguageCode(final int settings)
	{
		// Maps indices 0 to 17 to two-letter codes; any other value gives null.
		switch (settings)
		{
			case 0:
			{
				return "EN";
			}
			case 1:
			{
				return "DE";
			}
			case 2:
			{
				return "FR";
			}
			case 3:
			{
				return "IT";
			}
			case 4:
			{
				return "ES";
			}
			case 5:
			{
				return "BR";
			}
			case 6:
			{
				return "PT";
			}
			case 7:
			{
				return "JP";
			}
			case 8:
			{
				return "CN";
			}
			case 9:
			{
				return "KR";
			}
			case 10:
			{
				return "RU";
			}
			case 11:
			{
				return "TR";
			}
			case 12:
			{
				return "PL";
			}
			case 13:
			{
				return "CZ";
			}
			case 14:
			{
				return "NL";
			}
			case 15:
			{
				return "TH";
			}
			case 16:
			{
				return "VI";
			}
			case 17:
			{
				return "AR";
			}
			default:
			{
				return null;
			}
		}
	}

	// Loads two string blocks from one resource and joins them into a single table.
	private static void appendResource(final String name, final int firstOffset, final int secondOffset)
	{

		clearStringCache();
		loadResource(name);

		seekTo(firstOffset);
		bytesRead += loadStrings(currentStream);
		// Local copies keep the first block's data, because the clearStringCache call that follows
		// nulls the statics.
		final int stepCount = Game.stepCount;
		final int[] intBuffer = Game.intBuffer;
		final byte[] imageBytes = Game.imageBytes;
		clearStringCache();

		seekTo(secondOffset);
		bytesRead += loadStrings(currentStream);
		final int stepCount2 = Game.stepCount;
		final int[] intBuffer2 = Game.intBuffer;
		final byte[] imageBytes2 = Game.imageBytes;
		// The second block's offsets start at 0 in its own pool, so each one is shifted by the
		// first pool's size. For example, with a first pool of 40 bytes, offsets [0, 10, 25]
		// become [0, 50, 65].
		for (int i = 0x1; i < stepCount2 + 1; ++i)
		{
			final int[] array = intBuffer2;
			final int index = i;
			array[index] += intBuffer[stepCount];
		}

		clearStringCache();
		releaseResource();
		Game.stepCount = stepCount + stepCount2;
		// The merged table is the first block's offsets followed by the shifted second offsets
		// from index 1 on; the second block's leading zero is dropped. With 3 + 2 strings this
		// gives 6 offsets, such as [0, a, b, 40, 50, 65].
		System.arraycopy(intBuffer, 0x0, Game.intBuffer = new int[Game.stepCount + 1], 0x0, intBuffer.length);
		System.arraycopy(intBuffer2, 0x1, Game.intBuffer, intBuffer.length, intBuffer2.length - 0x1);
		// The merged pool is sized by the last merged offset, and the second pool is placed right
		// after the first.
		System.arraycopy(imageBytes, 0x0, Game.imageBytes = new byte[Game.intBuffer[Game.stepCount]], 0x0, imageBytes.length);
		System.arraycopy(imageBytes2, 0x0, Game.imageBytes, imageBytes.length, imageBytes2.length);
		buildStringCache();
	}

	/**
	 * Reads a 32-bit count, then count end offsets stored at indices 1 to count (index 0 stays 0),
	 * then a pool of intBuffer[count] bytes.
	 */
	private static int loadStrings(final InputStream inputStream)
	{
		try
		{
			stepCount = readInt(inputStream);

			intBuffer = new int[stepCount + 1];
			for (int i = 0x1; i < stepCount + 1; ++i)
			{
				intBuffer[i] = readInt(inputStream);
			}

			imageBytes = new byte[intBuffer[stepCount]];
			readFullyFrom(inputStream, imageBytes, 0x0, imageBytes.length);
		}
		catch (final Exception ex)
		{
		}
		// Addition binds tighter than the shift, so this is (stepCount + 1) * 4, covering the
		// count field and the offsets. With 3 strings and a 40-byte pool it returns 56.
		return imageBytes.length + (stepCount + 1 << 2);
	}

	private static void loadResourceFile(final String name, final int offset)
	{


		final int position = offset;
		final String resourceName = name;


		// Clearing first resets stepCount and drops the previous table, so buildStringCache at the
		// end sees only the new data.
		clearStringCache();


		loadResource(resourceName);


		seekTo(position);


		loadStrings(currentStream);


		releaseResource();

		buildStringCache();
	}

	private static String decodeUtf8(final byte[] byteArray, final int offset, final int length)
	{


		// Sized for the worst case, where every byte is a one-byte character; count records how
		// many chars were actually produced.
		final char[] chars = new char[length];
		final int end = length + offset;


		int count = 0x0;
		int index = offset;
		while (index < end)
		{
			if((byteArray[index] & 0x80) == 0 )
			{

				chars[count++] = (char)byteArray[index++];
			}
			else
			{
				// The three-byte test comes first because a 0xE0 lead byte would also pass the
				// two-byte 0xC0 test. Example: E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C =
				// 0x20AC.
				if( (byteArray[index] & 0xe0) == 0xe0 && index + 2 < end && (byteArray[index + 1] & 0xc0) == 0x80 && (byteArray[index + 2] & 0xc0) == 0x80 )
				{

					chars[count++] = (char)( ( ( byteArray[index] & 0xf ) << 0xc ) | ( ( byteArray[index + 1] & 0x3f ) << 6 ) | ( byteArray[index + 2] & 0x3f ) );
					index += 3;
				}
				else if( (byteArray[index] & 0xc0) == 0xc0 && index + 1 < end && (byteArray[index + 1] & 0xc0) == 0x80 )
				{

					chars[count++] = (char)( ( ( byteArray[index] & 0x1f ) << 6 ) | ( byteArray[index + 1] & 0x3f ) );
					index += 2;
				}
				else
				{

					// A malformed or truncated sequence anywhere turns the whole string into an
					// empty string.
					return "";
				}
			}
		}

		return new String(chars, 0x00, count);
	}

	private static String getStringAt(final int index)
	{
		// Once buildStringCache has run, this is the only working path, because it nulls the
		// offset and pool arrays.
		if (stringCache != null)
		{

			return stringCache[index];
		}


		try
		{
			final int length;
			if ((length = intBuffer[index + 1] - intBuffer[index]) == 0)
			{
				// A zero-length entry gives null rather than an empty string, and the cache stores
				// it that way.
				return null;
			}


			final String text;
			if (!encoding.equals("UTF-8"))
			{


				text = new String(imageBytes, intBuffer[index], length, encoding);
			}
			else
			{

				text = decodeUtf8( imageBytes, intBuffer[ index ], length );
			}

			return text;
		}
		catch (final Exception ex)
		{
		}

		return null;
	}

	private static void buildStringCache()
	{

		// getStringAt runs here while stringCache is still null, because clearStringCache ran
		// beforehand. If an old cache were still set, its entries would be copied instead of
		// decoding the new pool.
		final String[] array = new String[stepCount];

		for (int i = 0x0; i < stepCount; ++i)
		{
			array[i] = getStringAt(i);
		}

		Game.stringCache = array;
		// The raw offsets and pool are released once every string has been decoded.
		Game.intBuffer = null;
		Game.imageBytes = null;


		System.gc();
	}

	private static void clearStringCache()
	{
		if (stringCache != null)
		{

			for (int i = 0x0; i < stepCount; ++i)
			{
				stringCache[i] = null;
			}

			Game.stringCache = null;
		}
		Game.intBuffer = null;
		Game.imageBytes = null;
		// Reset to 0 so that a later buildStringCache without a new load produces an empty table.
		stepCount = 0x0;
	}

	private static void closeRecordStore()
	{


		if (recordStore == null)
		{

			return;
		}


		try
		{
			recordStore.closeRecordStore();
		}
		catch (final RecordStoreException exception)
		{


		}
		// Cleared even when close fails, so the next open always starts fresh.
		recordStore = null;
	}

	private static void openRecordStore(final String recordStoreName) throws RecordStoreException
	{


		// The true argument creates the store if it does not exist.
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
	}

	private static byte[] loadRecord(final String name)
	{

		final String key = "";
		final String name2 = name;
		byte[] bytes = null;

		if (!"".equals(key) && null != key)
		{
			bytes = key.getBytes();
		}
		// Returns the contents of the named store's single record, or null.
		return readRecord(name2, bytes);
	}

	private static byte[] readRecord(final String name, final byte[] key)
	{

		byte[] data = null;


		try
		{
			openRecordStore(name);
			// Only record 1 is used; an empty store or an RMS error gives null, and the store is
			// closed after every call.
			if (recordStore.getNumRecords() > 0x0)
			{
				data = recordStore.getRecord(0x1);
			}
		}
		catch (final RecordStoreException exception)
		{


			data = null;
		}
		closeRecordStore();
		return data;
	}

	private static void writeRecord(final String name, final byte[] data, final int offset, final int length, final byte[] key)
	{


		try
		{
			openRecordStore(name);
			// Overwrites record 1 if it exists; otherwise it adds the first record, which RMS
			// numbers 1. Errors are silently dropped.
			if (recordStore.getNumRecords() > 0x0)
			{
				recordStore.setRecord(0x1, data, offset, length);
			}
			else
			{
				recordStore.addRecord(data, offset, length);
			}
		}
		catch (final RecordStoreException exception)
		{


		}
		closeRecordStore();
	}

	public static void selectCacheSlot(final int color)
	{
		// The first call creates a single-slot cache: one colour key and one 256-pixel buffer.
		if (cacheKeys == null)
		{

			cacheBuffers = new int[1][];
			cacheKeys = new int[1];
		}



		final int key = color;
		int found = -0x1;
		for (int i = 0x0; i < cacheKeys.length; ++i)
		{

			if (cacheKeys[i] == key)
			{
				found = i;
				break;
			}
		}

		int slot = found;
		// If the colour is not cached, slot 0 is taken over: its key is replaced and its buffer is
		// refilled with that colour. A repeated colour reuses the buffer without refilling it.
		if (found == -0x1 || cacheBuffers == null)
		{
			cacheIndex++;
			slot = 0;
			cacheKeys[slot] = color;
			if (cacheBuffers[slot] == null)
			{
				cacheBuffers[slot] = new int[256];
			}

			// Fills indices 255 down to 0 with the colour, giving one solid 16-by-16 block of
			// pixels.
			for (int i = 0x100; i > 0x0; cacheBuffers[slot][--i] = color)
			{
			}
		}

		cacheIndex = slot;
	}

	public static void drawCachedTile(final Graphics graphics, final int x, final int y, final int width, final int height)
	{

		final int clipLeft = getClipLeft(graphics);
		final int clipTop = getClipTop(graphics);
		final int clipWidthOf = getClipWidthOf(graphics);
		final int clipHeightOf = getClipHeightOf(graphics);

		// Intersects the rectangle with the current clip. Example: clip (0, 0, 240, 320) and
		// rectangle x -10, y 5, 50 by 20 give left 0, top 5 and a visible area of 40 by 20.
		final int left = (x > clipLeft) ? x : clipLeft;

		final int top = (y > clipTop) ? y : clipTop;
		final int visibleWidth = (((x + width) < (clipLeft + clipWidthOf)) ? (x + width) : (clipLeft + clipWidthOf)) - left;
		final int visibleHeight = (((y + height) < (clipTop + clipHeightOf)) ? (y + height) : (clipTop + clipHeightOf)) - top;

		if (0x0 >= visibleWidth || 0x0 >= visibleHeight)
		{


			return;
		}

		setClipBounds(graphics, left, top, visibleWidth, visibleHeight);
		// Under 256 pixels the visible area fits inside the 256-pixel buffer, so a single drawRGB
		// using the visible width as scanlength covers it.
		if (visibleWidth * visibleHeight < 0x100)
		{


			drawRgbSimple(graphics, cacheBuffers[cacheIndex], 0x0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
		}
		else
		{
			// Larger areas are covered with 16x16 tiles of the 256-pixel buffer.
			final int right = visibleWidth + left;
			final int bottom = visibleHeight + top;
			for (int tileX = left; tileX < right; tileX += 0x10)
			{
				for (int tileY = top; tileY < bottom; tileY += 0x10)
				{


					// Tiles at the right or bottom edge can extend past the area, but the clip set
					// above trims them. The 40-by-20 example draws tiles at x 0, 16, 32 and y 5,
					// 21.
					drawRgbSimple(graphics, cacheBuffers[cacheIndex], 0x0, 0x10, tileX, tileY, 0x10, 0x10, true);
				}
			}
		}

		// Restores the caller's clip, which the tiling above had changed.
		setClipBounds(graphics, clipLeft, clipTop, clipWidthOf, clipHeightOf);
	}

	public static void fillGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int direction)
	{


		// Colours are 0xRRGGBB. The channels are stepped in 16.16 fixed point so that fractional
		// increments add up across lines.
		final int startRed = startColor >> 0x10 & 0xff;
		final int startGreen = startColor >> 0x8 & 0xff;
		final int startBlue = startColor & 0xff;
		final int endRed = endColor >> 0x10 & 0xff;
		final int endGreen = endColor >> 0x8 & 0xff;
		final int endBlue = endColor & 0xff;
		final int deltaRed = endRed - startRed;
		final int deltaGreen = endGreen - startGreen;
		final int deltaBlue = endBlue - startBlue;
		final int right = x + width - 0x1;
		final int bottom = y + height - 0x1;
		int red = startRed << 0x10;
		int green = startGreen << 0x10;
		int blue = startBlue << 0x10;

		// Direction 4 runs from the right edge to the left, 8 from left to right, 0x10 from bottom
		// to top and 0x20 from top to bottom; the start colour is always at the first line drawn.
		// Any other value draws nothing.
		if (direction == 0x4)
		{

			final int span = right - x;
			// Example: width 11 and red going from 0 to 100 give a span of 10 and a step of 10 <<
			// 16, so the columns get 0, 10, …, 100. The gradient axis needs at least two pixels,
			// or span is 0 and the division throws.
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int column = right; column >= x; --column)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, column, y, column, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		else if (direction == 0x8)
		{

			final int span = right - x;
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int column = x; column <= right; ++column)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, column, y, column, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		else if (direction == 0x10)
		{

			final int span = bottom - y;
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int row = bottom; row >= y; --row)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, x, row, right, row);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}

		else if (direction == 0x20)
		{

			final int span = bottom - y;
			final int redStep = (deltaRed << 0x10) / span;
			final int greenStep = (deltaGreen << 0x10) / span;
			final int blueStep = (deltaBlue << 0x10) / span;
			for (int row = y; row <= bottom; ++row)
			{
				setRgbColor(graphics, red >> 0x10, green >> 0x10, blue >> 0x10);
				drawLineSegment(graphics, x, row, right, row);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}

	public final void addCommand(final Command command)
	{
		// Passes straight to Canvas.addCommand.
		super.addCommand(command);
	}

	// Touch input is ignored.
	protected final void pointerReleased(int x, final int y)
	{
	}

	// Touch input is ignored.
	protected final void pointerPressed(int x, final int y)
	{
	}

	// Touch input is ignored.
	protected final void pointerDragged(int x, final int y)
	{
	}
}
