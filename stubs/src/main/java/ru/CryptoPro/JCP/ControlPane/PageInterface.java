// Stand-in for JCP (the host program): a page of its control pane.
package ru.CryptoPro.JCP.ControlPane;

import javax.swing.JPanel;

public interface PageInterface {
    boolean apply();

    JPanel getPage();

    boolean isModified();

    void setMaster(MainControlPane main);
}
