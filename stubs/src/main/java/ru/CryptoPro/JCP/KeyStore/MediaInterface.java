// Stand-in for JCP (the host program): the media a locked reader hands out.
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.util.Enumeration;

public interface MediaInterface {
    Enumeration enumExisting(String folder) throws IOException;

    Enumeration enumNew(String folder) throws IOException;

    String mediaUnique() throws IOException;

    ContainerReaderInterface open(String folder, boolean create) throws IOException;

    void unlock();
}
