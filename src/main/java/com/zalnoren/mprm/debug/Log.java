/*
 * Debug logging on java.util.logging: the category names the logger, and the message is logged
 * at FINE, so it shows only when that logger's level lets FINE through.
 */
package com.zalnoren.mprm.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
    public static void debug(final String category, final String message)
    {
        Logger.getLogger(category).log(Level.FINE, message);
    }
}
