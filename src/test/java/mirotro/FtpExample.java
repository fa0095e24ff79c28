package mirotro;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Runs each job of Ftp once, as a caller does: open, put, ls, rename, get and close.
 */
public class FtpExample {
    /** Put a local file to a remote path, list the remote folder, rename the remote file with .old
     * added, get it back beside the local file with .copy added, and close.
     * 
     * @param args Host name, user name, password, local file and remote file
     */
    public static void main(String[] args) {
        String lclFile = args[3];
        String rmtFile = args[4];
        Path rmtPrtPath = Paths.get(rmtFile).getParent();
        Ftp ftp = new Ftp();
        boolean open = ftp.open(args[0], args[1], args[2], 4096);
        System.out.println("open: " + open);
        if (!open) {
            System.out.println("Unable to open " + args[0] + " as " + args[1] + ", stopping");
            return;
        }
        System.out.println("put: " + ftp.put(lclFile, rmtFile));
        String[] names = ftp.ls(rmtPrtPath == null ? null : rmtPrtPath.toString());
        System.out.println("ls: " + Arrays.toString(names));
        System.out.println("rename: " + ftp.rename(rmtFile, rmtFile + ".old"));
        System.out.println("get: " + ftp.get(rmtFile + ".old", lclFile + ".copy"));
        System.out.println("close: " + ftp.close());
    }
}
