/*
 * Builds a settings panel with a combo box of smart-card reader names and a checkbox that limits
 * the list to names containing one of the substrings in FILTER. Names come from a native reader
 * listing in getListReaders. That listing is snapshotted so the list is rebuilt only when it
 * changes. The combo is refilled when its drop-down opens and when the checkbox toggles, and the
 * current selection is kept if it survives. apply records the chosen name in m_NameReaderList and
 * stores it in preferences under KEY_RUTOKEN_READERNAME, which the static getReaderName reads.
 * isModified compares that recorded name with the live selection.
 */
package nornedor.JCP;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import nornedor.reader.rtUtil;
import nornedor.readerImpl.nativeWinJavaReader;

import ru.CryptoPro.JCP.ControlPane.MainControlPane;
import ru.CryptoPro.JCP.ControlPane.PageInterface;
import ru.CryptoPro.JCP.pref.JCPPref;

public class RutokenPage implements PageInterface, ActionListener, FocusListener
{

	public	RutokenPage()
	{
		m_page = new JPanel();
		m_box = new JComboBox();
		m_main = null;
		
		
		m_label 	= new JLabel("Select reader:");
		m_checkBox 	= new JCheckBox();
		m_labelCheckBox  = new JLabel("Filter Rutoken:");
	
		m_box.addActionListener(this);
		m_checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A rebuild is forced because the raw listing may be unchanged while the filter
				// has changed.
				if (m_checkBox.isSelected() != m_checkBoxSelected) {
					m_checkBoxSelected = m_checkBox.isSelected();
					reReadComboListReaders(true, true);
				}
				if(m_main != null)	m_main.setModification();				
			}
		});

		m_box.addPopupMenuListener(new PopupMenuListener (){
			   public void popupMenuCanceled(PopupMenuEvent e){
					  }
			   public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
			      }
			   public void popupMenuWillBecomeVisible(PopupMenuEvent e){
				     		 // Without force, the combo is refilled only if the native listing
				     		 // differs from the last snapshot.
				     		 reReadComboListReaders(false, true);
			      }
			  });
		
		m_page.setName(RUTOKENPAGE_NAME);
		m_page.add(m_label,0);						m_label.setVisible(true); m_label.setEnabled(true);
		m_page.add(m_box,1);
		m_page.add(m_labelCheckBox,2);				m_label.setVisible(true); m_label.setEnabled(true);
		// The checkbox starts selected, so the first fill already applies FILTER.
		m_page.add(m_checkBox,3);					m_checkBox.setSelected(true);
		m_checkBoxSelected = m_checkBox.isSelected();

		m_NameReaderList = new LinkedList();
		// The full unfiltered listing is kept in m_boxList[0]; filtering happens only when the
		// combo is filled.
		getListReaders( m_boxList, null, null);
		formComboListReaders( m_boxList, (m_checkBox.isSelected() ) ? FILTER : null );

		if (m_box.getItemCount() == 0) {
			// With no readers, an empty name is recorded so that get(m_lastIndex) and the
			// preference write below still have an entry.
			m_NameReaderList.addLast("");
		} else {
			String	readerName = pref.get(KEY_RUTOKEN_READERNAME, "");			

			if ( readerName != null && ( readerName.length() != 0 ) ) {			{	int i,n = m_box.getItemCount();	
					for(i=0; i<n; i++) {
						if( readerName.equals( (String)m_box.getItemAt(i) ) )
							break;
					}
					if (i<n ){
						m_box.setSelectedIndex(i);
					}
					else
						i = 0;
			
					if( ! m_NameReaderList.contains( readerName ) )
						m_NameReaderList.addLast( (String)m_box.getItemAt(i) );
			}}		
			else {
				if( ! m_NameReaderList.contains( (String)m_box.getItemAt(0) ) )
					m_NameReaderList.addLast( (String)m_box.getItemAt(0) );				
			}
		}	
		
		// The list was just created, and each branch above adds exactly one entry, so m_lastIndex
		// ends at 0 here.
		if( m_NameReaderList.size() != 0 )
			m_lastIndex = m_NameReaderList.size() - 1;
		else 
			m_lastIndex = 0;
		
		// The stored preference is overwritten with the resolved name, so a saved reader that is
		// no longer present is replaced.
		pref.put(KEY_RUTOKEN_READERNAME, (String)m_NameReaderList.get(m_lastIndex) );

		setRutokenPage(this);
	}

	public static synchronized void setRutokenPage(RutokenPage page) {
		m_RutokenPage = page;
	}

	public static synchronized RutokenPage getRutokenPage() {
		return m_RutokenPage;
	}

	/**
	 * This reads the stored preference, not the combo, so a new selection takes effect only after
	 * apply.
	 */
	public static String getReaderName () 	{		
		return pref.get(KEY_RUTOKEN_READERNAME, "");		
	};

	/**
	 * The default context is queried first, with the current context as a fallback. The listing is
	 * converted into listReaders[0] only when it differs from m_ReadersLast. A null listReaders
	 * gets a fresh one-slot array and clears the snapshot. changedFlag[0], when supplied, reports
	 * whether a conversion happened.
	 */
	public LinkedList[] getListReaders( LinkedList[] listReaders, String filter, boolean[] changedFlag  ) 
	{
		char[] ReadersList = null;
		boolean changed = false;
		
		if( listReaders == null) {
			listReaders = new LinkedList[1];
			listReaders[0] = null;
			m_ReadersLast  = null; 
		}
		
		ReadersList = nativeWinJavaReader.getListReadersDefaultContext( m_Readers );
		if (ReadersList == null) {
			ReadersList = nativeWinJavaReader.getListReadersCurrentContext( m_Readers );
		}
				
		if ( !rtUtil.cmpMultiString(ReadersList, m_ReadersLast) ) {
			rtUtil.MultiString2ListString( ReadersList, listReaders, filter );
			m_ReadersLast =	rtUtil.copyMultiString(ReadersList, m_ReadersLast );
			changed = true;
		}
		
		// The latest raw listing is passed back into the next native query.
		m_Readers = ReadersList;
 
		if (changedFlag != null && changedFlag.length != 0)
			changedFlag[0] =  changed; 
		
		return listReaders;
	}

	 // filter may hold several "|"-separated substrings; a reader matching any of them is shown
	 public void formComboListReaders( LinkedList[] listReaders, String filter ) 
	 {
			int 	i;
			m_box.removeAllItems();
			String[] subfilters = rtUtil.splitString(filter, "|");
		
			for (i = 0; i < listReaders[0].size(); i++) { 
				// A null filter admits every reader. If splitting yields nothing, the whole filter
				// string is matched as one substring.
				if ( filter == null || ( subfilters == null && ((String)listReaders[0].get(i)).indexOf(filter) != -1 ) ) {
					m_box.addItem( listReaders[0].get(i) ); 
				} else if ( subfilters != null ) {
					int j;
					for(j = 0; j < subfilters.length; j++)
						if ( ((String)listReaders[0].get(i)).indexOf( subfilters[j] ) != -1 )
							break;
					// j stops below subfilters.length only when some substring matched. For
					// example, a name containing "Rutoken" matches the third part of FILTER.
					if ( j < subfilters.length)
					{
						m_box.addItem( listReaders[0].get(i) );
					}
				}
			}
		}
	
		/**
		 * The combo is rebuilt only on a listing change or when forced. With save_state, the
		 * previous item is reselected if it is still listed.
		 */
		public void reReadComboListReaders ( boolean force_recreate, boolean save_state ) {
			boolean[] change_flag = new boolean[1];
			change_flag[0] = false;
			String combo_box_item = null;
			
			getListReaders( m_boxList, null, change_flag );

			if( change_flag[0] || (force_recreate == true) ) {
				if ( save_state == true && m_box != null)
					combo_box_item = (String)m_box.getSelectedItem();

				formComboListReaders( m_boxList, (m_checkBox.isSelected() ) ? FILTER : null );
				if ( save_state == true && combo_box_item != null) {
					{	int j,n = m_box.getItemCount();	
						for(j=0; j<n; j++) {
							if( combo_box_item.equals( (String)m_box.getItemAt(j) ) )
								break;
						}
						if (j<n )
							m_box.setSelectedIndex(j);
				}}
				if(m_main != null)	m_main.setModification();				
			}
		}

	
	/**
	 * The current selection, or "" when the combo is empty, is appended to m_NameReaderList only
	 * if absent. m_lastIndex is set to its position and the name is stored in preferences. The
	 * method always returns true.
	 */
	public boolean apply() 
	{
		int lastIndex;
	
		if (m_box.getItemCount() == 0) {
			if(m_NameReaderList.indexOf("") == -1)
				m_NameReaderList.addLast("");			
		
			lastIndex = m_NameReaderList.indexOf("");
		}
		else {
			if(m_NameReaderList.indexOf((String)m_box.getItemAt(m_box.getSelectedIndex())) == -1)
				m_NameReaderList.addLast( (String)m_box.getItemAt(m_box.getSelectedIndex()) );			
		
			lastIndex = m_NameReaderList.indexOf((String)m_box.getItemAt(m_box.getSelectedIndex()));
		}
		
		m_lastIndex = lastIndex; 
	    
	    pref.put(KEY_RUTOKEN_READERNAME, (String)m_NameReaderList.get(m_lastIndex));  
	    
	    return( true );
	}
	
	public JPanel getPage()
	{
		return( m_page );
	}
	
	public boolean isModified() 
	{
        // An empty combo counts as the name "", matching what apply records in that case.
        return !m_NameReaderList.get(m_lastIndex).equals(m_box.getItemCount() == 0 ? "" : m_box.getItemAt(m_box.getSelectedIndex()));		
	}

	public void setMaster(MainControlPane main)
	{
		m_main = main;
	}
	
	public void actionPerformed(ActionEvent event) 
	{
		if(m_main != null)	m_main.setModification();
	}

	public void focusGained(FocusEvent event) 
	{
	}

	public void focusLost(FocusEvent event) 
	{
	}

	/**
	 * Preferences are scoped to this class, so getReaderName and apply share one stored value.
	 */
	protected static final JCPPref pref = new JCPPref(RutokenPage.class);
	
	public static final String 		KEY_RUTOKEN_READERNAME = "KEY_RUTOKEN_READERNAME";
	/**
	 * Each name appears at most once; m_lastIndex marks the one last applied.
	 */
	private LinkedList 				m_NameReaderList;
	private JPanel     				m_page;
	private JComboBox              	m_box;
	private JLabel					m_label; 
	private MainControlPane 		m_main;
	private JCheckBox              	m_checkBox;
	boolean							m_checkBoxSelected;
	private JLabel					m_labelCheckBox; 
	private static final String 	RUTOKENPAGE_NAME 	= "Rutoken";
	private static final String 	FILTER 				= "Aktiv Co. ruToken|ruToken|Rutoken";
	private LinkedList[]			m_boxList          	= new LinkedList[1];
	private int 					m_lastIndex 		= 0;
	private static RutokenPage	 	m_RutokenPage 		= null;
	/**
	 * m_Readers and m_ReadersLast hold the last raw listing and its copy, which are used to detect
	 * changes.
	 */
	private char[]					m_Readers			= null;
	private char[]					m_ReadersLast		= null;
}
