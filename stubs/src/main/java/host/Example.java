// Stand-in for the host program JCP, one short example of what it does with the installed plug-in:
// it creates the installed control-pane page (with -page it shows it in a window with an Apply
// button), locks the installed key-store reader (with -ocf it takes the media from the OCF card
// service factory instead) and runs the media and container calls read one a line from standard
// input, printing each result or exception.
package host;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.terminal.CardID;
import ru.CryptoPro.JCP.ControlPane.MainControlPane;
import ru.CryptoPro.JCP.ControlPane.PageInterface;
import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;
import ru.CryptoPro.JCP.KeyStore.ReaderInterface;
import ru.CryptoPro.JCP.pref.JCPPref;

public class Example {
    static final String NAME = "Rutoken"; // the name the plug-in is installed under
    static final String OCF_FACTORY = "nornedor.JCP.RutokenCardServiceFactory"; // OCF's configured service

    public static void main(String[] args) throws Exception {
        java.util.List<String> options = java.util.Arrays.asList(args);
        MediaInterface media;
        if (options.contains("-ocf")) {
            CardServiceFactory factory = (CardServiceFactory) create(OCF_FACTORY);
            media = (MediaInterface) factory.getCardService(new CardID(), new CardServiceScheduler());
        } else {
            String reader = new JCPPref(ReaderInterface.class).get(NAME, null);
            String page = new JCPPref(PageInterface.class).get(NAME, null);
            if (reader == null || page == null) {
                System.out.println("not installed");
                return;
            }
            PageInterface settings = (PageInterface) create(page);
            if (options.contains("-page")) {
                show(settings);
            }
            ReaderInterface keyStoreReader = (ReaderInterface) create(reader);
            keyStoreReader.load();
            try {
                media = keyStoreReader.lock();
            } catch (Exception e) {
                System.out.println("lock: " + e);
                return;
            }
        }
        System.out.println("media: " + media);
        run(media, new BufferedReader(new InputStreamReader(System.in)));
    }

    static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Shows the page as the control pane does, until its window is closed. */
    static void show(PageInterface page) {
        MainControlPane pane = new MainControlPane();
        page.setMaster(pane);
        JDialog window = new JDialog((java.awt.Frame) null, NAME, true);
        JButton apply = new JButton("Apply");
        apply.addActionListener(e -> System.out.println("apply: " + page.apply() + ", modified: " + pane.isModified()));
        window.add(page.getPage(), BorderLayout.CENTER);
        window.add(apply, BorderLayout.SOUTH);
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        window.pack();
        window.setVisible(true);
    }

    static void run(MediaInterface media, BufferedReader in) throws Exception {
        ContainerReaderInterface container = null;
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            Object result;
            try {
                switch (w[0]) {
                    case "list": result = names(media.enumExisting(null)); break;
                    case "new": result = names(media.enumNew(null)); break;
                    case "unique": result = media.mediaUnique(); break;
                    case "open": result = (container = media.open(w[1], w.length > 2 && w[2].equals("create"))).folder(); break;
                    case "login": result = container.login(w.length > 1 ? w[1].toCharArray() : new char[0]); break;
                    case "store":
                        container.storeFile(Integer.parseInt(w[1]), Files.readAllBytes(Paths.get(w[2])), w.length > 3 && w[3].equals("priv"));
                        result = "stored";
                        break;
                    case "read":
                        result = new String(w.length > 3 ? container.readFile(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]))
                            : container.readFile(Integer.parseInt(w[1]), 0, -1), "ISO-8859-1");
                        break;
                    case "size": result = container.fileSize(Integer.parseInt(w[1])); break;
                    case "rmfile": container.removeFile(Integer.parseInt(w[1])); result = "removed"; break;
                    case "rmfolder": container.removeFolder(); result = "removed"; break;
                    case "close": container.close(); result = "closed"; break;
                    case "unlock": media.unlock(); result = "unlocked"; break;
                    case "": continue;
                    default: result = "unknown command";
                }
            } catch (Exception e) {
                result = e;
            }
            System.out.println(w[0] + ": " + result);
        }
    }

    static String names(Enumeration e) {
        StringBuilder names = new StringBuilder();
        while (e.hasMoreElements()) {
            names.append(names.length() == 0 ? "" : " ").append(e.nextElement());
        }
        return names.toString();
    }
}
