package mirotro;

import com.cadwin.basic.logger.Logger;
import com.cadwin.basic.logger.LoggerIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Wraps a single FTPClient. Every call shares its connection and its remote working directory,
 * which put, get and rename change and leave changed.
 */
public class Ftp {
    private static final LoggerIF LOGGER = Logger.getLogger(Ftp.class);

    private final FTPClient client;

    public Ftp() {
        client = new FTPClient();
    }

    /** Connect to an FTP server using the remote host name, username and password.
     * 
     * @param hostName Host name or address to connect on FTP
     * @param userName User name use to log in on FTP
     * @param password Password use to log in on FTP
     * @param bufferSize Internal buffer size
     * @return True if the FTP client connects successfully to the FTP server, false otherwise
     */
    public boolean open(String hostName, String userName, String password, int bufferSize) {
        // The password is left out of the log line.
        LOGGER.info("Ftp.open() : " + hostName + ", " + userName + ", " + bufferSize);
        // An already open session is reused as is; hostName, userName, password and bufferSize are
        // then ignored.
        if (client.isConnected()) {
            return true;
        }
        else {
            try {
                client.connect(hostName);
                client.login(userName, password);
                client.enterLocalPassiveMode();
                // enterLocalPassiveMode only sets client state and sends nothing, so this reply
                // code is still the one from login, whose boolean result is otherwise ignored.
                if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    LOGGER.warn("Ftp.open() failed - reply code = " + client.getReplyCode());
                    // Disconnecting on failure keeps isConnected() false, so a later open() really
                    // reconnects instead of returning true early.
                    close();
                    return false;
                }
                client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                // Binary type keeps file bytes unchanged in both directions.
                client.setFileType(FTP.BINARY_FILE_TYPE);
                client.setBufferSize(bufferSize);
                return true;
            }
            catch (IOException ex) {
                LOGGER.warn("Ftp.open() failed", ex);
                close();
                return false;
            }
        }
    }

    /** Change the current remote working directory to a specified directory.
     * 
     * @param rmtPath Remote path of the new directory
     * @return True if the current remote working directory could be changed, false otherwise
     */
    private boolean changeDirectory(Path rmtPath) {
        if (!client.isConnected()) {
            LOGGER.warn("Ftp.changeDirectory() : No connected client");
            return false;
        }
        else if (rmtPath == null) {
            return true;
        }
        else {
            try {
                // The working directory is first moved up one level, so a relative rmtDir resolves
                // against the parent of the previous directory. For example, from /a/b, "c" leads
                // to /a/c.
                client.changeToParentDirectory();
                String rmtDir = rmtPath.toString();
                boolean dirExists = client.changeWorkingDirectory(rmtDir);
                if (dirExists) {
                    LOGGER.info("Ftp.changeDirectory() : Change directory to " + rmtDir);
                    return true;
                }
                else {
                    LOGGER.warn("Ftp.changeDirectory() : Directory doesn't exist " + rmtDir);
                    return false;
                }
            }
            catch (IOException ex) {
                LOGGER.warn("Ftp.changeDirectory() failed ", ex);
                return false;
            }
        }
    }

    /** Put a local file to a remote file through FTP.
     * 
     * @param lclFile Local file path
     * @param rmtFile Remote file path
     * @return True if the local file was successfully transferred remotely, false otherwise
     */
    public boolean put(String lclFile, String rmtFile) {
        if (!client.isConnected()) {
            LOGGER.warn("Ftp.put() : No connected client");
            return false;
        }
        else {
            Path rmtPath = Paths.get(rmtFile);
            Path rmtPrtPath = rmtPath.getParent();
            if (changeDirectory(rmtPrtPath)) {
                try (FileInputStream fis = new FileInputStream(new File(lclFile))) {
                    String rmtFileName = rmtPath.getFileName().toString();
                    LOGGER.info("Ftp.put() : Put " + lclFile + " to " + rmtFile + "...");
                    boolean success = client.storeFile(rmtFileName, fis);
                    if (success) {
                        LOGGER.info("Ftp.put() : Put " + lclFile + " to " + rmtFile + "... done");
                        return true;
                    }
                    else {
                        LOGGER.warn("Ftp.put() : Unable to put " + lclFile + " to " + rmtFile);
                        return false;
                    }
                }
                catch (IOException ex) {
                    LOGGER.warn("Ftp.put() failed", ex);
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    /** Get a remote file using its file path.
     * 
     * @param rmtFile Remote file path
     * @param lclFile Local file path
     * @return True if the remote file was successfully transferred locally, false otherwise
     */
    public boolean get(String rmtFile, String lclFile) {
        if (!client.isConnected()) {
            LOGGER.warn("Ftp.get() : No connected client");
            return false;
        }
        else {
            Path rmtPath = Paths.get(rmtFile);
            Path rmtPrtPath = rmtPath.getParent();
            if (changeDirectory(rmtPrtPath)) {
                // Opening the stream creates or truncates the local file before the download
                // starts, so a failed retrieve leaves it empty or partial.
                try (FileOutputStream fos = new FileOutputStream(lclFile)) {
                    String rmtFileName = rmtPath.getFileName().toString();
                    boolean success = client.retrieveFile(rmtFileName, fos);
                    if (success) {
                        LOGGER.info("Ftp.get() : Get " + rmtFile + " into " + lclFile);
                        return true;
                    }
                    else {
                        LOGGER.warn("Ftp.get() : Unable to get " + rmtFile + " into " + lclFile);
                        return false;
                    }
                }
                catch (FileNotFoundException ex) {
                    LOGGER.warn("Ftp.get() failed", ex);
                    return false;
                }
                catch (IOException ex) {
                    LOGGER.warn("Ftp.get() failed", ex);
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    /** Rename a remote file.
     * 
     * @param rmtFromFile Original remote file path
     * @param rmtToFile New remote file path
     * @return True if the original remote file was renamed, false otherwise
     */
    public boolean rename(String rmtFromFile, String rmtToFile) {
        if (!client.isConnected()) {
            LOGGER.warn("Ftp.rename() : No connected client");
            return false;
        }
        else {
            Path rmtFromFilePath = Paths.get(rmtFromFile);
            Path rmtFromFilePrtPath = rmtFromFilePath.getParent();
            Path rmtToFilePath = Paths.get(rmtToFile);
            Path rmtToFilePrtPath = rmtToFilePath.getParent();
            // Both files must live in the same remote directory
            if (!Objects.equals(rmtFromFilePrtPath, rmtToFilePrtPath)) {
                LOGGER.warn("Ftp.rename() : " + rmtFromFilePrtPath + " != " + rmtToFilePrtPath);
                return false;
            }
            else if (changeDirectory(rmtFromFilePrtPath)) {
                String rmtFromFileName = rmtFromFilePath.getFileName().toString();
                String rmtToFileName = rmtToFilePath.getFileName().toString();
                try {
                    boolean success = client.rename(rmtFromFileName, rmtToFileName);
                    if (success) {
                        LOGGER.info("Ftp.rename() : Rename " + rmtFromFile + " to " + rmtToFile);
                        return true;
                    }
                    else {
                        LOGGER.info("Ftp.rename() : Unable to rename " + rmtFromFile + " to " + rmtToFile);
                        return false;
                    }
                }
                catch (IOException ex) {
                    LOGGER.warn("Ftp.rename() failed", ex);
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    /** List remote file names of a given folder.
     * 
     * @param rmtFolder Remote folder
     * @return Remote file names of a given folder
     */
    public String[] ls(String rmtFolder) {
        // Not being connected and I/O errors both give an empty array. Otherwise the client's
        // result, which may be null, is returned unchanged.
        String[] dummy = new String[0];
        if (!client.isConnected()) {
            LOGGER.warn("Ftp.ls() : No connected client");
            return dummy;
        }
        else {
            try {
                return client.listNames(rmtFolder);
            }
            catch (IOException ex) {
                LOGGER.warn("Ftp.ls() failed", ex);
                return dummy;
            }
        }
    }

    /** Close the current session by disconnecting from the remote FTP server.
     * 
     * @return True if the current FTP session could be closed, false otherwise
     */
    public boolean close() {
        // Closing an unconnected client succeeds, so close() may be called repeatedly and from
        // open()'s failure paths.
        if (!client.isConnected()) {
            return true;
        }
        else {
            try {
                try {
                    client.logout();
                }
                finally {
                    // Disconnecting even when logout fails keeps isConnected() false afterwards.
                    client.disconnect();
                }
                return true;
            }
            catch (IOException ex) {
                LOGGER.warn("Ftp.close() failed", ex);
                return false;
            }
        }
    }
}
