/*
 * Packs a 300-byte payload with AppPackData.packMsgDatastep, checks the frame's header bytes, then
 * reads the frame back through ApiClient.readData and compares length, body and trailing byte.
 */
package com.garmelor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garmelor.net.ApiClient;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/** The frame length is little-endian, as New_RecData reads it, and ApiClient reads back what AppPackData writes. */
public class StreamToolsTest {

	@Test
	public void frameLengthIsLittleEndianAndReadsBack() throws Exception {
		byte[] payload = new byte[300];
		Arrays.fill(payload, (byte) 'x');
		byte[] frame = AppPackData.packMsgDatastep(7, 209, 0x61, payload);
		// The asserts below show the frame layout: five header bytes, len bytes of body, and one
		// trailing byte read by getlast, so len is the frame length minus six.
		int len = frame.length - 6;
		assertEquals(0xfa, frame[0] & 0xff);
		// The low byte of len is at index 1 and the high byte at index 2; a length of 0x0134 is
		// stored as 0x34, 0x01. Comparing len >> 8 with one byte holds only while len is below
		// 65536.
		assertEquals(len & 0xff, frame[1] & 0xff);
		assertEquals(len >> 8, frame[2] & 0xff);
		assertEquals(0, frame[3]);
		assertEquals(0, frame[4]);

		AnalyzeDataPacker back = ApiClient.readData(new ByteArrayInputStream(frame));
		assertEquals(len, back.getdatelen());
		// The body handed back starts right after the five header bytes.
		assertArrayEquals(Arrays.copyOfRange(frame, 5, 5 + len), back.getdata());
		assertEquals(0xff, back.getlast());
		// A stream of only two bytes makes readInt return -1.
		assertEquals(-1, StreamTools.readInt(new ByteArrayInputStream(new byte[] { 1, 2 })));
	}
}
