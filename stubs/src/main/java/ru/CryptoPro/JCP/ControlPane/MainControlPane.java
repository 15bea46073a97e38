// Stand-in for JCP (the host program): its control pane, which only records that a page changed.
package ru.CryptoPro.JCP.ControlPane;

public class MainControlPane {
    private boolean modified = false;

    public void setModification() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }
}
