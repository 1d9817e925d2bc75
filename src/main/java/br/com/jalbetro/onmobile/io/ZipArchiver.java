package br.com.jalbetro.onmobile.io;

import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs the export files into one flat ZIP and unpacks the ZIPs received from the server.
 */
public class ZipArchiver {
    private ProgressListener progressListener;
    private MessageListener serverLogListener;
    private MessageListener statusListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setServerLogListener(MessageListener serverLogListener) {
        this.serverLogListener = serverLogListener;
    }

    public void setStatusListener(MessageListener statusListener) {
        this.statusListener = statusListener;
    }

    private void log(String message) {
        if (serverLogListener != null) {
            serverLogListener.onMessage(null, "[ZIP] " + message);
        }
        if (statusListener != null) {
            statusListener.onMessage(null, message);
        }
    }

    private void notifyProgress(int done, int total) {
        if (progressListener != null) {
            progressListener.onProgress(done * 100 / total);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Zips the files of sourceDir into targetDir/zipName and deletes them once zipped. With no
     * file in sourceDir nothing is written and the result is true.
     */
    public boolean compress(String sourceDir, String targetDir, String zipName) {
        File[] found = new File(sourceDir).listFiles();
        if (found == null) {
            return false;
        }
        List<File> files = new ArrayList<File>();
        for (File file : found) {
            if (file.isFile()) {
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            return true;
        }
        Collections.sort(files);
        log("Compactando arquivos...");
        File zipFile = new File(targetDir, zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; i < files.size(); i++) {
                out.putNextEntry(new ZipEntry(files.get(i).getName()));
                try (InputStream in = new FileInputStream(files.get(i))) {
                    copy(in, out);
                }
                out.closeEntry();
                notifyProgress(i + 1, files.size());
            }
        } catch (IOException e) {
            log("Erro :" + e.getMessage());
            zipFile.delete();
            return false;
        }
        for (File file : files) {
            file.delete();
        }
        return true;
    }

    /**
     * Extracts zipDir/zipName into targetDir. Entries land flat in targetDir under their bare
     * names.
     */
    public boolean decompress(String zipDir, String targetDir, String zipName) {
        log("Descompactando " + zipName + "...");
        try (ZipFile zipFile = new ZipFile(new File(zipDir, zipName))) {
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    File target = new File(targetDir, new File(entry.getName()).getName());
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                }
                notifyProgress(++done, zipFile.size());
            }
            return true;
        } catch (IOException e) {
            log("Erro :" + e.getMessage());
            return false;
        }
    }
}
