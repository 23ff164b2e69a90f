package com.torlatro.client.ui;

import com.torlatro.client.util.ClientUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Implements EscapableWindow, so onEscPressed is the hook for the Escape action.
 */
public class LicenseDialog extends JDialog implements EscapableWindow
{
   /**
    * Kept as a field so onEscPressed can click it after construction.
    */
   private JButton btnClose;

   /**
    * Create the dialog.
    */
   public LicenseDialog( Window parent )
   {
      super( parent, Dialog.ModalityType.DOCUMENT_MODAL );
      // The title-bar close disposes the dialog, while the Close button below only hides it.
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

      setTitle( "License information..." );
      setResizable( true );
      getContentPane().setLayout(new BorderLayout());

      JPanel contentPanel = new JPanel();
      contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      getContentPane().add(contentPanel, BorderLayout.CENTER);
      contentPanel.setLayout(new BorderLayout(0, 0));
      // This preferred size is what pack uses to size the window, so it sets the dialog's opening
      // size of about 600 by 450 plus the button row.
      contentPanel.setPreferredSize(new Dimension(600, 450));

      JPanel copyRightPanel = new JPanel();
      // Wrapping the whole panel in a scroll pane lets the text and table scroll when the window
      // is smaller than their content.
      contentPanel.add(new JScrollPane( copyRightPanel ), BorderLayout.CENTER);
      copyRightPanel.setLayout(new GridBagLayout());
      
      // Created here but placed in row 1, between the two text areas, so it reads as the end of
      // the first paragraph.
      HyperlinkLabel lblPanel = new HyperlinkLabel("http://www.apache.org/licenses/LICENSE-2.0");

      JTextArea copyrightTextArea = new JTextArea();
      copyrightTextArea.setWrapStyleWord(true);
      copyrightTextArea.setLineWrap(true);
      copyrightTextArea.setFont(AboutDialog.COPYRIGHT_FONT);
      copyrightTextArea.setOpaque(false);
      copyrightTextArea.setEditable(false);
      // Each doubled LINE_SEPARATOR leaves a blank line between paragraphs; the text ends with "at
      // " because the link label follows on the next row.
      copyrightTextArea.setText("Copyright (C) 2012-19 Example Corp. All rights reserved." + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR + 
      "Includes derived work from Apache-licensed open source as follows:" + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR + 
      "Copyright (C) 2009 Google Inc." + ClientUtils.LINE_SEPARATOR + "Copyright (C) 2010-17 University of Washington" + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR +
      "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this software except in compliance with the License. You may obtain a copy of the License at ");
      GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
      gbc_lblNewLabel_1.weightx = 1.0;
      // Row 0 fills both ways, so the wrapped text widens with the dialog.
      gbc_lblNewLabel_1.fill = GridBagConstraints.BOTH;
      gbc_lblNewLabel_1.anchor = GridBagConstraints.NORTHWEST;
      gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 0);
      gbc_lblNewLabel_1.gridx = 0;
      gbc_lblNewLabel_1.gridy = 0;
      copyRightPanel.add(copyrightTextArea, gbc_lblNewLabel_1);
      
      GridBagConstraints gbc_lblPanel = new GridBagConstraints();
      gbc_lblPanel.weightx = 1.0;
      gbc_lblPanel.anchor = GridBagConstraints.NORTH;
      gbc_lblPanel.fill = GridBagConstraints.HORIZONTAL;
      gbc_lblPanel.insets = new Insets(0, 0, 5, 0);
      gbc_lblPanel.gridx = 0;
      gbc_lblPanel.gridy = 1;
      copyRightPanel.add( lblPanel, gbc_lblPanel );

      JTextArea txtrUnlessRequiredBy = new JTextArea();
      txtrUnlessRequiredBy.setWrapStyleWord(true);
      txtrUnlessRequiredBy.setText("Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.");
      txtrUnlessRequiredBy.setOpaque(false);
      txtrUnlessRequiredBy.setLineWrap(true);
      txtrUnlessRequiredBy.setFont(AboutDialog.COPYRIGHT_FONT);
      txtrUnlessRequiredBy.setEditable(false);
      GridBagConstraints gbc_txtrUnlessRequiredBy = new GridBagConstraints();
      // Row 2 takes vertical weight, so extra height goes to this paragraph rather than to the
      // rows above it.
      gbc_txtrUnlessRequiredBy.weighty = 1.0;
      gbc_txtrUnlessRequiredBy.weightx = 1.0;
      gbc_txtrUnlessRequiredBy.anchor = GridBagConstraints.WEST;
      gbc_txtrUnlessRequiredBy.fill = GridBagConstraints.BOTH;
      gbc_txtrUnlessRequiredBy.gridx = 0;
      gbc_txtrUnlessRequiredBy.gridy = 2;
      copyRightPanel.add(txtrUnlessRequiredBy, gbc_txtrUnlessRequiredBy);

      // Column order here must match the indexes used in getColumnClass and in the renderer setup.
      final String columns[] = { "Software", "Version", "License" };

      // Anonymous model that makes the table read-only and gives each column a fixed class.
      DefaultTableModel tm = new DefaultTableModel( columns, 0 )
      {
         @Override
         public boolean isCellEditable( int row, int column )
         {
            // No cell can be edited, whatever row or column.
            return false;
         }
         
         @Override
         public Class<?> getColumnClass( int i )
         {
            // Columns 0 and 2 hold URLItem values and column 1 holds plain strings; any other
            // index falls back to the default class.
            switch( i )
            {
            case 0:
               return URLItem.class;
            case 1:
               return String.class;
            case 2:
               return URLItem.class;
            }
            return super.getColumnClass(i);
         }
      };
      
      // Each row holds a URLItem for the software, a plain version string and a URLItem for its
      // license, in the order given by getColumnClass.
      tm.addRow( new Object[] { 
            new URLItem( "https://commons.apache.org/proper/commons-codec/", "Apache Commons Codec"), 
            "1.9", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});

      tm.addRow( new Object[] { 
            new URLItem( "https://commons.apache.org/proper/commons-io/", "Apache Commons IO"), 
            "2.0.1", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});

      tm.addRow( new Object[] { 
            new URLItem( "https://hc.apache.org/httpcomponents-client-ga/index.html", "Apache HttpClient"), 
            "4.3.3", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});

      tm.addRow( new Object[] { 
            new URLItem( "https://hc.apache.org/httpcomponents-core-ga/", "Apache HttpCore"), 
            "4.3.3", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});

      tm.addRow( new Object[] { 
            new URLItem( "https://hc.apache.org/httpcomponents-client-ga/httpmime/project-summary.html", "Apache HttpMime"), 
            "4.1.2", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});

      tm.addRow( new Object[] { 
            new URLItem( "https://poi.apache.org/", "Apache POI"), 
            "3.8", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});
      
      tm.addRow( new Object[] { 
            new URLItem( "https://developer.apple.com", "Apple Java Extensions"), 
            "1.4", 
            new URLItem("https://developer.apple.com/terms/", "Apple License")});
      
      tm.addRow( new Object[] { 
            new URLItem( "http://args4j.kohsuke.org/", "args4j"), 
            "2.0.16", 
            new URLItem("http://args4j.kohsuke.org/license.html", "MIT")});
   
      tm.addRow( new Object[] { 
            new URLItem( "http://www.bouncycastle.org/java.html", "Bouncy Castle Provider"), 
            "1.46", 
            new URLItem("http://www.bouncycastle.org/license.html", "MIT")});
   
      tm.addRow( new Object[] { 
            new URLItem( "https://www.docx4java.org/trac/docx4j", "Docx4j"), 
            "2.8.1", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0")});

      tm.addRow( new Object[] { 
            new URLItem( "https://github.com/greenrobot/EventBus", "EventBus" ), 
            "1.4", 
            new URLItem("https://github.com/greenrobot/EventBus/blob/master/LICENSE", "Apache 2.0" )});

      tm.addRow( new Object[] { 
            new URLItem( "https://github.com/FasterXML/jackson-databind", "Jackson Databind" ), 
            "2.4.1.3", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0" )});
      
      tm.addRow( new Object[] { 
            new URLItem( "https://bitbucket.org/m.sundt/javarosa", "Javarosa" ), 
            "", 
            new URLItem("https://bitbucket.org/m.sundt/javarosa/src/054cd1ec5507b5639ef3839a6303cca935b3cf9f/license.txt", "Apache 2.0" )});
      
      tm.addRow( new Object[] { 
            new URLItem( "https://github.com/stleary/JSON-java", "JSON in Java" ), 
            "20131018", 
            new URLItem("http://json.org/license.html", "JSON License" )});

      tm.addRow( new Object[] { 
            new URLItem( "http://kxml.org/index.html", "kXML" ), 
            "2.3.0", 
            new URLItem("http://kxml.cvs.sourceforge.net/viewvc/kxml/kxml2/license.txt", "BSD" )});

      tm.addRow( new Object[] { 
            new URLItem( "http://logging.apache.org/log4j/1.2/", "Log4j" ), 
            "1.2.14", 
            new URLItem("https://logging.apache.org/log4j/1.2/license.html", "Apache 2.0" )});
      
      tm.addRow( new Object[] { 
            new URLItem( "https://sourceforge.net/projects/mime-util/", "Mime Detection Utility" ), 
            "2.1.3", 
            new URLItem("http://www.apache.org/licenses/LICENSE-2.0", "Apache 2.0" )});

      tm.addRow( new Object[] { 
            new URLItem( "http://opencsv.sourceforge.net/", "OpenCSV" ), 
            "2.3", 
            new URLItem("http://opencsv.sourceforge.net/license.html", "Apache 2.0" )});

      tm.addRow( new Object[] { 
            new URLItem( "https://www.slf4j.org/", "Slf4j" ), 
            "1.5.6", 
            new URLItem("http://slf4j.org/license.html", "MIT" )});

      tm.addRow( new Object[] { 
            new URLItem( "https://github.com/linkyndy/software-evolution/tree/master/smallsql", "smallsql" ), 
            "0.21", 
            new URLItem("https://github.com/linkyndy/software-evolution/blob/master/smallsql/licence-LGPL.txt", "LGPL 2.1" )});

      tm.addRow( new Object[] { 
            new URLItem( "https://xml.apache.org/xalan-j/", "Xalan" ), 
            "2.7.0", 
            new URLItem("http://xml.apache.org/xalan-j/#license", "Apache 2.0" )});

      JTable table = new JTable( tm );

      // Columns 0 and 2 get separate URLRenderer instances so that each can have its own
      // alignment.
      URLRenderer lr = new URLRenderer();
      // Plain renderer for the Version column, used only to center the string.
      DefaultTableCellRenderer lr1 = new DefaultTableCellRenderer(); 
      URLRenderer lr2 = new URLRenderer();

      // A non-opaque table lets the panel background show through.
      table.setOpaque( false );
      // Only lr, the first-column renderer, is added as a mouse and mouse-motion listener; lr2
      // gets no table mouse events.
      table.addMouseListener( lr );
      table.addMouseMotionListener( lr );

      // The software name is left-aligned, while version and license are centered.
      lr.setHorizontalAlignment( JLabel.LEFT );
      lr1.setHorizontalAlignment( JLabel.CENTER );
      lr2.setHorizontalAlignment( JLabel.CENTER );

      // Renderers are set by index, so they depend on the column order in columns.
      table.getColumnModel().getColumn( 0 ).setCellRenderer( lr );
      table.getColumnModel().getColumn( 1 ).setCellRenderer( lr1 );
      table.getColumnModel().getColumn( 2 ).setCellRenderer( lr2 );

      JScrollPane svItems = new JScrollPane( table );

      GridBagConstraints gbc_svItems = new GridBagConstraints();
      gbc_svItems.weighty = 1.0;
      gbc_svItems.weightx = 1.0;
      gbc_svItems.anchor = GridBagConstraints.LAST_LINE_START;
      gbc_svItems.insets = new Insets(10, 0, 0, 0);
      // Row 3 fills only horizontally, so the table's height comes from its scroll pane rather
      // than from leftover space.
      gbc_svItems.fill = GridBagConstraints.HORIZONTAL;
      gbc_svItems.gridx = 0;
      gbc_svItems.gridy = 3;
      copyRightPanel.add( svItems, gbc_svItems );
      
      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      getContentPane().add(buttonPane, BorderLayout.SOUTH);

      btnClose = new JButton( "Close" );
      btnClose.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            // Only hides the dialog, unlike the title-bar close, which disposes it.
            setVisible( false );
         }
      });
      buttonPane.add( btnClose );
      // Pressing Enter also closes the dialog through this button.
      getRootPane().setDefaultButton( btnClose );
      // Packing after all rows are added sizes the window from the preferred sizes set above.
      pack();
   }

   @Override
   public void onEscPressed()
   {
      // doClick runs the button's own listener, so Escape and Close behave the same way.
      btnClose.doClick();
   }
}
