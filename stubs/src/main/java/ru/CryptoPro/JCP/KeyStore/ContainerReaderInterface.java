// Stand-in for JCP (the host program): one key container on a media.
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

public interface ContainerReaderInterface {
    void close();

    int fileSize(int filenum) throws IOException;

    String folder();

    Date getCreationDate() throws IOException;

    MediaInterface getMedia();

    boolean login(char[] password) throws IOException, UnrecoverableKeyException;

    byte[] readFile(int filenum, int offset, int size) throws IOException;

    void removeFile(int filenum) throws IOException;

    void removeFolder() throws IOException;

    void storeFile(int filenum, byte[] data, boolean priv) throws IOException;
}
