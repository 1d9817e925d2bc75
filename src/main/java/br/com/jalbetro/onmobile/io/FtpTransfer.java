package br.com.jalbetro.onmobile.io;

import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.ProgressListener;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Moves the sync files to and from the company's FTP server, in passive mode and binary type.
 * Masks are globs with * and ?, matched against the names of a remote directory's listing.
 * Each method returns false, or an empty list, when the transfer fails.
 */
public class FtpTransfer {
    private String host;
    private int port = FTP.DEFAULT_PORT;
    private String username;
    private String password;
    private FTPClient ftp;
    private long transferSize;
    private int lastPercent;

    private ProgressListener progressListener;
    private MessageListener serverLogListener;
    private MessageListener statusListener;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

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
            serverLogListener.onMessage(null, "[FTP] " + message);
        }
        if (statusListener != null) {
            statusListener.onMessage(null, message);
        }
    }

    private void notifyProgress(long bytes) {
        int percent = transferSize > 0 ? (int) Math.min(100, bytes * 100 / transferSize) : 0;
        if (percent != lastPercent && progressListener != null) {
            progressListener.onProgress(percent);
        }
        lastPercent = percent;
    }

    private static String remotePath(String remoteDir, String name) {
        return remoteDir.endsWith("/") ? remoteDir + name : remoteDir + "/" + name;
    }

    private static boolean matches(String name, String mask) {
        StringBuilder regex = new StringBuilder();
        for (char c : mask.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return name.matches(regex.toString());
    }

    public boolean connect() {
        ftp = new FTPClient();
        ftp.setConnectTimeout(30000);
        ftp.setDataTimeout(60000);
        // the server's replies go to the server log
        ftp.addProtocolCommandListener(new ProtocolCommandListener() {
            @Override
            public void protocolCommandSent(ProtocolCommandEvent event) {
            }

            @Override
            public void protocolReplyReceived(ProtocolCommandEvent event) {
                if (serverLogListener != null) {
                    serverLogListener.onMessage(null, "[FTP] " + event.getMessage().trim());
                }
            }
        });
        ftp.setCopyStreamListener(new CopyStreamAdapter() {
            @Override
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                notifyProgress(totalBytesTransferred);
            }
        });
        try {
            log("Conectando a " + host + ":" + port + "...");
            ftp.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(username, password)) {
                log("Servidor recusou a conexão!");
                disconnect();
                return false;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            log("Conectado!");
            return true;
        } catch (IOException e) {
            log("Erro :" + e.getMessage());
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
            } catch (IOException e) {
                // the connection is closed below anyway
            }
            try {
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends every file of localDir to remoteDir, deleting each local file once sent when
     * deleteLocal is set. An empty localDir succeeds.
     */
    public boolean uploadFiles(String localDir, String remoteDir, boolean deleteLocal) {
        File[] files = new File(localDir).listFiles();
        if (files == null) {
            return false;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            log("Enviando " + file.getName() + "...");
            transferSize = file.length();
            lastPercent = -1;
            boolean sent;
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                sent = ftp.storeFile(remotePath(remoteDir, file.getName()), in);
            } catch (IOException e) {
                log("Erro :" + e.getMessage());
                sent = false;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
            if (!sent) {
                log("Falha ao enviar " + file.getName() + "!");
                return false;
            }
            if (deleteLocal) {
                file.delete();
            }
        }
        return true;
    }

    /**
     * Fetches the files of remoteDir that match mask into localDir, deleting each remote file
     * once fetched when deleteRemote is set. No matching file is no failure.
     */
    public boolean downloadFiles(String remoteDir, String localDir, String mask, boolean deleteRemote) {
        List<String> names = listNames(remoteDir, mask);
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (!downloadFile(new File(localDir, name), remoteDir, name)) {
                return false;
            }
            try {
                if (deleteRemote && !ftp.deleteFile(remotePath(remoteDir, name))) {
                    log("Falha ao apagar " + name + " no servidor!");
                    return false;
                }
            } catch (IOException e) {
                log("Erro :" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    public boolean downloadFolder(String remoteDir, String localDir, String mask, boolean deleteRemote) {
        return downloadFiles(remoteDir, localDir, mask, deleteRemote);
    }

    /**
     * Names of the files in remoteDir that match mask, sorted; empty when the listing fails.
     */
    public List<String> listRemoteFiles(String remoteDir, String mask) {
        List<String> names = listNames(remoteDir, mask);
        return names != null ? names : new ArrayList<String>();
    }

    private List<String> listNames(String remoteDir, String mask) {
        try {
            FTPFile[] files = ftp.listFiles(remoteDir);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                log("Falha ao listar " + remoteDir + "!");
                return null;
            }
            List<String> names = new ArrayList<String>();
            for (FTPFile file : files) {
                if (file != null && file.isFile() && matches(file.getName(), mask)) {
                    names.add(file.getName());
                }
            }
            Collections.sort(names);
            return names;
        } catch (IOException e) {
            log("Erro :" + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches remoteDir/remoteName into local. A partly written local file is removed on failure.
     */
    public boolean downloadFile(File local, String remoteDir, String remoteName) {
        log("Recebendo " + remoteName + "...");
        String path = remotePath(remoteDir, remoteName);
        boolean received;
        OutputStream out = null;
        try {
            transferSize = ftp.sendCommand("SIZE", path) == FTPReply.FILE_STATUS
                    ? Long.parseLong(ftp.getReplyString().substring(4).trim()) : 0;
            lastPercent = -1;
            out = new FileOutputStream(local);
            received = ftp.retrieveFile(path, out);
        } catch (IOException | NumberFormatException e) {
            log("Erro :" + e.getMessage());
            received = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                received = false;
            }
        }
        if (!received) {
            log("Falha ao receber " + remoteName + "!");
            local.delete();
        }
        return received;
    }
}
