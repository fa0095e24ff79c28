// Stand-in for the maker's logger library, which no registry serves: only the members Ftp calls.
package com.cadwin.basic.logger;

/**
 * A logger of one class.
 */
public interface LoggerIF {
    /** Log a message at INFO level.
     * 
     * @param msg Message
     */
    void info(String msg);

    /** Log a message at WARNING level.
     * 
     * @param msg Message
     */
    void warn(String msg);

    /** Log a message and its cause at WARNING level.
     * 
     * @param msg Message
     * @param ex Cause
     */
    void warn(String msg, Throwable ex);
}
