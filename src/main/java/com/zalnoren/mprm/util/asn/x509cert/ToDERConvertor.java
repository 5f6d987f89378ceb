/*
 * Turns PEM text into DER: the Base64 body between the -----BEGIN ...----- and -----END ...-----
 * lines is decoded, so a PEM private key (PRIVATE KEY, RSA PRIVATE KEY, DSA PRIVATE KEY) gives the
 * DER bytes of the key. Input that is not PEM comes back unchanged, as DER input already is.
 */
package com.zalnoren.mprm.util.asn.x509cert;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ToDERConvertor
{
    private static final String BEGIN = "-----BEGIN "; //$NON-NLS-1$
    private static final String END = "-----END "; //$NON-NLS-1$
    private static final String DASHES = "-----"; //$NON-NLS-1$

    public static byte[] toDERForm(final byte[] data)
    {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf(BEGIN);
        if (begin == -1)
            return data;
        // The body starts after the dashes that close the BEGIN line.
        int bodyStart = text.indexOf(DASHES, begin + BEGIN.length());
        int bodyEnd = bodyStart == -1 ? -1 : text.indexOf(END, bodyStart + DASHES.length());
        if (bodyEnd == -1)
            return data;
        // The MIME decoder skips the line breaks of the body.
        return Base64.getMimeDecoder().decode(text.substring(bodyStart + DASHES.length(), bodyEnd));
    }
}
