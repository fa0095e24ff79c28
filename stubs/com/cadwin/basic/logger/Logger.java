// Stand-in for the maker's logger library, which no registry serves: hands on to java.util.logging.
package com.cadwin.basic.logger;

import java.util.logging.Level;

/**
 * Gives the logger of a class.
 */
public class Logger {
    /** Get the logger of a class, named after the class name.
     * 
     * @param cls Class that logs
     * @return Logger of the class
     */
    public static LoggerIF getLogger(Class<?> cls) {
        java.util.logging.Logger log = java.util.logging.Logger.getLogger(cls.getName());
        return new LoggerIF() {
            @Override
            public void info(String msg) {
                log.info(msg);
            }

            @Override
            public void warn(String msg) {
                log.warning(msg);
            }

            @Override
            public void warn(String msg, Throwable ex) {
                log.log(Level.WARNING, msg, ex);
            }
        };
    }
}
