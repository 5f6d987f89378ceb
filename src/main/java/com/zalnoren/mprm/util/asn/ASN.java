/*
 * Encodes one value as a single tag-length-value element, and decodes a byte array into a flat
 * array of such elements. code gets the content bytes from ASNObj.toByteArray and puts the tag and
 * a one- to three-byte length in front of them. decode reads each tag and length in turn and
 * passes the content to ASNObj.toObject. The content of SEQUENCE or SET comes back as raw bytes,
 * which can be passed to decode again.
 */
package com.zalnoren.mprm.util.asn;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 *  <pre>
 * 	This is library for ASN.1 encoding
 *  </pre>
 */
public class ASN
{

	/**
	 * Encode one single byte array into DER format
	 *
	 * @param tag
	 * @param obj
	 * @return encoded byte array
	 * @throws ASNException
	 */
	static public byte[] code(byte tag, Object obj) throws ASNException
	{
		byte b[] = ASNObj.toByteArray(tag,obj);

		if (b.length > 21007)
   			throw new ASNException("Length of single byte array for encoding nust be < 21008");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(tag);
		if (b.length < 128)
			baos.write((byte)b.length);
		else
		{
			// Lengths of 256 and above take two length bytes. For example, 300 (0x012C) is written
			// as 0x82 0x01 0x2C, and 200 is written as 0x81 0xC8.
			if ((b.length & 0xff00)!=0)
			{
				baos.write((byte)(0x82));
				baos.write((byte)((b.length & 0xff00)>>8));
			}
			else
				baos.write((byte)(0x81));
			baos.write((byte)(b.length & 0xff));
		}
		try
		{
			baos.write(b);
			baos.flush();
		}
		catch(Exception e)
		{
			throw new ASNException(e);
		}
		return baos.toByteArray();
	}

	/**
	 * Decode one DER encoded byte array. If the encoded byte array content one
	 * or more ASN objects they will be returned.
	 *
	 * @param b
	 * @return an array of ASN objects
	 * @throws ASNException
	 */
	static public ASNObj[] decode(byte[] b) throws ASNException
	{
		Vector v = new Vector();
		byte buf[];
		int i=0, count =0;
		while (i < b.length)
		{
			byte tag = b[i++];
			if (i >= b.length) throw new ASNException("Missing length of ASN element");
			if (((b[i]) & 0xff)<128) count = b[i++] & 0xff;
			else
			{
				count = 0;
				// long form: a two-byte length carries a high byte first
				if ((b[i++] & 0x3) == 2)
				{
					if (i >= b.length) throw new ASNException("Truncated length of ASN element");
					count = (b[i++] & 0xff) << 8;
				}
				if (i >= b.length) throw new ASNException("Truncated length of ASN element");
				count+= (b[i++] & 0xff);
			}
			// Each element's stated length must fit in the remaining input before anything is
			// copied.
			if (count > b.length - i) throw new ASNException("Length of ASN element exceeds input");
			buf = new byte[count];
			System.arraycopy(b,i,buf,0,count);
			i+= count;

			v.addElement(new ASNObj(tag,ASNObj.toObject(tag,buf)));
		}

		ASNObj[] result = new ASNObj[v.size()];
		for (i=0; i<result.length; i++) result[i]=(ASNObj)v.elementAt(i);
		return result;
	}
}
