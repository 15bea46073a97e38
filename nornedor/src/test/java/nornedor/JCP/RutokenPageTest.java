/*
 * Drives the reader page the way the control pane does, with the readers set through the
 * rtjcard.readers property. At first the page lists only the matching reader. The checkbox widens
 * the list, and apply stores the chosen name that RutokenReader.lock then connects to.
 */
package nornedor.JCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.Test;

import ru.CryptoPro.JCP.ControlPane.MainControlPane;

/** The reader page, built without a window, as JCP's control pane uses it. */
public class RutokenPageTest
{
	static List<Object> items(JComboBox box)
	{
		List<Object> items = new ArrayList<>();
		for( int i = 0; i < box.getItemCount(); i++ )
			items.add(box.getItemAt(i));
		return items;
	}

	@Test
	public void pageFiltersReadersAndAppliesTheChoiceThatLockConnectsTo() throws Exception
	{
		// Only the first reader holds the token. The second is a reader with no card, so locking
		// it must fail.
		System.setProperty("rtjcard.readers", "Aktiv Co. ruToken 0|ACME Reader 0");
		RutokenPage page = new RutokenPage();
		MainControlPane pane = new MainControlPane();
		page.setMaster(pane);
		// Components are reached by index, so this test depends on the page's layout order: index
		// 1 is the combo box and index 3 is the checkbox.
		JComboBox box = (JComboBox)page.getPage().getComponent(1);
		assertEquals(Arrays.asList("Aktiv Co. ruToken 0"), items(box));
		assertEquals("Aktiv Co. ruToken 0", RutokenPage.getReaderName());

		((JCheckBox)page.getPage().getComponent(3)).doClick();
		assertEquals(Arrays.asList("Aktiv Co. ruToken 0", "ACME Reader 0"), items(box));
		assertTrue(pane.isModified());

		box.setSelectedItem("ACME Reader 0");
		assertTrue(page.isModified());
		page.apply();
		assertEquals("ACME Reader 0", RutokenPage.getReaderName());
		try { new RutokenReader().lock(); fail("ACME holds no token"); } catch (IOException e) { }

		// An empty property makes the readers list empty, and the page must then offer none.
		System.setProperty("rtjcard.readers", "");
		assertEquals(0, ((JComboBox)new RutokenPage().getPage().getComponent(1)).getItemCount());
	}
}
