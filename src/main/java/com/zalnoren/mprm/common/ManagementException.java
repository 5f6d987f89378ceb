/*
 * Checked exception for management operations that cannot be carried out, such as converting a
 * key of an unsupported algorithm; it carries only a message.
 */
package com.zalnoren.mprm.common;

public class ManagementException extends Exception
{
    public ManagementException(final String message)
    {
        super(message);
    }
}
