/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder, which is not
 * available here. It writes a plain hex dump: per 16 bytes, the offset, the
 * bytes in hex and their printable characters.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HexDumpEncoder {

	public HexDumpEncoder() {
	}

	/** Returns the hex dump of the whole buffer. */
	public String encodeBuffer(byte[] buffer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeBuffer(new ByteArrayInputStream(buffer), out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/** Writes the hex dump of everything read from in to out. */
	public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
		byte[] line = new byte[16];
		int offset = 0;
		int count;
		while ((count = in.readNBytes(line, 0, line.length)) > 0) {
			StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
			for (int i = 0; i < line.length; i++) {
				text.append(i < count ? String.format("%02X ", line[i] & 0xff) : "   ");
			}
			text.append(' ');
			for (int i = 0; i < count; i++) {
				int c = line[i] & 0xff;
				text.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
			}
			text.append(System.lineSeparator());
			out.write(text.toString().getBytes());
			offset += count;
		}
	}
}
