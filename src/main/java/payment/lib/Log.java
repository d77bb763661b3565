/*
 * Sends the library's logging to one SLF4J logger named payment.lib. Caught exceptions are logged
 * at error level with their stack trace.
 */
package payment.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger, with shortcuts for warnings and caught exceptions.
 */
public class Log {
    public static final Logger logger = LoggerFactory.getLogger("payment.lib");

    public static void warn(String message) {
        logger.warn(message);
    }

    public static void exception(Throwable e) {
        logger.error("Exception caught", e);
    }
}
