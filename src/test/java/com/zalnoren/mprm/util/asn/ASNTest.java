/*
 * ASN: DER encode and decode, short and long lengths, and bad input.
 */
package com.zalnoren.mprm.util.asn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ASNTest
{
	@Test
	void roundTrip() throws Exception
	{
		// GMT, so the UTCTime value does not depend on the local zone.
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		time.set(2026, Calendar.DECEMBER, 24, 10, 30, 15);
		// Milliseconds are cleared because UTCTime keeps whole seconds; otherwise the decoded time
		// would differ from the original.
		time.set(Calendar.MILLISECOND, 0);
		int[] oid = new int[] {1, 2, 840, 113549, 1, 1, 1};
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// A negative integer that needs two bytes in two's complement.
		content.write(ASN.code(ASNObj.INTEGER, BigInteger.valueOf(-300)));
		// The non-ASCII character checks UTF-8 in both directions.
		content.write(ASN.code(ASNObj.UTF8_STRING, "Zalnoren \u00e9"));
		// Arcs above 127 need more than one base-128 byte each.
		content.write(ASN.code(ASNObj.OBJECTIDENTIFIER, oid));
		content.write(ASN.code(ASNObj.UTCTime, time));
		byte[] bmp = ASN.code(ASNObj.BMPString, "Ab");
		// BMPString takes two big-endian bytes per character, so "Ab" gives a length of 4.
		assertArrayEquals(new byte[] {ASNObj.BMPString, 4, 0, 'A', 0, 'b'}, bmp);
		content.write(bmp);

		// Decoding the SEQUENCE gives one object whose value is its raw content, which is then
		// decoded a second time to reach the five elements.
		ASNObj[] outer = ASN.decode(ASN.code(ASNObj.SEQUENCE, content.toByteArray()));
		assertEquals(1, outer.length);
		assertEquals(ASNObj.SEQUENCE, outer[0].tag);
		ASNObj[] inner = ASN.decode((byte[]) outer[0].value);
		assertEquals(BigInteger.valueOf(-300), inner[0].value);
		assertEquals("Zalnoren \u00e9", inner[1].value);
		assertArrayEquals(oid, (int[]) inner[2].value);
		assertEquals(time.getTimeInMillis(), ((Calendar) inner[3].value).getTimeInMillis());
		assertEquals("Ab", inner[4].value);
	}

	@Test
	void shortAndLongLengths() throws Exception
	{
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		byte[] small = new byte[200];
		System.arraycopy(data, 0, small, 0, small.length);

		byte[] der = ASN.code(ASNObj.OCTETSTRING, small);
		// 200 is above 127, so the length takes the long form: 0x81, then one length byte.
		assertArrayEquals(new byte[] {4, (byte) 0x81, (byte) 200}, new byte[] {der[0], der[1], der[2]});
		assertArrayEquals(small, (byte[]) ASN.decode(der)[0].value);

		der = ASN.code(ASNObj.OCTETSTRING, data);
		// 300 is 0x012C, so the length takes 0x82, then the two bytes 1 and 0x2C.
		assertArrayEquals(new byte[] {4, (byte) 0x82, 1, 0x2C}, new byte[] {der[0], der[1], der[2], der[3]});
		assertArrayEquals(data, (byte[]) ASN.decode(der)[0].value);
	}

	@Test
	void badInputThrows()
	{
		// A tag with no length byte.
		assertThrows(ASNException.class, () -> ASN.decode(new byte[] {4}));
		// The length announces two bytes, but only one follows.
		assertThrows(ASNException.class, () -> ASN.decode(new byte[] {4, (byte) 0x82, 1}));
		// The length says 5, but only two content bytes follow.
		assertThrows(ASNException.class, () -> ASN.decode(new byte[] {4, 5, 1, 2}));
		// ASN.code is expected to refuse content of this length.
		assertThrows(ASNException.class, () -> ASN.code(ASNObj.OCTETSTRING, new byte[21008]));
	}
}
