/*
 * Copies data into files, creating missing parent folders first. writeFile streams an InputStream
 * in 4096-byte chunks and closes it when done, while writeToFile writes the first size bytes of an
 * array.
 */
package ch.privavan.Privavan.app.manager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileWriter {
    public static void writeFile(InputStream src, String dstFilePath, boolean overwrite) throws IOException {
        byte[] buf = new byte[4096];
        FileOutputStream out = null;

        try {
            // The parent is the text before the last separator, so "/a/b/c.txt" gives "/a/b"; a
            // path with no separator makes substring throw.
            File dstFile = new File(dstFilePath.substring(0, dstFilePath.lastIndexOf(File.separator)));
            dstFile.mkdirs();

            dstFile = new File(dstFilePath);

            boolean copy = false;

            // An existing file is left untouched unless overwrite is true; in that case nothing is
            // read from src, though src is still closed.
            if (dstFile.exists()) {
                if (overwrite) {
                    Log.i("FileWriter", "File already exists and will be replaced: " + dstFilePath);
                    dstFile.delete();
                    copy = true;
                }
            } else {
                copy = true;
            }

            if (copy) {
                dstFile.createNewFile();
                Log.i("FileWriter", "Copying contents: " + dstFile);

                out = new FileOutputStream(dstFile);

                // Transfer bytes from in to out
                int len;

                while ((len = src.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } finally {
            if (out != null)
                out.close();

            if (src != null)
                src.close();
        }
    }

    /**
     * Synchronized on the class, so calls run one at a time. size must not exceed source.length,
     * or write throws.
     */
    public static synchronized boolean writeToFile(byte[] source, int size, String folder, String filename) throws IOException {
        File folderFile = new File(folder);
        folderFile.mkdirs();

        File targetFile = new File(folder, filename);
        targetFile.createNewFile();

        try (FileOutputStream out = new FileOutputStream(targetFile)) {
            out.write(source, 0, size);
        }

        return true;
    }
}
