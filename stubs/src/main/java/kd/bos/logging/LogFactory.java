/* Stand-in for the host platform's API, written from the project's callers: not the platform's own code. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂：交给 slf4j。
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                logger.debug(msg, args);
            }

            @Override
            public void info(String msg, Object... args) {
                logger.info(msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                logger.warn(msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                logger.error(msg, args);
            }
        };
    }
}
