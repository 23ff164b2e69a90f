/*
 * Collects a key name and an existing directory, then asks KeyUtils to generate a key pair in that
 * directory. The constructor builds a two-row form and a button row, and all three buttons send
 * their action command to actionPerformed. The Generate command checks the JCE policy first, then
 * validates the name and directory, and disables the form through setUIEnabled while
 * KeyUtils.generateKeyPair runs. On success the dialog closes; on failure the form is re-enabled
 * so the user can retry.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.KeyUtils;
import com.torlatro.client.util.ValidationUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.NoSuchAlgorithmException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.vellalia.briefcase.ui.ExportFolderChooser;
import org.vellalia.briefcase.ui.WrappedFileChooser;

/**
 * The dialog is its own ActionListener, so each button is told apart only by the action command it
 * sets.
 */
public class KeyGenerationDialog extends JDialog implements ActionListener
{
   public final static String BROWSE = "Browse...";
   public final static String GENERATE = "Generate";
   /**
    * Replaces the Generate button's text while the form is disabled during generation.
    */
   public final static String GENERATING = "Generating key, please wait...";
   public final static String CANCEL = "Cancel";

   /**
    * Each command must stay distinct, because actionPerformed compares them with equals to pick a
    * branch.
    */
   public final static String KEY_LOCATION_SELECT_COMMAND = "KeyLocationSelectCommand";
   public final static String CANCEL_COMMAND = "CancelCommand";
   public final static String GENERATE_COMMAND = "GenerateCommand";

   public final static String KEY_NAME_LABEL = "Key name:";
   public final static String KEY_LOCATION_LABEL = "Key location:";  
  
   private JTextField tbName;
   private JTextField tbLocation;
   private JButton btnBrowse;
   private JButton btnGo;
   private JButton btnCancel;

   public KeyGenerationDialog( Window parent )
   {
      // Document-modal, so the parent's document is blocked while this dialog is shown.
      super(parent, Dialog.ModalityType.DOCUMENT_MODAL );
      
      setTitle( "Create a public/private key pair..." );
      setBounds(100, 100, 560, 200);
      getContentPane().setLayout(new BorderLayout());

      JPanel contentPanel = new JPanel();
      contentPanel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 0, 5), new BevelBorder(BevelBorder.RAISED, null, null, null, null)));
      getContentPane().add(contentPanel, BorderLayout.CENTER);
      contentPanel.setLayout(new GridBagLayout());

      JLabel lblNewLabel = new JLabel(KEY_NAME_LABEL);
      GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
      gbc_lblNewLabel.insets = new Insets(10, 10, 5, 5);
      gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
      gbc_lblNewLabel.gridx = 0;
      gbc_lblNewLabel.gridy = 0;
      contentPanel.add(lblNewLabel, gbc_lblNewLabel);

      tbName = new JTextField();
      GridBagConstraints gbc_tbName = new GridBagConstraints();
      gbc_tbName.weightx = 1.0;
      gbc_tbName.gridwidth = 2;
      gbc_tbName.insets = new Insets(10, 0, 5, 10);
      gbc_tbName.fill = GridBagConstraints.HORIZONTAL;
      gbc_tbName.gridx = 1;
      gbc_tbName.gridy = 0;
      contentPanel.add(tbName, gbc_tbName);
      tbName.setColumns(10);

      JLabel label = new JLabel( KEY_LOCATION_LABEL );
      GridBagConstraints gbc_label = new GridBagConstraints();
      gbc_label.anchor = GridBagConstraints.EAST;
      gbc_label.insets = new Insets(10, 10, 5, 5);
      gbc_label.gridx = 0;
      gbc_label.gridy = 1;
      contentPanel.add(label, gbc_label);

      tbLocation = new JTextField();
      // The location can only be filled in through the Browse chooser, so the text is always a
      // path the chooser returned.
      tbLocation.setEditable(false);
      GridBagConstraints gbc_tbLocation = new GridBagConstraints();
      gbc_tbLocation.weightx = 1.0;
      gbc_tbLocation.fill = GridBagConstraints.HORIZONTAL;
      gbc_tbLocation.insets = new Insets(10, 0, 5, 5);
      gbc_tbLocation.gridx = 1;
      gbc_tbLocation.gridy = 1;
      contentPanel.add(tbLocation, gbc_tbLocation);
      tbLocation.setColumns(10);

      btnBrowse = new JButton( BROWSE );
      btnBrowse.setActionCommand( KEY_LOCATION_SELECT_COMMAND );
      btnBrowse.addActionListener( this );
      GridBagConstraints gbc_btnBrowse = new GridBagConstraints();
      gbc_btnBrowse.fill = GridBagConstraints.HORIZONTAL;
      gbc_btnBrowse.insets = new Insets(10, 0, 5, 10);
      gbc_btnBrowse.gridx = 2;
      gbc_btnBrowse.gridy = 1;
      contentPanel.add( btnBrowse, gbc_btnBrowse);
      
      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      getContentPane().add(buttonPane, BorderLayout.SOUTH);

      btnGo = new JButton( GENERATE );
      btnGo.setActionCommand( GENERATE_COMMAND );
      btnGo.addActionListener( this );
      buttonPane.add( btnGo );
      // Pressing Enter in the dialog fires Generate.
      getRootPane().setDefaultButton(btnGo);

      btnCancel = new JButton( CANCEL );
      btnCancel.setActionCommand( CANCEL_COMMAND );
      btnCancel.addActionListener(this);
      buttonPane.add( btnCancel );

      // This empty label takes row 2 with full weight, so it absorbs spare vertical space and
      // keeps the two form rows at the top.
      JLabel lblNewLabel_1 = new JLabel("");
      GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
      gbc_lblNewLabel_1.weightx = 1.0;
      gbc_lblNewLabel_1.weighty = 1.0;
      gbc_lblNewLabel_1.gridwidth = 3;
      gbc_lblNewLabel_1.insets = new Insets(10, 10, 10, 10);
      gbc_lblNewLabel_1.fill = GridBagConstraints.BOTH;
      gbc_lblNewLabel_1.gridx = 0;
      gbc_lblNewLabel_1.gridy = 2;
      contentPanel.add(lblNewLabel_1, gbc_lblNewLabel_1);

      ComponentUtils.setFocusOn( tbName );
   }

   protected String getKeyName()
   {
      // Trimmed, so a name of only spaces comes back empty and fails the empty-name check.
      return tbName.getText().trim();
   }

   protected String getKeyDirectory()
   {
      return tbLocation.getText().trim();
   }

   protected void close()
   {
      // Hides and then disposes, so the same instance is not meant to be shown again.
      setVisible( false );
      dispose();
   }

   @Override
   public void actionPerformed( ActionEvent e )
   {
      // The focused window is used as the parent of the chooser and every message box.
      Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

      // Select the key directory...
      if( KEY_LOCATION_SELECT_COMMAND.equals( e.getActionCommand() ) )
      {
         WrappedFileChooser chooser = new WrappedFileChooser( parent, new ExportFolderChooser(parent ) );
         String s = getKeyDirectory();
         // Opens the chooser at the directory already chosen, if there is one.
         if(s != null && s.trim().length() != 0)
            chooser.setSelectedFile( new File(s.trim()) );
         
         // Both an approve result and a non-null selection are needed before the field changes;
         // cancelling leaves the old path.
         if( chooser.showDialog() == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null )
         {
            s = chooser.getSelectedFile().getAbsolutePath();
            tbLocation.setText( s );
            // Moves focus to Generate, since a name and a location are now both in place.
            ComponentUtils.setFocusOn( btnGo );
         }
      }

      // Generate the key pair...
      else if( GENERATE_COMMAND.equals( e.getActionCommand() ) )
      {
         // Ensure the required JCE feature is enabled...
         try
         {
            if( !KeyUtils.isJCEUnlimitedStrengthInstalled() )
            {
               // Once an upgrade attempt is started, the dialog closes without generating, and the
               // user has to open it again.
               KeyUtils.tryToUpgradeJCE();
               
               // An upgrade of the JCE was started, so just close.
               close();
               return;
            }
         }
         catch(NoSuchAlgorithmException ex)
         {
            // A NoSuchAlgorithmException from the check ends the dialog, because without it no key
            // can be made.
            JOptionPane.showMessageDialog( parent, KeyUtils.getNoAESErrorMessage(), "Unsupported feature", JOptionPane.ERROR_MESSAGE);
            close();
            return;
         }

         // Validate the input...
         String name = getKeyName();
         // Blank names are caught here, before the character rule is checked.
         if( name == null || name.trim().length() == 0 )
         {
            JOptionPane.showMessageDialog( parent, "Key name is not specified.", "Invalid input...", JOptionPane.ERROR_MESSAGE);
            ComponentUtils.setFocusOn( tbName );
            return;
         }

         // The allowed characters are the ones named in the message below: letters, digits, '-'
         // and '_'.
         if( !ValidationUtils.isKeyNameValid( name ) )
         {
            JOptionPane.showMessageDialog( parent, "The supplied key name can only contain alphanumeric characters and the characters '-' and '_'.", "Invalid input...", JOptionPane.ERROR_MESSAGE);
            ComponentUtils.setFocusOn( tbName );
            return;
         }

         // f stays null only when error is set, so generateKeyPair is only ever called with a
         // directory that exists.
         File f = null;
         String error = null;
         String keyDirectory = getKeyDirectory();
         if( keyDirectory != null && keyDirectory.trim().length() != 0 )
         {
            f = new File( keyDirectory.trim() );
            // A path to an ordinary file exists but fails isDirectory, which gives the second
            // message.
            if( !f.exists() )
               error = "Directory does not exist";
            else if( !f.isDirectory() )
               error = "You must specify a directory";
         }
         else
            error = "Key location is not specified. Use the \"Browse...\" button to select one.";

         if( error != null )
         {
            JOptionPane.showMessageDialog( parent, error, "Invalid input...", JOptionPane.ERROR_MESSAGE );
            // Every location error sends focus to Browse, the only way to change the read-only
            // field.
            ComponentUtils.setFocusOn( btnBrowse );
            return;
         }
         
         // Disabling the form before the call prevents a second Generate or Cancel click while the
         // key is being made.
         setUIEnabled( false );

         try
         {
            KeyUtils.generateKeyPair( name, f );
            JOptionPane.showMessageDialog( parent, "The key pair was created successfully.", "Success!", JOptionPane.INFORMATION_MESSAGE);
            close();
         }
         catch( Exception ex )
         {
            // Any exception from generation is reported with its message, and the form is
            // re-enabled so another name or directory can be tried.
            JOptionPane.showMessageDialog( parent, ex.getMessage(), "Error generating key pair...", JOptionPane.ERROR_MESSAGE);
            setUIEnabled( true );
         }
      }

      // Just close it...
      else if( CANCEL_COMMAND.equals( e.getActionCommand() ) )
         close();
   }

   /**
    * Toggles all inputs together and swaps the Generate text between GENERATE and GENERATING.
    */
   private void setUIEnabled( boolean b )
   {
      tbName.setEnabled( b );
      tbLocation.setEnabled( b );
      
      btnBrowse.setEnabled( b );
      btnCancel.setEnabled( b );
      
      btnGo.setEnabled( b );
      btnGo.setText( b ? GENERATE : GENERATING );
   }
}
