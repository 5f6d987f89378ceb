/*
 * Maps between Java values and the content bytes of tagged elements, and holds the tag constants
 * and a name-to-arcs table of object identifiers. toByteArray and toObject pick the conversion by
 * the tag byte: strings, integers, booleans, identifiers and times get their own handling, and any
 * other tag is treated as raw bytes. Object identifiers use a base-128 form in which the high bit
 * marks a continuation byte. Times are formatted and parsed as digit strings in a GMT time zone.
 * An ASNObj instance just pairs a tag with its decoded value.
 */
package com.zalnoren.mprm.util.asn;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 
 **************************************************************************************************
 * <p>
 * This class represent ASN Object. Constants specified according Tip for DER encoding of byte arrays
 * <br>
 * <br>
 * <table border ="1">
 * <th>
 * <td>
 * <i>Name</i>
 * </td>
 * <td>
 * <i>ClassType</i>
 * </td>
 * </th>
 * <tr>
 * <td>
 * UNIVERSAL</td>
 * <td>00xxxxxx</td>
 * </tr>
 * <tr>
 * <td>BOOLEAN</td>
 * <td>Boolean</td>
 * </tr>
 * <tr>
 * <td>INTEGER</td>
 * <td>java.math.BigInteger</td>
 * </tr>
 * <tr>
 * <td>BITSTRING</td>
 * <td>byte[]</td>
 * </tr>
 * <tr>
 * <td>OCTETSTRING</td>
 * <td>byte[]</td>
 * </tr>
 * <tr>
 * <td>NULL</td>
 * <td>null</td>
 * </tr>
 * <tr>
 * <td>OBJECTIDENTIFIER</td>
 * <td>int[ ]</td>
 * </tr>
 * <tr>
 * <td>T61String</td>
 * <td>String</td>
 * </tr>
 * <tr>
 * <td>PrintableString</td>
 * <td>String</td>
 * </tr>
 * <tr>
 * <td>IA5String</td>
 * <td>String</td>
 * </tr>
 * <tr>
 * <td>UTCTime</td>
 * <td>java.util.Calendar</td>
 * </tr>
 * <tr>
 * <td>GeneralizedTime</td>
 * <td>java.util.Calendar</td>
 * </tr>
 * <tr>
 * <td>BMPString</td>
 * <td>java.lang.String</td>
 * </tr>
 * <tr>
 * <td>UTF8_STRING</td>
 * <td>java.lang.String</td>
 * </tr>
 * <tr>
 * <td>CONSTRUCTED</td>
 * <td>00100000</td>
 * </tr>
 * <tr>
 * <td>SEQUENCE</td>
 * <td>Sequence of elements</td>
 * </tr>
 * <tr>
 * <td>SET</td>
 * <td>Set of elements</td>
 * </tr>
 * <tr>
 * <td>UNIVERSAL</td>
 * <td>00xxxxxx</td>
 * </tr>
 * <tr>
 * <td>APPLICATION</td>
 * <td>01xxxxxx</td>
 * </tr>
 * <tr>
 * <td>CONTEXT_SPECIFIC</td>
 * <td>10xxxxxx</td>
 * </tr>
 * <tr>
 * <td>PRIVATE</td>
 * <td>11xxxxxx</td>
 * </tr>
 * <tr>
 * <td>IMPLICIT                      </td><td> 10100000 </td>                  
 * </tr>                                                                   
 * <tr>                                                                    
 * <td>EXPLICIT                      </td><td> 10100000 </td>                 
 * </tr>     
 * </table>
 */
public class ASNObj
{
	/**
	 * Tag numbers sit in the low five bits, bit 0x20 marks a constructed element, and the top two
	 * bits give the class. SEQUENCE is therefore 0x30 and SET is 0x31. EXPLICIT and IMPLICIT are
	 * both 0xA0, which is the context-specific class plus the constructed bit.
	 */
	final static public byte
		CONSTRUCTED			= (byte)(0x1<<5),
		EXPLICIT			= (byte)(0x14<<3),
		IMPLICIT			= (byte)(0x14<<3),
	
		BOOLEAN				= (byte)0x1,
		INTEGER				= (byte)0x2,
		BITSTRING			= (byte)0x3,
		OCTETSTRING			= (byte)0x4,
		NULL				= (byte)0x5,
		OBJECTIDENTIFIER	= (byte)0x6,

		PrintableString		= (byte)19,
		T61String			= (byte)20,
		IA5String			= (byte)22,
		UTCTime				= (byte)23,
		GeneralizedTime		= (byte)24,
		BMPString			= (byte)30,
		UTF8_STRING			= (byte)12,

		SEQUENCE			= (byte)(CONSTRUCTED|0x10),
		SET					= (byte)(CONSTRUCTED|0x11),
	
		UNIVERSAL			= (byte)(0<<6),
		APPLICATION			= (byte)(1<<6),
		CONTEXT_SPECIFIC	= (byte)(2<<6),
		PRIVATE				= (byte)(3<<6)

	;

	/**
	 * Public, static and mutable, so every user shares the same table. get returns the stored
	 * int[] itself, so changing the returned array changes the entry.
	 */
	static public Hashtable OID = new Hashtable();
	static
	{
		OID.put("md2",						new int[]{1,2,840,113549,2,2   }); /**< md2 ASN OID			*/
		OID.put("md4",						new int[]{1,2,840,113549,2,4   }); /**< md4 ASN OID			*/
		OID.put("md5",						new int[]{1,2,840,113549,2,5   }); /**< md5 ASN OID			*/
		OID.put("sha1",						new int[]{1,3,14,3,2,26		   }); /**< sha1 ASN OID			*/

		/* rsa OIDs for detection in cert and crl streams */
		OID.put("rsaEncryption",			new int[]{1,2,840,113549,1,1,1 }); /**< rsaEncryption OID		*/
		OID.put("md2WithRSAEncryption",		new int[]{1,2,840,113549,1,1,2 }); /**< md2WithRSA OID			*/
		OID.put("md4WithRSAEncryption",		new int[]{1,2,840,113549,1,1,3 }); /**< md4WithRSA OID			*/
		OID.put("md5WithRSAEncryption",		new int[]{1,2,840,113549,1,1,4 }); /**< md5WithRSA OID			*/
		OID.put("sha1WithRSAEncryption",	new int[]{1,2,840,113549,1,1,5 }); /**< sha1withRSA OID		*/

		/* pbe detection OID */
		OID.put("pbeWithMD2AndDES-CBC",		new int[]{1,2,840,113549,1,5,1 }); /**< PBE md2 detection OID	*/
		OID.put("pbeWithMD5AndDES-CBC",		new int[]{1,2,840,113549,1,5,3 }); /**< PBE md5 detection OID	*/
	
		/* DH OIDs for detection in cert and crl streams */
		OID.put("dhKeyAgreement",			new int[]{1,2,840,113549,1,3,1 }); /**< DH cert and crl OID		*/
		
		/* pkcs#7 OID for detection in cert and crl streams */
		OID.put("data",						new int[]{1,2,840,113549,1,7,1 }); /**< aid data	OID			*/
		OID.put("signedData",				new int[]{1,2,840,113549,1,7,2 }); /**< aid signedData OID		*/
		OID.put("envelopedData",			new int[]{1,2,840,113549,1,7,3 }); /**< aid envelopedData OID	*/
		OID.put("signedAndEnvelopedData",	new int[]{1,2,840,113549,1,7,4 }); /**< aid SignEnv OID		*/
		OID.put("digestedData",				new int[]{1,2,840,113549,1,7,5 }); /**< aid digestData	OID		*/

		/* PKCS#9 OIDs for CRL and cert attribute detection	*/
		OID.put("emailAddress",				new int[]{1,2,840,113549,1,9,1 }); /**< email address in Subj AltName ext */
		OID.put("challengePassword",		new int[]{1,2,840,113549,1,9,7 }); /**< The password for revoking certs in PKCS #10 req OID */
	
		/* For certificate extension */
		OID.put("verisignAuthorityExtension",	new int[]{2,16,840,1,113733,1,6,3 }); /**< VeriSign authority OID						*/
		OID.put("verisignUnknownExtension",	new int[]{2,16,840,1,113733,1,6,6 }); /**< VeriSign unknown extension OID				*/
		OID.put("zalnorenPermissionExtension",	new int[]{1,12,114,111,115121,115,116,0 }); 
		OID.put("zalnorenUnknownExtension",		new int[]{1,12,114,111,115121,115,116,1 }); 
		
		/* DSA OIDs for cert, CRL and key detection    */
		OID.put("DSA",						new int[]{1,3,14,3,2,12	  }); /**< NIST DSA cert OID */
		OID.put("dsaEncryption",			new int[]{1,2,840,10040,4,1	  }); /**< ANSI X9.38 DSA public key OID */
		OID.put("shaWithDSA",				new int[]{1,2,840,10040,4,3	  }); /**< sha1WithDSA OID */
		OID.put("md5WithDSAEncryption",		new int[]{1,2,840,113549,1,4,3 }); /**< md5WithDSA OID */

		/* X520 attributes OIDs */
		OID.put("commonName",				new int[]{2,5,4,3}); /** X520 CN attribute */ 
		OID.put("surname",					new int[]{2,5,4,4}); /** X520 sn attribute */
		OID.put("serialNumber",				new int[]{2,5,4,5}); /** X520 serialNumber attribute */
		OID.put("countryName",				new int[]{2,5,4,6}); /** X520 C attribute */
		OID.put("localityName",				new int[]{2,5,4,7}); /** X520 L attribute */
		OID.put("stateOrProvinceName",		new int[]{2,5,4,8}); /** X520 ST attribute */
		OID.put("streetAddress",			new int[]{2,5,4,9}); /** X520 street address attribute */
		OID.put("organizationName",			new int[]{2,5,4,10}); /** X520 O attribute */
		OID.put("organizationalUnitName",	new int[]{2,5,4,11}); /** X520 OU attribute */

		/* X509 certificate extensions OIDs for detection in cert streams */
		OID.put("keyUsage",					new int[]{2,5,29,15		}); /**< key usage OID */
		OID.put("basicConstraints",			new int[]{2,5,29,19		}); /**< basic constraints OID */
		OID.put("certificatePolicies",		new int[]{2,5,29,32		}); /**< certpolicy OID */
	
		/* Netscape extension OIDs */
		OID.put("netscape",							new int[]{2,16,840,1,113730}		); /** Root Netscape extension */
		OID.put("netscape-cert-extension",			new int[]{2,16,840,1,113730,1}		); /** Root Netscape certificate extension */
		OID.put("netscape-cert-type",				new int[]{2,16,840,1,113730,1,1}	); /** Netscape certificate type */
		OID.put("netscape-base-url",				new int[]{2,16,840,1,113730,1,2}	); /** Netscape base URL */
		OID.put("netscape-revocation-url",			new int[]{2,16,840,1,113730,1,3}	); /** Netscape revocation URL */
		OID.put("netscape-ca-revocation-url",		new int[]{2,16,840,1,113730,1,4}	); /** Netscape CA revocation URL */
		OID.put("netscape-cert-renewal-url",		new int[]{2,16,840,1,113730,1,7}	); /** Netscape certificate renewal URL */
		OID.put("netscape-ca-policy-url",			new int[]{2,16,840,1,113730,1,8}	); /** Netscape CA policy URL */
		OID.put("netscape-ssl-server-name",			new int[]{2,16,840,1,113730,1,12}	); /** Netscape SSL server name */
		OID.put("netscape-comment",					new int[]{2,16,840,1,113730,1,13}	); /** Netscape comment */
	}
	
	
    public byte		tag;		///< Element tag
	/**
	 * The runtime type follows the tag, matching what toObject returns. For tags that toObject
	 * does not handle specially, it is a byte[].
	 */
	public Object	value;		///< Elements value
	
    /**
     * Default create.
     *
     */
	public ASNObj()
	{
		
	}
	/**
	 * Creates new ASNObject construct
	 *
	 * @param tag
	 * @param value
	 */
	public ASNObj(byte tag,Object value)
	{
		this.tag	= tag;
		this.value	= value;
	}  
    /**
     * Check if element is CONSTRUCTED
     * 
     */
	public boolean isConstructed()
	{
		// Tests only bit 0x20, whatever the class bits are.
		return (((tag) & CONSTRUCTED)==0)? false:true;
	}

    /**
     * Check if element is CONSTRUCTED
     * 
     */
	public static boolean isConstructed(byte tag)
	{
		return (((tag) & CONSTRUCTED)==0)? false:true;
	}

	/**
	 * Generate compound ASN.1 tag
	 *
	 * @param constructed
	 * @param explicit
	 * @param classtag
	 * @param tag
	 */
	public static byte toTag(boolean constructed, boolean explicit, byte classtag, byte tag)
	{
		// When explicit is true, the constructed flag is ignored. After the byte cast, the result
		// gets bits 0xA0 set on top of classtag and tag.
		byte result = (byte)(classtag | tag);
		if (explicit) return (byte)(result | EXPLICIT);
		if (constructed) return (byte)(result | CONSTRUCTED);
		return result;
	}
	
	/**
	 * 
	 * @param tag
	 * @param obj
	 */
	public static byte[] toByteArray(byte tag,Object obj) throws ASNException
	{
		// String tags are encoded with the platform default charset, except BMPString, which uses
		// big-endian UTF-16 with no byte-order mark, and UTF8_STRING, which uses UTF-8.
		switch (tag)
		{
			case UTCTime			: return toUTCTime((Calendar) obj);
			case GeneralizedTime	: return toGeneralizedTime((Calendar) obj);
			case T61String			: 
			case PrintableString	:
			case IA5String			: return ((String)obj).getBytes();
			case BMPString			:	try { return ((String)obj).getBytes("UTF-16BE"); } catch (UnsupportedEncodingException e) {throw new ASNException(e);}
			case INTEGER			: return ((BigInteger) obj).toByteArray();
			case OBJECTIDENTIFIER	: return oidToByte((int[])obj);
			case BOOLEAN			: return (((Boolean)obj).booleanValue())? new byte[]{(byte)0xff}:new byte[]{0};
			case NULL				: return new byte[0];
			case UTF8_STRING		: try { return ((String)obj).getBytes("UTF-8"); 	} catch (UnsupportedEncodingException e) {throw new ASNException(e);}
			// Every tag not listed above, including BITSTRING, OCTETSTRING, SEQUENCE and SET, must
			// be given an already encoded byte[]. That array is returned as the same reference.
			default					: return (byte[])obj;
		}
   }

	/**
	 * 
	 * @param tag
	 * @param buff
	 */
	public static Object toObject(byte tag,byte[] buff) throws ASNException
	{
		// Length checks come before each parser, so short content raises ASNException rather than
		// an index error. The time cases need at least 12 or 14 digit bytes.
		switch (tag)
		{
			case UTCTime			: if (buff.length < 12) throw new ASNException("Invalid UTCTime length"); return fromUTCTime(buff);
			case GeneralizedTime	: if (buff.length < 14) throw new ASNException("Invalid GeneralizedTime length"); return fromGeneralizedTime(buff);
			case T61String			: 
			case PrintableString	:
			case IA5String			: return new String(buff);
			case BMPString			: try { return new String(buff,"UTF-16"); 	} catch (UnsupportedEncodingException e) {throw new ASNException(e);}
			
			case INTEGER			: if (buff.length == 0) throw new ASNException("Empty INTEGER"); return new BigInteger(buff);
			
			case OBJECTIDENTIFIER	: if (buff.length == 0) throw new ASNException("Empty OBJECTIDENTIFIER"); return byteToOid(buff);
			
			case BOOLEAN			: if (buff.length == 0) throw new ASNException("Empty BOOLEAN"); return new Boolean((buff[0]!=0));
			
			// NULL decodes to an empty byte[], not to null.
			case NULL				: return new byte[0];

			case BITSTRING			:	
			{
				if (buff.length == 0) throw new ASNException("Empty BITSTRING");
				// The first content byte counts the unused bits in the last byte. Only zero is
				// accepted, and it is stripped, so {0x00,0xAB} gives {0xAB}.
				if (buff[0]==0)
				{
					byte[] ab = new byte[buff.length-1];
					System.arraycopy(buff,1,ab,0,ab.length);
					return ab;
				}
				else throw new ASNException("Non Supported BITSTRING(must be with 8 * n bits");
			}
			case UTF8_STRING		: try { return new String(buff,"UTF-8"); 	} catch (UnsupportedEncodingException e) {throw new ASNException(e);}
			// Unknown and constructed tags return the content buffer itself.
			default					: return buff;
		}
	}
   //---------------------------------------------------------------------------------------------
   //                              OID <-> byte conversions
   //---------------------------------------------------------------------------------------------
    
    /**
     * 
     * @param oid
     */
	private static byte[] oidToByte(int[] oid) throws ASNException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The first two arcs share one byte as first*40+second; for example, {1,2,...} gives 42.
		// The array needs at least two arcs.
		baos.write((byte)(oid[0]*40+oid[1]));
		try
		{
			// Each later arc is encoded on its own through intCode. For example, 840 becomes 0x86
			// 0x48.
			for (int i=2; i<oid.length; i++)
				baos.write(intCode(oid[i]));
			baos.flush();
		}
		catch(Exception e)
		{
			throw new ASNException(e.getMessage());
		}
		return baos.toByteArray();
	}
    
    /**
     * 
     * @param buff
     */
	private static int[] byteToOid(byte buff[])
	{
		Vector v = new Vector();
		int i = 0; int j=0;
		// The first byte is split back into two arcs, so 42 gives 40 quotient 1 and remainder 2.
		v.addElement(new Integer(((buff[i] & 0xff) / 40))); 
		v.addElement(new Integer(((buff[i++] & 0xff) % 40)));
		while (i<buff.length)
		{ 
			// Seven bits are gathered per byte until a byte with a clear high bit ends the arc.
			// For example, 0x86 then 0x48 gives 6<<7 plus 72, which is 840. Trailing bytes that
			// never end an arc are dropped.
			j = (j<<7) + (buff[i] & 0x7f);
			if ((0x80 & buff[i++])==0)
			{
				v.addElement(new Integer(j));
				j = 0;
			}
		}

		int[] rez = new int[v.size()];
		for (i=0; i<rez.length; i++) rez[i] = ((Integer)v.elementAt(i)).intValue();
		return rez;
	}

   //---------------------------------------------------------------------------------------------
   //                              DATE conversions
   //---------------------------------------------------------------------------------------------
	
	/**
	 * UTCTime with forsed GMT TimeZone
	 */	
	final static public String GMT = "GMT+00";		
	
	/**
	 * Convert Calendar to UTC String YYMMDDHHMMSSZ
	 * @param c Calendat to convert
	 */
	public static byte[] toUTCTime(Calendar c)
	{
		/*Convertion of time (referenced in GMT+0000) to the string described by UTCTime standard*/
		c.setTimeZone(TimeZone.getTimeZone(GMT));
		
		int iY = c.get(c.YEAR);
		// Calendar months start at zero, so 1 is added here and subtracted again when parsing.
		int iM = c.get(c.MONTH)+1;
		int iD = c.get(c.DAY_OF_MONTH);
		int iH = c.get(c.HOUR_OF_DAY);
		int iMi= c.get(c.MINUTE);
		int iS = c.get(c.SECOND);
		
		String sY="";
		String sM="";
		String sD="";
		String sH="";
		String sMi= "";
		String sS= "";

		sY = ""+iY;
		// A four-digit year keeps only its last two digits.
		sY = sY.substring(2);
		
		// Each field is padded to two digits, so 7 becomes "07".
		sM = (iM<10)?"0"+iM:""+iM;
		sD = (iD<10)?"0"+iD:""+iD;
		sH = (iH<10)?"0"+iH:""+iH;
		sMi= (iMi<10)?"0"+iMi:""+iMi;
		sS = (iS<10)?"0"+iS:""+iS;
		
		String sDate = "";
		
		sDate = sDate.concat(sY);
		sDate = sDate.concat(sM);
		sDate = sDate.concat(sD);
		sDate = sDate.concat(sH);
		sDate = sDate.concat(sMi);
		sDate = sDate.concat(sS);
		sDate = sDate.concat("Z");
		
		// The default charset turns the digit string into bytes.
		return sDate.getBytes();
	}

	/**
	 * Parse String in format YYMMDDHHMMSSZ to Calendar
	 * @param buff encoded time
	 */
	private static Calendar fromUTCTime(byte[] buff)
	{
		int i=0;
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(GMT));
		// After this step, each byte holds the numeric value of its digit.
		buff = convert(buff);
		
		// Two-digit years 00 to 69 get 2000 added, and 70 to 99 get 1900 added.
		if (buff[i]*10+buff[i+1] < 70)
			c.set(c.YEAR,(2000 + buff[i]*10+buff[i+1]));
		else	
			c.set(c.YEAR,(1900 + buff[i]*10+buff[i+1]));
		i += 2;			
		
		// Java evaluates the operands from left to right, so the first i++ reads the tens digit
		// and the second reads the units digit. The trailing 'Z' is never read.
		c.set(c.MONTH,buff[i++]*10+buff[i++]-1);
		c.set(c.DAY_OF_MONTH, buff[i++]*10+buff[i++]);
		c.set(c.HOUR_OF_DAY,buff[i++]*10+buff[i++]);
		c.set(c.MINUTE,buff[i++]*10+buff[i++]);
		c.set(c.SECOND,buff[i++]*10+buff[i++]);
		// Milliseconds are cleared so that the Calendar holds only what the text carries.
		c.set(c.MILLISECOND,0);
		
		return c;
	}
	

	
	/**
	 * Convert Calendar to GeneralizedTime String YYYYMMDDHHMMSSZ
	 * @param c Calendar to convert
	 */
	public static byte[] toGeneralizedTime(Calendar c)
	{
		/*Convertion of time (referenced in GMT+0000) to the string described by GeneralizedTime standard*/
		c.setTimeZone(TimeZone.getTimeZone(GMT));
		
		int iY = c.get(c.YEAR);
		int iM = c.get(c.MONTH)+1;
		int iD = c.get(c.DAY_OF_MONTH);
		int iH = c.get(c.HOUR_OF_DAY);
		int iMi= c.get(c.MINUTE);
		int iS = c.get(c.SECOND);
		
		String sY="";
		String sM="";
		String sD="";
		String sH="";
		String sMi= "";
		String sS= "";

		// Unlike UTCTime, the year is written in full with no truncation.
		sY = ""+iY;
		sM = (iM<10)?"0"+iM:""+iM;
		sD = (iD<10)?"0"+iD:""+iD;
		sH = (iH<10)?"0"+iH:""+iH;
		sMi= (iMi<10)?"0"+iMi:""+iMi;
		sS = (iS<10)?"0"+iS:""+iS;
		
		String sDate = "";
		
		sDate = sDate.concat(sY);
		sDate = sDate.concat(sM);
		sDate = sDate.concat(sD);
		sDate = sDate.concat(sH);
		sDate = sDate.concat(sMi);
		sDate = sDate.concat(sS);
		sDate = sDate.concat("Z");
		
		return sDate.getBytes();
	}

	/**
	 * Parse String in format YYYYMMDDHHMMSSZ to Calendar
	 * @param buff encoded time
	 */
	private static Calendar fromGeneralizedTime(byte[] buff)
	{
		int i = 0;
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(GMT));
		
		buff = convert(buff);

		// The first four digits form the year. Anything after the fourteenth digit, such as 'Z',
		// is ignored.
		c.set(c.YEAR, buff[i] * 1000 + buff[i+1] * 100 + buff[i+2] * 10 + buff[i+3]);
		i += 4;			
		
		c.set(c.MONTH,buff[i++]*10+buff[i++]-1);
		c.set(c.DAY_OF_MONTH, buff[i++]*10+buff[i++]);
		c.set(c.HOUR_OF_DAY,buff[i++]*10+buff[i++]);
		c.set(c.MINUTE,buff[i++]*10+buff[i++]);
		c.set(c.SECOND,buff[i++]*10+buff[i++]);
		c.set(c.MILLISECOND,0);
		
		return c;
	}

   //---------------------------------------------------------------------------------------------
   //                              int conversion algorithms
   //---------------------------------------------------------------------------------------------
	
	
	/**
	 * Encode one Oid part to ASN.1 DER encoding
	 * @param i Part to encode
	 */
	private static byte[] intCode(int i)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		intCodePart(i, baos);
		byte[] temp = baos.toByteArray();
		// Every byte is written with the continuation bit set, so clearing it on the last byte
		// marks the end of the arc.
		temp[temp.length-1]&= 0x7f;
		return temp;
	}


	/**
	 * Encode one oid part using recursion
	 * @param i Part to encode
	 * @param baos ByteArrayOutputStream where is the encoded byte array
	 */
	private static void intCodePart(int i, ByteArrayOutputStream baos)
	{
		 // The cast to byte keeps the low seven bits plus the continuation bit.
		 if (i < 128) baos.write((byte)(i | 0x80));
		 else
		{
			// Recursing on the higher bits first writes the most significant group first. For
			// example, 840 writes 6|0x80, then 840|0x80, which is 0xC8.
			intCodePart(i >>> 7,baos);
			baos.write((byte)(i | 0x80));
		}
	}

	/**
	 * Convert numbers from DER notation
	 * @param arr Array of bytes in DER
	 */
	private static byte[] convert(byte[] arr)
	{
		byte[] a = new byte[arr.length];
		// Subtracting 48, the character code of '0', turns ASCII digits into their numeric values.
		for (int i=0; i<a.length; i++) a[i] = (byte)(arr[i]-48);
		return a;
	}
}
