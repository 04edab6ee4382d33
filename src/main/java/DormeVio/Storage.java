/*
 * Reads resource files from the application jar and keeps one byte array persisted as a single
 * record in a record store. readResource measures a resource with getResourceSize and then reads
 * it, and loadImage and decodeText try plain, XOR-decoded and other encodings of those bytes
 * before building an Image or a String. parseRows and wrapText cut decoded text into lines, and
 * parseRows further cuts each line into '='-separated fields. restoreData reads the record only
 * once, and flushData writes it only after a caller has set dirty.
 */
package DormeVio;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Storage 
{
	/**
	 * The persisted bytes, sized by LizardCanvas.storageSize; restoreData fills this array in
	 * place from the record, and flushData writes it back whole.
	 */
	static byte[] data;
	private static int[] classNameCodes;
	private static int dataSize = LizardCanvas.storageSize;
	private static String storeName;
	/**
	 * Callers set this after changing data; flushData saves only when it is true and then clears
	 * it.
	 */
	static boolean dirty;
	/**
	 * Starts true so that the first restoreData reads the store and later calls leave the data in
	 * memory alone.
	 */
	static boolean loadPending;
	private static int[] extensionCodes;
	
	
	static{
		storeName = LizardCanvas.keyName;
		data = new byte[dataSize];
		dirty = false;
		loadPending = true;
		// Packed character codes that decodeKeys unpacks: the first gives the class name
		// readResource probes for, and the second gives the extension that resolvePath appends.
		classNameCodes = new int[]{1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920};
		extensionCodes = new int[]{779120231};
	}
	
    // Starting key of the rolling XOR used on encoded resources
    static int xorSeed = 100;
    /**
     * loadImage reads through this object, so createInstance must run before it; releaseInstance
     * clears the reference.
     */
    public static Storage instance;

    /**
     * Tries three encodings in turn on the same byte array: raw image data, then the rolling XOR
     * from xorSeed, then a format with a three-byte header. A createImage failure in the first two
     * attempts is caught and the next form is tried; the last attempt is outside any try, so its
     * exception reaches the caller.
     */
    static final Image loadImage(final String resource)
    {
        byte[] resourceData = instance.readResource(resource, -1);
	
		try
		{
			return Image.createImage(resourceData, 0, resourceData.length);
		}
		catch (Exception e)
		{ }
		
        try
        {
            resourceData = xorBytes(resourceData, xorSeed);
			return Image.createImage(resourceData, 0, resourceData.length);
		}
		catch (Exception e)
		{ }
		
        // Undo the rolling XOR, then try the format keyed by the third byte
        xorBytes(resourceData, xorSeed);
        final int byteBound = resourceData.length;
        // The key for byte k is byte 2's signed value minus 3 plus k, cast to a byte, and it is
        // taken before byte 2 itself changes. Example: byte 2 = 10 gives keys 7, 8, 9 and so on,
        // so byte 2 becomes 10 ^ 9 = 3.
        int byteCode = resourceData[2] - 0x03;
		{
			int byteCount = 0;
			for (byte[] array = resourceData; byteCount < byteBound; byteCode++, byteCount++)
				array[byteCount] ^= (byte)byteCode;
		}
        // The three header bytes are decoded too but are left out of the image data.
        return Image.createImage(resourceData, 3, (resourceData.length - 3));
		
    }

	/**
	 * Reads the store's record into result and returns that same array, but only when the store
	 * holds exactly one record. In every other case, including a failed open or a record longer
	 * than result (which makes getRecord throw), it sets LizardCanvas.storageCreated and saves
	 * result's current contents as the new record.
	 */
	private static byte[] loadRecord(final String storeName, byte[] result)
    {
        boolean initialized = false;
        RecordStore rsTest = null;
        try
        {
            if ((rsTest = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0X01)
            {
                rsTest.getRecord(1, result, 0X00);
                initialized = true;
            }
        }
        catch (Exception e)
        { }
        finally
        {
            // Closing is tried in every case, and any exception from it is ignored, including the
            // one raised when the open failed and rsTest is null.
            try
            {
                rsTest.closeRecordStore();
            }
            catch (Exception e)
            { }
        }

        if (!initialized)
        {
            LizardCanvas.storageCreated = true;
            saveRecord(storeName, result);
        }
        return result;
    }

    /**
     * When a record already exists, the store is closed, deleted if listRecordStores returns a
     * list, and reopened, so that after deletion the added record is the only one and loadRecord's
     * one-record check matches. An empty store gets the record added directly. Every failure is
     * swallowed, so the caller receives no result.
     */
    private static final void saveRecord(final String storeName, byte[] dataArray)
    {
	
		RecordStore rsTest = null;
		try
		{
			if ((rsTest = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0X01)
			{
				rsTest.closeRecordStore();
				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(storeName);
				}
            rsTest = RecordStore.openRecordStore(storeName, true);
			}
			rsTest.addRecord(dataArray, 0X00, dataArray.length);
			return;
		}
		catch (Exception e)
		{ }
		finally
		{
			try
			{
				rsTest.closeRecordStore();
			}
			catch (Exception e)
			{ }
		}
		
        
    }

	/**
	 * Changes the array in place and returns it. Byte k is XORed with offset + k, wrapping from
	 * 255 back to 0, so with offset 254 the keys run 254, 255, 0, 1. Applying it twice with the
	 * same offset restores the original bytes.
	 */
	private static byte[] xorBytes(byte[] byteArray, final int offset)
    {
		int count = byteArray.length;
		for (int xorKey = 0, base = offset; xorKey < count; xorKey++)
		{
			byteArray[xorKey] ^= base;
			if (++base > 255) base = 0;
		}
        return byteArray;
    }
	
	/**
	 * Adds a leading '/' so getResourceAsStream looks from the jar root: 'data/map' becomes
	 * '/data/map' plus the default extension, and an empty path becomes '/' plus that extension. A
	 * '.' anywhere, even in a directory name, counts as an extension. On any exception the path is
	 * returned as given.
	 */
	static final String resolvePath(String path)
    {
		try
		{
			String str = path;
			if (path.length() > 0)
			{
				if (path.charAt(0) != '/')
				{
					str = "/";
					str = new String(new StringBuffer(String.valueOf(str)).append(path).toString());
				}
			}
			else
			{ 
				str = "/";
				str = new String(new StringBuffer(String.valueOf(str)).append(path).toString());
			}
			
			// Paths without an extension get the default one
			boolean noDot = true;
			for(int i=0; i<str.length();i++)
				if(str.charAt(i) == '.')
					noDot = false;
			
			if(noDot)
				str = new StringBuffer().append(str).append(decodeKeys(extensionCodes)).toString();
			
      return str;
		}
		catch (Exception e)
		{ }
		return path;
	}

	static final void restoreData()
	{
		if (loadPending)
		{
			// loadRecord fills and returns the same array, so data keeps its identity.
			data = loadRecord(storeName, data);
		}
		loadPending = false;
	}

	static final void flushData()
	{
		if (dirty)
		{
			saveRecord(storeName, data);
		}
		dirty = false;
	}

    /**
     * Counts bytes by reading the whole stream one byte at a time. The count starts at -1 because
     * the final read that returns -1 is counted too, so a 3-byte file gives -1 + 4 = 3. Returns -1
     * when the resource is missing or reading fails.
     */
    protected final int getResourceSize(final String uri)
    {
		int resSize = -1;
		int b = 0;
		try
		{
			final String path = resolvePath(uri);
			InputStream is = null;
			if ((is = this.getClass().getResourceAsStream(path)) != null)
			{
				while (b != -1)
				{
					b = is.read();
					resSize++;
				}
				is.close();
				return resSize;
			}
		}
		catch (Exception e)
		{ }
		return -1;
    }

	// Unpacks a string stored as big-endian characters, four per int, ending at a zero byte
	private static String decodeKeys(final int[] offsets)
    {
        long offset;
        String str = new String();
        for (int index = 0x00; index < offsets.length; index++)
        {
            offset = offsets[index];
            // Negative ints are lifted into the unsigned range so the masks and shifts pick each
            // byte cleanly.
            if (offset < 0L)
                offset += 0x100000000L;
            // The top byte of each int is appended unchecked; only the lower three bytes are
            // tested for zero, and a zero there ends the whole string even when more ints follow.
            str = new StringBuffer().append(str).append((char)((offset & 0xFF000000L) >> 24)).toString();
            byte b;
            if ((b = (byte)((offset & 0xFF0000L) >> 16)) == 0x00) 
                break;
            str = new StringBuffer().append(str).append((char)b).toString();
            if ((b = (byte)((offset & 0xFF00L) >> 8)) == 0x00) 
                break;
            str = new StringBuffer().append(str).append((char)b).toString();
            if ((b = (byte)(offset & 0xFFL)) == 0x00)
                break;
            str = new StringBuffer().append(str).append((char)b).toString();
        }
        return str;
    }

    public final String[][] readTable(final String uri)
    {
        return parseRows(uri);
    }

    /**
     * Takes a resource name and decodes its text. Because width measuring is off, the text is
     * split at line breaks only, and each line is then split at '='. The end of a line acts as a
     * final '=', so 'a=b' gives {'a', 'b'}, 'a=' gives {'a', ''}, and an empty line gives an empty
     * array.
     */
    public final String[][] parseRows(final String rows)
    {
        final String[] rowResources = wrapTextLines(decodeText(rows), null, 0, false, false);
        final String[][] rowGroups = new String[rowResources.length][];

        for (int rowIndex = 0; rowIndex < rowGroups.length; rowIndex++)
        {
            if (rowResources[rowIndex] != null)
            {
                String row;
                int maxBreaks;
                // A line yields at most 256 fields, or as many fields as it has characters;
                // separators past that limit are ignored and the rest of the line is dropped.
                if ((maxBreaks = (row = rowResources[rowIndex]).length()) > 256)
                {
                    maxBreaks = 256;
                }
                final String[] breaks = new String[maxBreaks];
                String breakText = row;
                int markerIndex = 0;
                int lastIndex = 0;
                for (int charIndex = 0; charIndex <= row.length(); charIndex++)
                {
                    char ch = '=';
                    if (charIndex < row.length())
                    {
                        ch = row.charAt(charIndex);
                    }
                    if (ch == '=' && markerIndex < maxBreaks)
                    {
                        breakText = row.substring(lastIndex, charIndex);
            
                        breaks[markerIndex] = breakText;
                        lastIndex = charIndex + 1;
                        markerIndex++;
                    }

                }
                
				rowGroups[rowIndex] = new String[markerIndex];
                System.arraycopy(breaks, 0, rowGroups[rowIndex], 0, markerIndex);
            }
        }
        return rowGroups;
    }

    /**
     * A negative resSize asks for the size to be measured first, and a size of zero or less,
     * including a missing resource, gives null. When the class named by classNameCodes can be
     * loaded, readStream's looped reads supply the data; when Class.forName throws, a single read
     * call fills a buffer of resSize bytes.
     */
    protected final byte[] readResource(final String uri, int resSize)
    {
        if (resSize < 0)
            resSize = this.getResourceSize(uri);
		
        final String path = resolvePath(uri);
		byte[] buffer;		

        if(resSize <= 0) return null;
			
        try
        {
            Class.forName(decodeKeys(classNameCodes));
            return this.readStream(path, resSize);
        } catch (Exception e)
            { }
		buffer = new byte[resSize];
		try
		{
			InputStream is;
			(is = this.getClass().getResourceAsStream(path)).read(buffer);
			is.close();
		}
		catch (Exception e)
		{ }
		
        return buffer;
    }

    /**
     * Repeats read until the buffer of exactly sizeHint bytes is full or the stream ends. A
     * missing resource yields a zero-filled buffer rather than null, and a read error returns
     * whatever was read so far.
     */
    private final byte[] readStream(final String uri, final int sizeHint)
    {
        DataInputStream dis;
        int readBytes;
        int offset;
		int finalSize = sizeHint;
        byte[] buffer = new byte[finalSize];
		try
		{
			InputStream is;
			if ((is = this.getClass().getResourceAsStream(uri)) == null)
			{
				return buffer;
			}
        
			dis = new DataInputStream(is);
			offset = 0;
			readBytes = offset;
			do
			{
				readBytes = dis.read(buffer, offset, buffer.length - offset);
				offset += readBytes;
			} while (readBytes != -1 && offset < buffer.length);

			dis.close();
			return buffer;
        }
		catch (Exception e)
		{ }
		
		return buffer;
    }
	
	/**
	 * Returns null when the resource has no bytes. Otherwise, bytes starting 0xFF 0xFE go to
	 * decodeUtf16, and any other bytes are read as one byte per character up to the first zero
	 * byte. Before that, either of two two-byte headers triggers the rolling XOR with xorSeed; the
	 * checks run in order, and the second one sees the bytes the first may already have decoded.
	 */
	private String decodeText(final String base)
    {
        int resSize = this.getResourceSize(base);
        String word = new String();
        byte[] text;
        if ((text = this.readResource(base, resSize)) != null && text.length > 0X00)
        {
            int startPos = 0;
            // XOR-encoded text is recognised by its first two bytes
            if (text.length > 0X01 && text[0x00] == 0x3B && text[0x01] == 0x43)
            {
                text = xorBytes(text, xorSeed);
            }
            if (text.length > 0X01 && text[0x00] == (byte)155 && text[0x01] == (byte)155)
            {
                text = xorBytes(text, xorSeed);
            }
            int maxStringLength = 0;
            int textLength = text.length;
            // A first byte of 95 marks a two-byte prefix that the single-byte route skips.
            if (textLength > 0X00) 
                if (text[0X00] == 95)
                {
                    startPos = 0X2;
                }

            char[] chars;
            if (textLength >= 0X02 && text[0x00] == -1 && text[0x01] == -2)
            {
                return decodeUtf16(text);
            }

            // The string ends at the first zero byte after startPos, and origTextLength marks that
            // byte so the second pass stops there too.
            maxStringLength = text.length - startPos;
            int origTextLength = text.length;
            for (int maxIndex = startPos; maxIndex < maxStringLength + startPos; maxIndex++)
            {
                if (text[maxIndex] == 0)
                {
                    maxStringLength = maxIndex - startPos;
                    origTextLength = maxIndex;
                    break;
                }
            }
            chars = new char[maxStringLength];
            // In the first pass each byte becomes the character with its unsigned value; for
            // example, byte -56 becomes 200.
            for (int i = 0x00; i < maxStringLength; i++)
            {
                int chr;
                if ((chr = text[i + startPos]) < 0)
                    chr += 0x100;
                chars[i] = (char)chr;
            }

            // Control bytes become spaces, bytes 0xC0-0xFF map to Cyrillic
            for (int byteIndex = startPos; byteIndex < origTextLength; byteIndex++)
            {
                int decodedChar;
                if ((decodedChar = text[byteIndex]) < 0)
                {
                    decodedChar += 0x100;
                }
                if (decodedChar == 0) break;
                if (decodedChar == 32) chars[byteIndex - startPos] = (char)32;
                // Only values below 10 become spaces. Line feed (10) and carriage return (13) are
                // kept, so parseRows and wrapText still see line breaks.
                if (decodedChar < 0xA) chars[byteIndex - startPos] = (char)32;
                if (decodedChar >= 0xC0 && decodedChar <= 0xFF)
                {
                    // Example: byte 0xC0 gives 0xC0 + 0x350 = U+0410, and 0xFF gives U+044F.
                    decodedChar = decodedChar + 0x350;
                    chars[byteIndex - startPos] = (char)decodedChar;
                }
				
				
            }
            try
            {
                word = new String(chars);
            } catch (Exception e) { }
            return word;
		}
		return null;
		
    }

	public final String getText(String file)
    {
        return decodeText(file);
    }

	/**
	 * Walks the text once and reads the position just past the end as a line break, so the last
	 * line is always emitted. A line ends at each line break or, when measureSpaces is set, as
	 * soon as its width passes maxWidth; widths come from font.charWidth when measuring and are a
	 * fixed 5 otherwise. Example with 5 per character and maxWidth 12: in 'ab cd' the space takes
	 * the width to 15, so the first line is 'ab ' and the end gives 'cd'.
	 */
	private static String[] wrapTextLines(final String text, final BitmapFont font, final int maxWidth, final boolean measureSpaces, final boolean trimTrailingSpaces)
    {
        int textLength;
        // Sized to the character count plus one, the most lines the loop can produce (an empty
        // text still gives one empty line).
        String[] lines = new String[(textLength = text.length()) + 1];
        int previousStartPos = 0;
        int lineWidth = 0;
        int previousLineWidth = 0;
        int lineStartPos = 0;
        int currentLineStartPos = 0;
        int lastSpacePos = 1;
        int lastSpaceWidth = 0;
        int lineIndex = 0;
		for (int currentPos = 0; currentPos < textLength + 1; currentPos++)
        {
            int characterWidth = 0;
			char currentChar;

            if (currentPos >= textLength)
            {
                currentChar = '\n';
            }
            else
            {
                currentChar = text.charAt(currentPos);
            }
			final char character = currentChar;
			if (measureSpaces)
            {
                characterWidth = font.charWidth(currentChar);
            }
            else
            {
                characterWidth = 5;
            }
            // character equals currentChar at this point, so the test reduces to neither line feed
            // nor carriage return, and break characters add no width.
            if ((currentChar != '\n') && ((currentChar != '\r') ^ (character != currentChar)))
            {
                // lineWidth measures the whole line, while previousLineWidth covers only the part
                // after the last space and carries over when a break is made at that space.
                lineWidth += characterWidth;
                previousLineWidth += characterWidth;
            }
			switch (character)
			{
				case '\n':
				case '\r':
					// The break point is the line break itself, so that character is left out of
					// the line, and lineWidth is pushed past maxWidth.
					lastSpacePos = currentPos;
					lineWidth = maxWidth + 1;
					previousLineWidth = 0;
					if (currentPos < textLength)
					{
						if (++currentPos < textLength)
						{
							char ny;
							// A CR LF or LF CR pair counts as one break, but two equal characters
							// such as LF LF leave an empty line between them.
							if (((ny = text.charAt(currentPos)) == '\n' | ny == '\r')
								& ny != currentChar)
							{
								currentPos++;
							}
						}
						lineStartPos = currentPos;
						// lineStartPos marks where the next line begins, and stepping back one
						// lets the loop's increment land on it.
						currentPos--;
					}
					else
					{
						lineStartPos = textLength;
					}
					currentChar = '\n';
					break;
				case ' ':
					// Points just past the space, so the space ends the previous line and
					// trimTrailingSpaces can strip it.
					lastSpacePos = currentPos + 1;
					previousLineWidth = 0;
					break;
			}
            
            if ((lineWidth > maxWidth) && measureSpaces || (currentChar == '\n'))
            {
                // With no space since the line began, the line is cut mid-word after
                // currentLineStartPos characters, and the width of the rest up to currentPos is
                // carried into the next line through font.stringWidth.
                if (lastSpacePos == previousStartPos && currentLineStartPos > 0)
                {
                    lastSpacePos = previousStartPos + currentLineStartPos;
                    previousLineWidth = 0;
                    if (currentPos < textLength && currentPos + 1 > lastSpacePos)
                    {
                        previousLineWidth = font.stringWidth(text.substring(lastSpacePos, currentPos + 1));
                    }
                }

                String line;
                if (lastSpacePos > previousStartPos)
                {
                    line = (text.substring(previousStartPos, lastSpacePos));
                    lines[lineIndex] = line;
                }
                else
                {
                    lines[lineIndex] = line = "";
                }
                // The next line starts at the break point, or past the line break characters when
                // the line ended at one.
                previousStartPos = lastSpacePos;
                if (lastSpacePos < lineStartPos)
                {
                    previousStartPos = lineStartPos;
                }
                lastSpacePos = previousStartPos;
                lineWidth = previousLineWidth;
                // Counts the characters already on the new line, which sets where a later mid-word
                // cut falls.
                currentLineStartPos = currentPos - lastSpacePos + 1;
                if (trimTrailingSpaces)
                {
                    if (lines[lineIndex] != null && lines[lineIndex].length() > 0)
                    {
                        
                        while (lines[lineIndex].length() > 0 && lines[lineIndex].charAt(lines[lineIndex].length() - 1) == ' ')
                        {
                            lines[lineIndex] = lines[lineIndex].substring(0, lines[lineIndex].length() - 1);
                        }
                    }
                }

                lineIndex++;
            }
            else
            {
                currentLineStartPos++;
            }
        }
        // Only the lineIndex filled slots are copied into an exactly sized result.
        int linesLength = lineIndex;
		lineIndex = 0;
		String[] linesArray = new String[lineIndex + linesLength];
		System.arraycopy(lines, 0, linesArray, lineIndex, linesLength);
        return linesArray;
    }
	
	/**
	 * Trims trailing spaces from each line. splitWords turns width measuring on; without it, lines
	 * end only at line breaks.
	 */
	static String[] wrapText(String text, BitmapFont font, int maxWidth, boolean splitWords)
    {
        return wrapTextLines(text, font, maxWidth, splitWords, true);
    }

    /**
     * Reads little-endian 16-bit units after an optional 0xFF 0xFE mark, so bytes 0x41 0x00 give
     * 'A'. The first pass counts units up to the first all-zero unit, which ends the string, and
     * the second pass builds the characters. A leading pair of characters 95 and 38 is then
     * removed.
     */
    private static String decodeUtf16(final byte[] utf16Array)
    {
        int startIndex = 0;
		if (utf16Array.length >= 0X2)
		{
			if (utf16Array[0] == (byte)0xFF && utf16Array[1] == (byte)0XFE)
            {
                startIndex = 0X2;
            }
		}
        int charCount = 0;
        for (int index = startIndex; index < utf16Array.length;)
		{
            byte b;
			
			if ((b = utf16Array[index]) != 0X00 || (index + 0x01 < utf16Array.length && utf16Array[index + 0x01] != (byte)0X00))
			{
                charCount++;
			}else break;
			index+=2;
		}
			
        char[] charArray = new char[charCount];
		for (int charIndex = 0x00, arrayIndex = startIndex; charIndex < charArray.length; charIndex++)
		{
			int code;
			if ((code = utf16Array[arrayIndex]) < 0)
            {
                code += 0x100;
            }
            arrayIndex++;
			if ((code = code | (utf16Array[arrayIndex] < 0 ? (utf16Array[arrayIndex] + 0x100) : utf16Array[arrayIndex]) << 8) != 0x00)
				charArray[charIndex] = (char)code;
            arrayIndex++;
		}
        String decodedStr;
        if ((decodedStr = new String(charArray)).length() >= 0x02 && decodedStr.charAt(0) == (char)95 && decodedStr.charAt(1) == (char)38)
        {
            decodedStr = decodedStr.substring(2, decodedStr.length());
        }
        return decodedStr;
    }
	
    public static final void releaseInstance()
    {
        instance = null;
    }

    public static final void createInstance()
    {
        instance = new Storage();
    }
}
