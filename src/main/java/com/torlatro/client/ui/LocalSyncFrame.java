/*
 * Runs the main window of the sync client. The user picks a data source and a data destination.
 * The first GO fetches the forms and datasets the source offers, and the second GO, or a schedule,
 * downloads the chosen items and then sinks them into the destination. Background steps report
 * back through EventBus events handled by the @EventSubscriber methods, which update the status
 * text and the detailed log dialog and set completedWithErrors. The currentPhase field tracks the
 * flow and decides what the Cancel/Close button does. A shared TerminationFuture is passed to
 * every background step and replaced on each reset. The constructor only builds widgets and
 * initialize() wires them, so startClient must call the two in that order.
 */
package com.torlatro.client.ui;

import com.Init;
import com.torlatro.client.KeyboardEventListener;
import com.torlatro.client.cmd.LaunchParameters;
import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.event.DatasetStatusEvent;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.FileExecutionFailedEvent;
import com.torlatro.client.event.FileExecutionStatusEvent;
import com.torlatro.client.event.FileExecutionSucceededEvent;
import com.torlatro.client.event.InvalidInputEvent;
import com.torlatro.client.event.ListSelectionChangedEvent;
import com.torlatro.client.event.MailMergeFailedEvent;
import com.torlatro.client.event.MailMergeStatusEvent;
import com.torlatro.client.event.MailMergeSucceededEvent;
import com.torlatro.client.event.StatusFailedEvent;
import com.torlatro.client.event.StatusUpdateEvent;
import com.torlatro.client.event.SyncCompletedEvent;
import com.torlatro.client.event.UserInputChangedEvent;
import com.torlatro.client.event.UserInputReadyEvent;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.export.WarningHandler;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.license.License;
import com.torlatro.client.license.LicenseVerificationDialog;
import com.torlatro.client.userinput.Destination;
import com.torlatro.client.userinput.ExternalDriveDestination;
import com.torlatro.client.userinput.ExternalDriveSource;
import com.torlatro.client.userinput.InvalidInputException;
import com.torlatro.client.userinput.LocalCSVDestination;
import com.torlatro.client.userinput.LocalStorageDestination;
import com.torlatro.client.userinput.LocalStorageSource;
import com.torlatro.client.userinput.ServerDestination;
import com.torlatro.client.userinput.ServerSource;
import com.torlatro.client.userinput.Source;
import com.torlatro.client.userinput.UserInput;
import com.torlatro.client.util.CacertsInstaller;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.Config;
import com.torlatro.client.util.Java;
import com.torlatro.client.util.OS;
import com.torlatro.client.util.OsUtils;
import com.torlatro.client.util.UIConstants;
import com.torlatro.client.util.UnsupportedJavaSpecificationException;
import com.torlatro.client.webserver.WebServer;
import com.torlatro.client.xlsform.AddonDownloaderDialog;
import com.torlatro.client.xlsform.PythonNotAvailableException;
import com.torlatro.client.xlsform.PythonSupport;
import com.torlatro.client.xlsform.PyxformAddon;
import com.torlatro.client.xlsform.PyxformAddonStatus;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.SharedUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.ExportFailedEvent;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.ExportSucceededEvent;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.FormStatusEvent;
import org.vellalia.briefcase.model.IDefinition;
import org.vellalia.briefcase.model.RetrieveAvailableFormsFailedEvent;
import org.vellalia.briefcase.model.RetrieveAvailableFormsSucceededEvent;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferAbortEvent;
import org.vellalia.briefcase.model.TransferFailedEvent;
import org.vellalia.briefcase.model.TransferSucceededEvent;
import org.vellalia.briefcase.model.XmlDocumentFetchException;
import org.vellalia.briefcase.ui.CharsetConverterDialog;
import org.vellalia.briefcase.ui.MainBriefcaseWindow;
import org.vellalia.briefcase.ui.ScrollingStatusListDialog;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.vellalia.briefcase.util.TransferAction;

/**
 * Only one instance is meant to be live: startClient stores it in the static localSyncFrame field,
 * and get() hands it out as the parent for dialogs opened from static helpers.
 */
@SuppressWarnings("serial")
public class LocalSyncFrame extends JFrame implements WindowWithToggleableUI {

	private static final String FRAME_TITLE = Config.APP_NAME_MAIN;

	/**
	 * GO1 and GO2 are the action commands of the two GO buttons (fetch the item list, then run the
	 * sync). ALL_FORMS, DETAILS and CANCEL are also commands that ButtonListener compares against.
	 * CLOSE and CANCEL also serve as the Cancel button captions chosen by each Phase.
	 */
	private static final String GO_LABEL = "GO!";
	private static final String GO1 = "Go1";
	private static final String ALL_FORMS = "All items";
	private static final String GO2 = "Go2";
	private static final String DETAILS = "Details";
	private static final String CANCEL = "Cancel";
	private static final String CLOSE = "Close";
	
	/**
	 * ButtonListener has no branch for this command, so clicking the checkbox only flips its
	 * selected state, which SinkFormsThread reads before sinking.
	 */
	private static final String EXPORT_OPTIONS_COMMAND = "ExportOptionsCommand";

	/**
	 * Shown by the Schedule sync menu item when no item list has been fetched yet or nothing in it
	 * is selected.
	 */
	private static final String NO_SCHEDULE_AVAILABLE_MESSAGE = 
		"Please choose/enter your sync options, click " + GO_LABEL + ", then select which forms and datasets to " +
		"sync." + ClientUtils.LINE_SEPARATOR + "At that point, select Schedule sync... to " +
		"run on a schedule rather than just once.";
	
	/**
	 * Shown instead of the schedule setup dialog while scheduledTask is non-null.
	 */
	private static final String SCHEDULING_IS_ALREADY_SET =
			"Reopen TorlaTro Sync to reschedule the sync.";

	private static final String NO_SCHEDULE_AVAILABLE_TITLE = "Schedule sync";

	/**
	 * Action commands that initialize() gives to the menu items; MenuActionListener dispatches on
	 * them with string equality.
	 */
	private static final String ODK_BRIEFCASE_MENU_ITEM = "ODKBriefcaseMenuItem";
	private static final String KEY_GENERATION_MENU_ITEM = "KeyGenerationMenuItem";
	private static final String FILE_ENCODER_MENU_ITEM = "FileEncoderMenuItem";
	private static final String SCHEDULED_SYNC_MENU_ITEM = "ScheduledSyncMenuItem";
	private static final String ABOUT_MENU_ITEM = "AboutMenuItem";
	private static final String PREFERENCES_MENU_ITEM = "PreferencesMenuItem";
	private static final String VALIDATE_FORM_MENU_ITEM = "ValidateFormMenuItem";
	
	private static final String LOCAL_WIFI_MENU_ITEM = "LocalWifiMenuItem";

	private static final String CALCULATION_BUILDER_MENU_ITEM = "CalculationBuilderMenuItem";
	private static final String RELEVANCE_BUILDER_MENU_ITEM = "RelevanceBuilderMenuItem";
	private static final String CONSTRAINT_BUILDER_MENU_ITEM = "ConstraintBuilderMenuItem";
	private static final String CONSTRAINT_TESTER_MENU_ITEM = "ConstraintTesterMenuItem";
	
	private static final String LOCAL_CLEAN_UP_MENU_ITEM = "LocalCleanUpMenuItem";
	
	/**
	 * Shared by every createGoButton call, so the GO buttons rebuilt after each phase change match
	 * the first one.
	 */
	final static Dimension GO_BUTTON_SIZE = new Dimension(32, 32);
	final static Font GO_BUTTON_FONT = UIManager.getFont("Button.font").deriveFont(Font.BOLD);

	/**
	 * Used as both the initial and the minimum window size, so the frame can grow but never shrink
	 * below it.
	 */
	private final static Dimension WINDOW_SIZE = new Dimension(570, 600);

	private static final String IDLE_STATUS_MESSAGE = "Awaiting user input...";

	/**
	 * Launch profile taken from the command line; null means the default profile. It is static
	 * because startClient sets it before the frame exists and the constructor reads it for the
	 * title.
	 */
	private static String profile;
	
	/**
	 * Each radio button gets its UserInput in initialize(). The second constructor argument is the
	 * id saved in preferences and later matched by getButtonById to restore the last choice.
	 */
	private UserInputRadioButton rdbtnServerSrc;
	private UserInputRadioButton rdbtnExternalDriveSrc;
	private UserInputRadioButton rdbtnLocalSrc;
	
	private UserInputRadioButton rdbtnLocalCSVDest;
	private UserInputRadioButton rdbtnExternalDriveDest;
	private UserInputRadioButton rdbtnLocalDest;
	private UserInputRadioButton rdbtnServerDest;

	/**
	 * Each group allows at most one selection. getSelectedButton can return null, which
	 * onUserInputChanged checks; the GO handlers rely on GO1 being enabled only once both groups
	 * have a selection.
	 */
	private ExtendedButtonGroup sourceButtonGroup;
	private ExtendedButtonGroup destinationButtonGroup;

	/**
	 * Each holds only the input component of the currently selected radio button, swapped by
	 * replaceComponentFromSelection.
	 */
	private JPanel sourceContainer;
	private JPanel destinationContainer;

	/**
	 * Final because the constructor creates it; setFullUIEnabled enables or disables the whole
	 * Tools menu through it.
	 */
	private final JMenu mnOptions;
	private JMenuItem mntmKeyGeneration;
	private JMenuItem mntmCharsetConverter;
	private JMenuItem mntmScheduledSync;
	private JMenuItem mntmLocalWifiSync;

	/**
	 * About and Preferences are created only on non-Mac systems and stay null on a Mac, which is
	 * why initialize() null-checks them.
	 */
	private JMenuItem mntmAbout;
	private JMenuItem mntmPreferences;
	private JMenuItem mntmValidateForm;
	
	private JMenuItem mntmCalculationBuilder;
	private JMenuItem mntmRelevanceBuilder;
	private JMenuItem mntmConstraintBuilder;
	private JMenuItem mntmConstraintTester;
	
	private JMenuItem mntmLocalCleanUp;
	
	/**
	 * A single listener serves the GO buttons, Details, Cancel and the All items checkbox. It is
	 * created in initialize(), and every GO button built later reuses it.
	 */
	private ButtonListener buttonListener;

	private JButton btnDetails;
	private JButton btnCancel;

	/**
	 * Each panel holds exactly one component at a time. The first holds the GO1 button, a loading
	 * label or a down arrow. The second holds a down arrow, a loading label or the GO2 button.
	 * onUserInputChanged and onFormSelectionChanged address that single child as component 0.
	 */
	private JPanel firstActionPanel;
	private JPanel secondActionPanel;

	/**
	 * Checks or unchecks every listed item through formRenderer; hidden unless the fetched list
	 * has more than one entry.
	 */
	private JCheckBox chkSelectAllForms;

	/**
	 * The text area shows only the latest status, while the full history goes to
	 * scrollingStatusListDialog.
	 */
	private JScrollPane spStatusArea;
	private JTextArea taStatusMsg;

	/**
	 * Handed to every retrieval, transfer and sink call. Cancelling marks it, setStatus stops
	 * writing once it is cancelled, and resetTerminationFuture swaps in a fresh one so the next
	 * run does not start cancelled.
	 */
	private TerminationFuture terminationFuture = new TerminationFuture(true);

	/**
	 * Created during field initialization with this frame as owner. It collects every status line
	 * through writeToDebugLog, and closeCancellingDialogIfAny deliberately leaves it open.
	 */
	private ScrollingStatusListDialog scrollingStatusListDialog = ScrollingStatusListDialog.createCustomDialog(
			this,
			null, "Detailed Sync Status", "");

    /**
     * Assigned in onFormsAvailable: a checkbox tree when the source reports groups, otherwise a
     * flat list. Every selection query below reads from whichever renderer was built last.
     */
    private FormRenderer<UIObject, ? extends JComponent> formRenderer;
	
	/**
	 * Change only through setCurrentPhase so that the Cancel button caption stays in step with the
	 * phase.
	 */
	private Phase currentPhase;

	/**
	 * Set by every failure handler and cleared by GO1 and resetUI; onSyncCompleted uses it to
	 * choose between the success and error messages.
	 */
	private boolean completedWithErrors = false;

	private JPanel formContainer;

	private JLabel lblFormListTo;

	/**
	 * Set by startClient and returned by get(); null until then.
	 */
	private static LocalSyncFrame localSyncFrame;

	/**
	 * Built lazily on first use and reused afterwards, so its state survives between openings.
	 */
	private PreferencesDialog preferencesDialog;

    /**
     * Non-null while a repeating sync is scheduled. This changes onSyncCompleted (the UI stays in
     * place and the next run time is appended), showOrHideExportOptionsButton, SyncThread and
     * SinkFormsThread.
     */
    private ScheduledFuture<?> scheduledTask;
	/**
	 * Formats the next-run time written by updateStatusForScheduledSync.
	 */
	private static final SimpleDateFormat SCHEDULE_DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");

	/**
	 * Delay between scheduled runs in seconds, taken from ScheduleSetupDialog. It is reused to
	 * compute each displayed next execution time.
	 */
	private long scheduleInSeconds;
	
	/**
	 * The most recent sink thread; SyncThread reads its running flag to skip a scheduled run that
	 * would overlap a sink still in progress.
	 */
	private SinkFormsThread sinkFormsThread;
	
	/**
	 * Final because the constructor creates it. Its visibility is managed by
	 * showOrHideExportOptionsButton, and prepareTheUIForTheFinalSync hides it.
	 */
	private final JCheckBox btnExportOptions;
	
	/**
	 * Makes setFullUIEnabled run the licence check only the first time the UI is enabled.
	 */
	private boolean firstTimeCheck = true;
	
	/**
	 * Created on first use by the local Wi-Fi menu item and reused.
	 */
	private LocalWiFiDialog localWiFiDialog;

	/**
	 * Each constant pairs the Cancel button caption with what pressing the button does;
	 * ButtonListener sends CANCEL to currentPhase.onUserCancel. A normal run moves INITIALIZATION
	 * → FETCHING (GO1) → FETCHED (list shown) → DOWNLOADING (triggerFinalSync) → SINKING
	 * (SinkFormsThread) → FINISHED (onSyncCompleted).
	 */
	enum Phase {
		INITIALIZATION_PHASE(CLOSE) {
			@Override
			public void onUserCancel(LocalSyncFrame frame) {
				// The message is non-null, so doExit marks the current future as cancelled before
				// closing everything.
				frame.doExit("User exited");
			}
		},
		FETCHING_FORMS_FROM_INPUT_PHASE(CANCEL) {
			@Override
			public void onUserCancel(LocalSyncFrame frame) {
				// A fetch is running in the background, so it is asked to stop through the future
				// rather than dropped.
				frame.tryToCancel("User canceled fetching available forms from the source.");
			}
		},
		FETCHED_FORMS_FROM_INPUT_PHASE(CANCEL) {
			@Override
			public void onUserCancel(LocalSyncFrame frame) {
				// Cancel it immediately
				frame.resetUI();
			}
		},
		DOWNLOADING_FORMS_FROM_INPUT_PHASE(CANCEL) {
			@Override
			public void onUserCancel(LocalSyncFrame frame) {
				// cancel(false) lets a run already in progress finish, and clearing the field
				// makes the rest of the code treat the sync as a one-off.
				ScheduledFuture<?> scheduledSyncAction = frame.getScheduledSyncAction();
				if (scheduledSyncAction != null) {
					scheduledSyncAction.cancel(false);
					frame.setScheduledSyncAction(null);
				}
				
				frame.tryToCancel("User canceled downloading forms from the source.");
			}
		},
		SINKING_FORMS_TO_DESTINATION_PHASE(CANCEL) {
			@Override
			public void onUserCancel(LocalSyncFrame frame) {
				frame.tryToCancel("User canceled syncing forms to the destination.");
			}
		},
		FINISHED_PHASE(CLOSE) {
			@Override
			public void onUserCancel(LocalSyncFrame frame) {
				// Nothing is running in this phase, so the window closes without marking the
				// future.
				frame.doExit(null);
			}
		};

		private String cancelButtonText;

		Phase(String cancelButtonText) {
			this.cancelButtonText = cancelButtonText;
		}

		public String getCancelButtonText() {
			return cancelButtonText;
		}

		/**
		 * Called on the Swing thread from ButtonListener with the frame whose button was pressed.
		 */
		public abstract void onUserCancel(LocalSyncFrame frame);
	}
	
	/**
	 * Start-up runs on the event dispatch thread. Any exception, including a look-and-feel
	 * failure, is printed and shown in a "Start-up error!" dialog rather than propagated.
	 */
	public static void main(final String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					KeyboardEventListener.register();
					
					// Make sure the Java cacerts file is available
					CacertsInstaller.checkCacertsFile();
					
					// Logging
					dumpProperty("java.home");
					dumpProperty("java.version");
					dumpProperty("java.specification.version");
										
					// Comes after the environment checks and logging, so the frame is built only
					// once these have run.
					startClient(args);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(),
							"Start-up error!", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}
	
	/**
	 * Prints "name=value". An unset property prints as "name=null" because string concatenation
	 * renders null that way.
	 */
	public static void dumpProperty(String property) {
		System.out.println(property + "=" + System.getProperty(property));
	}
	
	/**
	 * Returns null until startClient has built the frame.
	 */
	public static LocalSyncFrame get() {
		return localSyncFrame;
	}
	
	public static String getProfile() {
		return profile;
	}

	public static void setProfile(String profile) {
		LocalSyncFrame.profile = profile;
	}
	
	 /**
	  * args4j fills LaunchParameters from the arguments. On a parse error the usage text is
	  * printed and shown, and start-up continues with a null profile, which means the default one.
	  */
	 public static void startClient(String[] args) {
		 // Evaluate the command-line arguments
		 String profile = null;
		 LaunchParameters parameters = new LaunchParameters();
		 CmdLineParser parser = new CmdLineParser(parameters);
		 try {
			 parser.parseArgument(args);
			 profile = parameters.getProfile();
		 } catch (CmdLineException e) {
			 // printUsage writes to a stream, so the text is captured in memory to embed it in the
			 // error message.
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 parser.printUsage(baos);
			 String usage = baos.toString();
			 String msg = "Error evaluating command-line arguments. The default profile will be used." + ClientUtils.LINE_SEPARATOR
					+ ClientUtils.LINE_SEPARATOR
					+ "Error details:" + ClientUtils.LINE_SEPARATOR
					+ e.getMessage() + ClientUtils.LINE_SEPARATOR
					+ ClientUtils.LINE_SEPARATOR
					+ "Proper usage:" + ClientUtils.LINE_SEPARATOR
					+ usage;
			 System.err.println(msg);
			 JOptionPane.showMessageDialog(null, msg, "Error!", JOptionPane.ERROR_MESSAGE);
		 }
		 // Must precede the constructor call, which reads getProfile() to build the window title.
		 setProfile(profile);
		
		localSyncFrame = new LocalSyncFrame();
		// initialize() attaches listeners to components the constructor created, so it only works
		// after construction.
		localSyncFrame.initialize();
		
		ComponentUtils.centerWindowInScreen(localSyncFrame);
		localSyncFrame.setVisible(true);
	}
	
	protected void initialize() {

		// Hidden until showOrHideExportOptionsButton decides after a fetch whether the destination
		// uses it.
		btnExportOptions.setVisible(false);
		
		// Registers this frame's @EventSubscriber methods with EventBus; doCloseAll and
		// launchODKBriefcase unregister them again.
		AnnotationProcessor.process(LocalSyncFrame.this);
		
		// The frame uses DO_NOTHING_ON_CLOSE, so windowClosing is the only route from the title
		// bar close to doCloseAll.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				FileSystemUtils.establishBriefcaseStorageLocation(LocalSyncFrame.this, false);
			}
			
			@Override
			public void windowClosing(WindowEvent e) {
				doCloseAll();
			}
		});
		
		// Shows "Close" on the Cancel button, so pressing it before any work exits the window.
		setCurrentPhase(Phase.INITIALIZATION_PHASE);
		
		MenuActionListener listener = new MenuActionListener();
		
		// Every menu item shares one MenuActionListener, which tells them apart by these action
		// commands.
		mntmKeyGeneration.setActionCommand(KEY_GENERATION_MENU_ITEM);
		mntmKeyGeneration.addActionListener(listener);

		mntmCharsetConverter.setActionCommand(FILE_ENCODER_MENU_ITEM);
		mntmCharsetConverter.addActionListener(listener);

		mntmScheduledSync.setActionCommand(SCHEDULED_SYNC_MENU_ITEM);
		mntmScheduledSync.addActionListener(listener);
		
		mntmLocalWifiSync.setActionCommand(LOCAL_WIFI_MENU_ITEM);
		mntmLocalWifiSync.addActionListener(listener);
		
		// On a Mac these items are never created, so they are wired only when present.
		if(mntmAbout != null) {
			mntmAbout.setActionCommand(ABOUT_MENU_ITEM);
			mntmAbout.addActionListener(listener);
		}
		
		if(mntmPreferences != null) {
			mntmPreferences.setActionCommand(PREFERENCES_MENU_ITEM);
			mntmPreferences.addActionListener(listener);
		}
		
		mntmValidateForm.setActionCommand(VALIDATE_FORM_MENU_ITEM);
		mntmValidateForm.addActionListener(listener);
		
		mntmConstraintTester.setActionCommand(CONSTRAINT_TESTER_MENU_ITEM);
		mntmConstraintTester.addActionListener(listener);
		
		mntmCalculationBuilder.setActionCommand(CALCULATION_BUILDER_MENU_ITEM);
		mntmCalculationBuilder.addActionListener(listener);
		
		mntmRelevanceBuilder.setActionCommand(RELEVANCE_BUILDER_MENU_ITEM);
		mntmRelevanceBuilder.addActionListener(listener);
		
		mntmConstraintBuilder.setActionCommand(CONSTRAINT_BUILDER_MENU_ITEM);
		mntmConstraintBuilder.addActionListener(listener);
		
		mntmLocalCleanUp.setActionCommand(LOCAL_CLEAN_UP_MENU_ITEM);
		mntmLocalCleanUp.addActionListener(listener);
		
		if (OsUtils.getOS().equals(OS.MAC)) {
			initialiseMacTopMenuBar();
		}

		buttonListener = new ButtonListener();
		btnDetails.addActionListener(buttonListener);
		btnCancel.addActionListener(buttonListener);

		// The first GO button starts disabled. onUserInputChanged enables it once both inputs
		// report complete information, and being the default button lets Enter trigger it.
		JButton button = ComponentUtils.createGoButton(GO_LABEL, GO1, buttonListener, GO_BUTTON_SIZE, GO_BUTTON_FONT);
		getRootPane().setDefaultButton(button);
		button.setEnabled(false);
		firstActionPanel.add(button);

		// UserInputs are attached before the restored selections are clicked further down, because
		// those clicks read getUserInput().
		rdbtnServerSrc.setUserInput(new ServerSource());
		rdbtnExternalDriveSrc.setUserInput(new ExternalDriveSource());
		rdbtnLocalSrc.setUserInput(new LocalStorageSource());

		rdbtnLocalCSVDest.setUserInput(new LocalCSVDestination());
		rdbtnExternalDriveDest.setUserInput(new ExternalDriveDestination());
		rdbtnLocalDest.setUserInput(new LocalStorageDestination());
		rdbtnServerDest.setUserInput(new ServerDestination());

		sourceButtonGroup = new ExtendedButtonGroup();
		sourceButtonGroup.add(rdbtnServerSrc);
		sourceButtonGroup.add(rdbtnExternalDriveSrc);
		sourceButtonGroup.add(rdbtnLocalSrc);

		// The source listener also re-applies the flow rules, so the destinations matching the new
		// source kind are disabled.
		SourceActionListener sourceActionListener = new SourceActionListener();
		rdbtnServerSrc.addActionListener(sourceActionListener);
		rdbtnExternalDriveSrc.addActionListener(sourceActionListener);
		rdbtnLocalSrc.addActionListener(sourceActionListener);

		destinationButtonGroup = new ExtendedButtonGroup();
		destinationButtonGroup.add(rdbtnLocalCSVDest);
		destinationButtonGroup.add(rdbtnExternalDriveDest);
		destinationButtonGroup.add(rdbtnLocalDest);
		destinationButtonGroup.add(rdbtnServerDest);

		DestinationActionListener destinationActionListener = new DestinationActionListener();
		rdbtnLocalCSVDest.addActionListener(destinationActionListener);
		rdbtnExternalDriveDest.addActionListener(destinationActionListener);
		rdbtnLocalDest.addActionListener(destinationActionListener);
		rdbtnServerDest.addActionListener(destinationActionListener);

		// Added to the NORTH slot of the form container; onFormsAvailable re-adds it each time it
		// rebuilds the list.
		chkSelectAllForms = new JCheckBox(ALL_FORMS);
		chkSelectAllForms.setVisible(false);
		chkSelectAllForms.addActionListener(buttonListener);
		chkSelectAllForms.setActionCommand(ALL_FORMS);
		formContainer.add(chkSelectAllForms, BorderLayout.NORTH);

		// setStatus dispatches a resize event to the text area, and this handler then gives the
		// scroll pane the text area's preferred size so the status panel grows with wrapped text.
		taStatusMsg.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				spStatusArea.setPreferredSize(e.getComponent().getPreferredSize());
				LocalSyncFrame.this.validate();
			}
		});

		// The destination is restored before the source, so the source click runs
		// checkForNotAllowedFlows against it. For example, saved Local source and Local
		// destination: the destination is clicked, then the source click disables and clears Local
		// destination. doClick fires the action listeners, so the input containers are filled as
		// well.
		String lastSourceSelection = BriefcasePreferences.getSelectedSource();
		String lastDestinationSelection = BriefcasePreferences.getSelectedDestination();

		if (lastDestinationSelection != null) {
			UserInputRadioButton destButton = destinationButtonGroup.getButtonById(lastDestinationSelection);
			if (destButton != null) destButton.doClick();
		}

		if (lastSourceSelection != null) {
			UserInputRadioButton sourceButton = sourceButtonGroup.getButtonById(lastSourceSelection);
			if (sourceButton != null) sourceButton.doClick();
		}
		
		// initially disable the whole UI until a check for license is performed
		setFullUIEnabled(false);
	}

	/**
	 * Sets the Mac menu bar properties and installs the desktop event handlers through
	 * MacOsIntegration.
	 */
	private void initialiseMacTopMenuBar() {
		System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", FRAME_TITLE);
		
		Java specification;
		boolean openUnnamedFiles = true;
		try {
			specification = OsUtils.getJavaSpecification();
			
			// openUnnamedFiles is false for Java specifications 16, 17 and 18. If the
			// specification cannot be determined, it keeps its initial true.
			openUnnamedFiles = !(specification.equals(Java.V16)
					|| specification.equals(Java.V17)
					|| specification.equals(Java.V18));
		} catch (UnsupportedJavaSpecificationException e1) {
			e1.printStackTrace();
		}

		// A failure here is shown to the user but does not stop start-up.
		MacOsIntegration macOsIntegration = new MacOsIntegration(this);
		try {
			macOsIntegration.addEventHandlers(openUnnamedFiles);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					"There was an error trying to integrate with this Mac's menu bar. Details: " + e.getMessage(),
					"OS X desktop integration error.", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This does not allow automatically a user to choose the destination as
	 * both the source and destination.
	 */
	protected void checkForNotAllowedFlows(UserInputRadioButton selectedSrc) {
		// A destination of the same kind as the source is disabled: External drive source disables
		// External drive destination, and so on, while Local CSVs is never disabled here. With no
		// source selected (null), all three stay enabled because null differs from every button.
		rdbtnExternalDriveDest.setEnabled(selectedSrc != rdbtnExternalDriveSrc);
		rdbtnLocalDest.setEnabled(selectedSrc != rdbtnLocalSrc);
		rdbtnServerDest.setEnabled(selectedSrc != rdbtnServerSrc);

		// If the destination just disabled was the selected one, the selection and its input
		// component are cleared, so the user must choose again.
		if ((rdbtnExternalDriveDest.isSelected() && !rdbtnExternalDriveDest.isEnabled())
				|| (rdbtnLocalDest.isSelected() && !rdbtnLocalDest.isEnabled())
				|| (rdbtnServerDest.isSelected() && !rdbtnServerDest.isEnabled())) {
			destinationButtonGroup.clearSelection();
			destinationContainer.removeAll();
			validate();
		}

		// Notify the listeners of this event
		EventBus.publish(new UserInputChangedEvent());
	}

	protected void writeToDebugLog(String msg) {
		writeToDebugLog(msg, true, false);
	}

	protected void writeToDebugLog(String msg, boolean appendLinebreak) {
		writeToDebugLog(msg, appendLinebreak, false);
	}
	
	/**
	 * Every debug-log write goes to the scrolling dialog; the shorter overloads default to
	 * appending a line break and a non-minor entry.
	 */
	protected void writeToDebugLog(String msg, boolean appendLinebreak, boolean minor) {
		scrollingStatusListDialog.appendText(msg, appendLinebreak, minor);
	}

	/**
	 * GO1 is enabled only when both a source and a destination are selected and both inputs report
	 * isAllInfoAvailable. For example, a server source whose fields are still incomplete keeps GO
	 * disabled.
	 */
	@EventSubscriber(eventClass = UserInputChangedEvent.class)
	public void onUserInputChanged(UserInputChangedEvent event) {
		boolean enabled = true;

		UserInputRadioButton selectedSource = sourceButtonGroup.getSelectedButton();
		if (selectedSource == null) enabled = false;
		else if (!selectedSource.getUserInput().isAllInfoAvailable()) enabled = false;

		UserInputRadioButton selectedDestination = destinationButtonGroup.getSelectedButton();
		if (selectedDestination == null) enabled = false;
		else if (!selectedDestination.getUserInput().isAllInfoAvailable()) enabled = false;

		// During a fetch the first panel holds a loading label or arrow, so the enabled state is
		// touched only when the child is a button.
		Component firstComponent = firstActionPanel.getComponent(0);
		if (firstComponent instanceof JButton) ((JButton) firstComponent).setEnabled(enabled);
	}
	
	/**
	 * Lets an input start the fetch as if GO1 were clicked; nothing happens while the button is
	 * disabled.
	 */
	@EventSubscriber(eventClass = UserInputReadyEvent.class)
	public void onUserInputExplicitlyReady(UserInputReadyEvent event) {

		JButton button = (JButton)firstActionPanel.getComponent(0);
		if(button.isEnabled()) button.doClick();
	}

	/**
	 * Besides showing the message and flagging the error, a fetch exception that demands external
	 * authentication leads to an offer to open a browser. The return address points to local port
	 * 7967 under /sync/ext-auth, and the local auth server is started.
	 */
	@EventSubscriber(eventClass = InvalidInputEvent.class)
	public void onInvalidUserInput(InvalidInputEvent event) {
		setStatus(event.getMessage());
		completedWithErrors = true;
		
		Throwable ex = event.getCause();
		if(ex != null && ex instanceof XmlDocumentFetchException
				&& ((XmlDocumentFetchException)ex).isExternalAuthRequired()) {
			String msg = ex.getMessage();
			msg += ClientUtils.LINE_SEPARATOR 
					+ "Do you want to open a browser window so that you can authenticate via your provider?";
			String nextUrl = "http://localhost:" + String.valueOf(7967) + "/sync/ext-auth";
			ServerConnectionInfo serverConnectionInfo = ((XmlDocumentFetchException)ex).getServerInfo();
			promptForExternalAuthentication(get(), serverConnectionInfo, msg, nextUrl, true);
		}
	}

	/**
	 * Turns a finished fetch into the selection step: the arrow replaces GO1, GO2 becomes the
	 * default button, and the form container is rebuilt from the fetched items.
	 */
	@EventSubscriber(eventClass = RetrieveAvailableFormsSucceededEvent.class)
	public void onFormsAvailable(RetrieveAvailableFormsSucceededEvent event) {
		// Only a fetch started by GO1 is expected here; in any other phase the event is dropped.
		if (currentPhase != Phase.FETCHING_FORMS_FROM_INPUT_PHASE) return;

		// A cancel during the fetch marks the future. When the result arrives anyway, the UI
		// resets instead of showing the list.
		if (terminationFuture.isCancelled()) {
			resetUI();
			return;
		} else {
			setCurrentPhase(Phase.FETCHED_FORMS_FROM_INPUT_PHASE);
		}
		
		UserInputRadioButton selectedDestinationButton = destinationButtonGroup.getSelectedButton();
		Destination dest = (Destination) selectedDestinationButton.getUserInput();
		setStatus(dest.getWaitingMessage());

		firstActionPanel.removeAll();
		firstActionPanel.add(ComponentUtils.createDownArrowLabel());

		secondActionPanel.removeAll();
		JButton button = ComponentUtils.createGoButton(GO_LABEL, GO2, buttonListener, GO_BUTTON_SIZE, GO_BUTTON_FONT);
		getRootPane().setDefaultButton(button);
		secondActionPanel.add(button);

		List<UIObject> allSourceItems = new ArrayList<UIObject>();
		allSourceItems.addAll(event.getFormsToTransfer());
		
		// Datasets are listed only when the destination can sink them; forms are always listed.
		if (dest.supportsSinkingDatasets()) {
			allSourceItems.addAll(event.getDatasetsToTransfer());
		}
		
		// Items whose ids were saved at the last sync start checked. Groups are appended after
		// this loop, so they are never preselected.
		List<String> preselectedForms = BriefcasePreferences.getSelectedForms();
		for (UIObject item: allSourceItems) {
			if (preselectedForms.contains(item.getId())) item.setSelected(true);
		}
		
		// The presence of groups decides between the tree renderer and the flat list.
		boolean showTree = false;
		if(event.getGroupsToTransfer() != null) {
			showTree = true;
			allSourceItems.addAll(event.getGroupsToTransfer());
		}	
		
		formContainer.removeAll();
		formContainer.add(chkSelectAllForms, BorderLayout.NORTH);
		// Groups count toward the size: one form alone hides the checkbox, while one form plus one
		// group shows it. The checkbox is unchecked because the list is new.
		chkSelectAllForms.setVisible(allSourceItems.size() > 1);
		chkSelectAllForms.setSelected(false);

		UserInputRadioButton selectedSourceButton = sourceButtonGroup.getSelectedButton();
		Source srcUserInput = (Source) selectedSourceButton.getUserInput();
		
		// Version suffixes appear in item names only when the source asks for them.
		ObjectNamingStrategy objectNamingStrategy = new ObjectNamingStrategyVersionImpl(srcUserInput.shouldShowVersion());
		
		if(showTree) {
			formRenderer = new FormRendererJCheckBoxTreeImpl<UIObject>();
			JComponent comp = formRenderer.createContainer(allSourceItems, objectNamingStrategy);
			formContainer.add(new JScrollPane(comp), BorderLayout.CENTER);
			formContainer.repaint();
			
			enableList(true);
			
			ComponentUtils.setFocusOn(comp);
			// Publishing the selection event makes onFormSelectionChanged set GO2 to match the
			// preselection straight away.
			EventBus.publish(new ListSelectionChangedEvent());
		} else {
			formRenderer = new FormRendererJListImpl<UIObject>(true);
			JComponent comp = formRenderer.createContainer(allSourceItems, objectNamingStrategy);
			formContainer.add(new JScrollPane(comp), BorderLayout.CENTER);
			formContainer.repaint();
			
			enableList(true);
			
			ComponentUtils.setFocusOn(comp);
			EventBus.publish(new ListSelectionChangedEvent());
		}
		
		// Decided now because the export checkbox applies only to some destinations and only to
		// one-off runs.
		showOrHideExportOptionsButton();
		
		validate();
	}
	
	@EventSubscriber(eventClass = RetrieveAvailableFormsFailedEvent.class)
	public void onFormsNotAvailable(RetrieveAvailableFormsFailedEvent event) {
		// As for onFormsAvailable, a failure that is not this window's fetch, such as a listing
		// made by another dialog, is ignored.
		if (currentPhase != Phase.FETCHING_FORMS_FROM_INPUT_PHASE) return;

		// Stays null unless the Java 9 case below builds a richer message; otherwise it falls back
		// to the event's reason text.
		Object msg = null;

		Throwable e = event.getCause();
		// Matches a NoClassDefFoundError whose cause is a ClassNotFoundException for
		// "javax.xml.bind.JAXBException". On Java 9 the user is told to add the java.xml.bind
		// module at launch. If the Java version cannot be determined, the stack is printed and the
		// plain reason is used.
		if (e != null && e instanceof NoClassDefFoundError) {
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof ClassNotFoundException && "javax.xml.bind.JAXBException".equals(cause.getMessage())) {
				try {
					Java jvm = OsUtils.getJavaSpecification();
					if (jvm.equals(Java.V9)) {
						List<Component> components = new ArrayList<Component>();

						components.add(ComponentUtils.createWrappedLabel(
								"When running TorlaTro Sync from the command line using Java 9, you will need to "
										+ "make sure that the \"java.xml.bind\" module is enabled at runtime. "
										+ "Please close Sync and add the following parameter in the command line "
										+ "the next time:"));
						components.add(new JLabel(" "));
						components.add(ComponentUtils.createHtmlLabel("java --add-modules=java.xml.bind -jar TorlaTro_Sync.jar"));
						components.add(new JLabel(" "));
						msg = ComponentUtils.createMessage(components.toArray(new JComponent[components.size()]));
					}
				} catch (UnsupportedJavaSpecificationException e1) {
					e1.printStackTrace();
				}
			}
		}
		if(msg == null)
			msg = event.getReason();

		// An external-auth failure gets the browser prompt instead of the error dialog. In both
		// cases the UI is reset afterwards so the user can try again.
		if(e != null && e instanceof XmlDocumentFetchException
				&& ((XmlDocumentFetchException)e).isExternalAuthRequired()) {
			String msg2 = e.getMessage();
			msg2 += ClientUtils.LINE_SEPARATOR 
					+ "Do you want to open a browser window so that you can authenticate via your provider?";
			String nextUrl = "http://localhost:" + String.valueOf(7967) + "/sync/ext-auth";
			ServerConnectionInfo serverConnectionInfo = ((XmlDocumentFetchException)e).getServerInfo();

			promptForExternalAuthentication(get(), serverConnectionInfo, msg2, nextUrl, true);
		}
		else {
			JOptionPane.showMessageDialog(get(), msg, "Could not fetch source forms...", JOptionPane.ERROR_MESSAGE);
		}
		resetUI();
	}

	/**
	 * Static so that other windows can reuse it. Cancel or closing the prompt returns without side
	 * effects. The browser URL is the server URL plus "/ext-auth.html?u=" with the username and
	 * next URL both URL-encoded in UTF-8, so a username "a b" becomes "a+b". Any failure,
	 * including starting the auth server or the desktop browse call, is caught and shown.
	 */
	public static void promptForExternalAuthentication(Component parent, ServerConnectionInfo serverConnectionInfo, String msg, String nextUrl, boolean startServer) {
		int result = JOptionPane.showConfirmDialog(parent, msg, "Confirm...", JOptionPane.OK_CANCEL_OPTION);
		if(result != JOptionPane.OK_OPTION) return;
		
		try {
			if(startServer) WebServer.startExternalAuthServer(serverConnectionInfo);

			URI uri = new URI(serverConnectionInfo.getUrl() + "/ext-auth.html?u=" +
					URLEncoder.encode(serverConnectionInfo.getUsername(), "UTF-8") +
					"&next=" + URLEncoder.encode(nextUrl, "UTF-8"));
			
			Desktop desktop = Desktop.getDesktop();
			desktop.browse(uri);
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(parent,
					"I'm sorry, but Sync could not launch the default browser: " + e1.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * GO2 is enabled only while at least one item is selected.
	 */
	@EventSubscriber(eventClass = ListSelectionChangedEvent.class)
	public void onFormSelectionChanged(ListSelectionChangedEvent event) {
		secondActionPanel.getComponent(0).setEnabled(!formRenderer.getSelectedObjects().isEmpty());
	}

	/**
	 * The version suffix is added only when the source shows versions and the built version string
	 * is not blank, giving "Name (version): status". The minor flag is passed to the log, and an
	 * unsuccessful form flags the run as having errors.
	 */
	@EventSubscriber(eventClass = FormStatusEvent.class)
	public void onFormStatusUpdated(FormStatusEvent event) {
		FormStatus formStatus = event.getStatus();
		
		String version = "";
		UserInputRadioButton selectedSourceButton = sourceButtonGroup.getSelectedButton();
		Source srcUserInput = (Source) selectedSourceButton.getUserInput();
		if(srcUserInput.shouldShowVersion()) {
			version = FormInfo.createVersionStringUI("v:", formStatus.getFormVersion(), null);
			if(StringUtils.isNotBlank(version)) version = " (" + version + ")";
		}
		
		setStatus(formStatus.getName() + version + ": " + event.getStatusString(), event.isMinor());
		if (!formStatus.isSuccessful()) completedWithErrors = true;
	}
	
	/**
	 * Reports a dataset's progress and flags errors, like onFormStatusUpdated but without any
	 * version suffix.
	 */
	@EventSubscriber(eventClass = DatasetStatusEvent.class)
	public void onDatasetStatusUpdated(DatasetStatusEvent event) {
		setStatus(event.getDatasetStatus().getName() + ": " + event.getStatusString());
		if (!event.getDatasetStatus().isSuccessful()) completedWithErrors = true;
	}
	
	/**
	 * Builds the transferred-items word from the non-empty lists: 3 forms and 2 datasets give
	 * "forms and datasets", and 3 forms alone give "forms". The sink step then starts on a
	 * background thread, so sinking always follows a successful download.
	 */
	@EventSubscriber(eventClass = TransferSucceededEvent.class)
	public void onSuccessfulDownload(TransferSucceededEvent event) {
		String transferred = StringUtils.EMPTY;
		if (event.getFormsToTransfer().size() > 0) transferred = "forms";
		if (event.getDatasetsToTransfer().size() > 0) {
			if (transferred.length() > 0) transferred += " and ";
			transferred += "datasets";
		}

		setStatus("All " + transferred + " have been transferred successfully from: "
					+ sourceButtonGroup.getSelectedButton().getText());
		sinkFormsThread = new SinkFormsThread(event.getFormsToTransfer(), event.getDatasetsToTransfer());
		TransferAction.backgroundRun(sinkFormsThread);
	}

	/**
	 * Keeps only the forms and datasets whose definitions are OK. errorCount counts forms only, so
	 * failed datasets are dropped silently. If no form is OK, the run stops even when some
	 * datasets are fine.
	 */
	@EventSubscriber(eventClass = TransferFailedEvent.class)
	public void onUnsuccessfulDownload(TransferFailedEvent event) {
		completedWithErrors = true;

		List<FormStatus> okForms = new ArrayList<FormStatus>();
		List<DatasetStatus> okDatasets = new ArrayList<DatasetStatus>();

		for(FormStatus form: event.getFormsToTransfer())
			if(form.isDefinitionOk())
				okForms.add(form);

		for (DatasetStatus dataset : event.getDatasetsToTransfer()) {
			if (dataset.isDefinitionOk()) {
				okDatasets.add(dataset);
			}
		}
		
		int okCount = okForms.size();
		int errorCount = event.getFormsToTransfer().size() - okCount;

		if(okCount == 0) {
			// Written with setText rather than setStatus, so it bypasses the debug log and the
			// cancellation check. Unlike resetUI, the status text and the error flag are kept.
			taStatusMsg.setText("Failed to download forms. Click the \"" + DETAILS + "...\" button for more details.");

			closeCancellingDialogIfAny();

			resetTerminationFuture();
			
			restoreListContainers();

			restore2ndGoButton();

			restore1stBGoButton();

			setCurrentPhase(Phase.INITIALIZATION_PHASE);

		} else {

			// For example, 5 forms with 3 OK yields an error count of 2 and then "Continuing with"
			// 3, and the sink proceeds with those 3 forms plus the OK datasets.
			setStatus(SharedUtils.getSingularOrPluralString(errorCount, "form") + " failed to download!");

			setStatus("Continuing with " + SharedUtils.getSingularOrPluralString(okCount, "form") + "...");

			sinkFormsThread = new SinkFormsThread(okForms, okDatasets);
			TransferAction.backgroundRun(sinkFormsThread);
		}
	}

	/**
	 * The definition name is prefixed when the event carries a definition; otherwise the text is
	 * shown alone.
	 */
	@EventSubscriber(eventClass = ExportProgressEvent.class)
	public void onExportProgress(ExportProgressEvent event) {
		IDefinition definition = event.getDefinition();
		if(definition == null) setStatus(event.getText(), event.isMinor());
		else setStatus(definition.getName() + ": " + event.getText(), event.isMinor());
	}

	@EventSubscriber(eventClass = ExportSucceededEvent.class)
	public void onSuccessfulExport(ExportSucceededEvent event) {
		setStatus("Exported successfully: " + event.getDefinition().getName());
	}

	@EventSubscriber(eventClass = ExportFailedEvent.class)
	public void onUnsuccessfulExport(ExportFailedEvent event) {
		// A present reason is joined with ". ": reason "disk full" on form X gives "Form export
		// failed for: X. disk full".
		String reason = event.hasReason() ? ". " + event.getReason() : StringUtils.EMPTY;
		IDefinition definition = event.getDefinition();

		if(definition != null) setStatus("Form export failed for: " + definition.getName() + reason);
		else setStatus("Form export failed: " + reason);

		completedWithErrors = true;
	}

	/**
	 * The mail-merge and file-execution handlers below only forward their message to the status
	 * area; their failure variants also flag the run as having errors.
	 */
	@EventSubscriber(eventClass = MailMergeStatusEvent.class)
	public void onMailMergeStatus(MailMergeStatusEvent event) {
		setStatus(event.getMessage());
	}

	@EventSubscriber(eventClass = MailMergeSucceededEvent.class)
	public void onSuccessfulMailMerge(MailMergeSucceededEvent event) {
		setStatus(event.getMessage());
	}

	@EventSubscriber(eventClass = MailMergeFailedEvent.class)
	public void onUnsuccessfulMailMerge(MailMergeFailedEvent event) {
		setStatus(event.getMessage());
		completedWithErrors = true;
	}

	@EventSubscriber(eventClass = FileExecutionStatusEvent.class)
	public void onFileExecutionStatus(FileExecutionStatusEvent event) {
		setStatus(event.getMessage());
	}

	@EventSubscriber(eventClass = FileExecutionSucceededEvent.class)
	public void onSuccessfulFileExecution(FileExecutionSucceededEvent event) {
		setStatus(event.getMessage());
	}

	@EventSubscriber(eventClass = FileExecutionFailedEvent.class)
	public void onUnsuccessfulFileExecution(FileExecutionFailedEvent event) {
		setStatus(event.getMessage());
		completedWithErrors = true;
	}
	
	@EventSubscriber(eventClass = StatusUpdateEvent.class)
	public void onStatusUpdate(StatusUpdateEvent event) {
		setStatus(event.getMessage());
	}
	
	/**
	 * Goes only to the detailed log, leaving the status text as it is.
	 */
	@EventSubscriber(eventClass = DebugLogAppendEvent.class)
	public void onDebugLogUpdate(DebugLogAppendEvent event) {
		writeToDebugLog(event.getMessage());
	}

	/**
	 * Prints nothing; it only makes the final message report errors.
	 */
	@EventSubscriber(eventClass = StatusFailedEvent.class)
	public void onExcelExportsFailedEvent(StatusFailedEvent event) {
		completedWithErrors = true;
	}

	/**
	 * Ends a download-and-sink cycle. A cancelled run resets the UI. Otherwise the phase becomes
	 * FINISHED, the outcome message is set, and the UI is prepared either for the next scheduled
	 * run or for a new one-off run.
	 */
	@EventSubscriber(eventClass = SyncCompletedEvent.class)
	public void onSyncCompleted(SyncCompletedEvent event) {
		// Request a garbage collection now that the sync is completed
		System.gc();

		// Hides a "Canceling, please wait..." dialog or any other focused dialog still open from
		// this run.
		closeCancellingDialogIfAny();
		
		if (terminationFuture.isCancelled()) {
			// Cancel it immediately
			resetUI();
			return;
		} else {
			setCurrentPhase(Phase.FINISHED_PHASE);
		}
		
		if (completedWithErrors) {
			setStatus("Completed with errors. Click the \"" + DETAILS + "...\" button for more details.");
		} else {
			setStatus("Completed successfully!");
		}

		// A scheduled sync keeps its list and panels for the next run and only marks the session
		// end in the log. A one-off run puts the arrow back and restores GO1, which also
		// re-enables the inputs.
		if (scheduledTask != null) {
			writeToDebugLog("--------------- SESSION END ---------------");
		}
		else {
			secondActionPanel.removeAll();
			secondActionPanel.add(ComponentUtils.createDownArrowLabel());
			restore1stBGoButton();	
		}
		
		// Warnings are written to the log in both modes; a one-off run also shows each one in its
		// own dialog, while a scheduled run does not, to avoid blocking the following runs.
		SyncSession syncSession = event.getSyncSession();
		if (syncSession != null && syncSession.hasWarnings()) {
			writeToDebugLog(ClientUtils.LINE_SEPARATOR, false);
			writeToDebugLog("Warnings:", false);
			writeToDebugLog("---------", false);
			handleSyncSession(syncSession, new WarningHandler() {
				@Override
				public void handle(String warning) {
					writeToDebugLog(warning, false);
					writeToDebugLog(ClientUtils.LINE_SEPARATOR, false);
				}
			});
		}
		
		if (scheduledTask != null) {
			// Appended so that the completion message stays visible above the next execution time.
			updateStatusForScheduledSync(scheduleInSeconds, true);
		}
		else {
			handleSyncSession(syncSession, new WarningHandler() {
				@Override
				public void handle(String warning) {
					JOptionPane.showMessageDialog(LocalSyncFrame.this, warning, "Warning", JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}

	/**
	 * Does nothing for a null session or one without warnings; otherwise calls the handler once
	 * per warning, in list order.
	 */
	private void handleSyncSession(SyncSession syncSession, WarningHandler warningHandler) {
		if (syncSession != null && syncSession.hasWarnings()) {
			List<String> warnings = syncSession.getWarnings();
			for (String warning : warnings) {
				warningHandler.handle(warning);
			}
		}
	}

	/**
	 * Returns the window to its idle state after a cancel or a failed fetch.
	 */
	public void resetUI() {
		closeCancellingDialogIfAny();

		// Replacing the future comes first, so status writes after this point are no longer
		// suppressed by the old cancellation.
		resetTerminationFuture();

		restoreListContainers();

		restore2ndGoButton();
		// restore1stBGoButton calls setFullUIEnabled(true), which re-enables the source and
		// destination inputs.
		restore1stBGoButton();

		resetStatusArea();

		setCurrentPhase(Phase.INITIALIZATION_PHASE);
		completedWithErrors = false;

		validate();
		repaint();
	}

	private void setCurrentPhase(Phase phase) {
		currentPhase = phase;
		btnCancel.setText(currentPhase.getCancelButtonText());
	}

	/**
	 * The old future's exit flags are cleared before it is replaced. A background task that still
	 * holds the old object keeps seeing it as cancelled, while the next run gets a fresh,
	 * uncancelled one.
	 */
	private void resetTerminationFuture() {
		terminationFuture.setExitAllowed(false);
		terminationFuture.setExitWhenPossible(false);
		terminationFuture = new TerminationFuture(true);
	}

	/**
	 * The new GO1 button's enabled state is settled by setFullUIEnabled(true):
	 * checkForNotAllowedFlows publishes UserInputChangedEvent, and onUserInputChanged then enables
	 * or disables the button.
	 */
	private void restore1stBGoButton() {
		firstActionPanel.removeAll();
		JButton button = ComponentUtils.createGoButton(GO_LABEL, GO1, buttonListener, GO_BUTTON_SIZE, GO_BUTTON_FONT);
		getRootPane().setDefaultButton(button);
		firstActionPanel.add(button);

		setFullUIEnabled(true);
		
		ComponentUtils.setFocusOn(button);
	}

	private void restore2ndGoButton() {
		secondActionPanel.removeAll();
		secondActionPanel.add(ComponentUtils.createDownArrowLabel());
	}

	/**
	 * Drops the rendered list and the select-all checkbox and shows the placeholder label again.
	 */
	private void restoreListContainers() {
		formContainer.setVisible(true);
		formContainer.removeAll();
		formContainer.add(lblFormListTo, BorderLayout.CENTER);
		formContainer.repaint();
	}

	/**
	 * Clears both the status text and the detailed log, so each GO1 run starts with an empty
	 * history.
	 */
	private void resetStatusArea() {
		taStatusMsg.setText("Awaiting user input...");
		
		scrollingStatusListDialog.reset();
	}

	/**
	 * Relies on formRenderer having been built by onFormsAvailable.
	 */
	protected void enableList(boolean enabled) {
		chkSelectAllForms.setEnabled(enabled);
		formRenderer.setObjectsEnabled(enabled);
	}

	/**
	 * Hides whichever JDialog holds keyboard focus and whichever is active, sparing only the
	 * detailed status dialog. The dialogs are hidden, not disposed.
	 */
	protected void closeCancellingDialogIfAny() {
		Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

		if (focusedWindow instanceof JDialog && focusedWindow != scrollingStatusListDialog) focusedWindow.setVisible(false);
		if (activeWindow instanceof JDialog && activeWindow != scrollingStatusListDialog) activeWindow.setVisible(false);
	}

	/**
	 * If the input has no component, the container is left empty. onAdded runs only after the
	 * component is in place and laid out.
	 */
	protected void replaceComponentFromSelection(Container container, UserInputRadioButton selected) {
		container.removeAll();

		UserInput userInput = selected.getUserInput();
		JComponent component = userInput.getInputComponent();
		if (component != null) {
			container.add(component, BorderLayout.CENTER);
			container.validate();
			container.repaint();
			userInput.onAdded();
		}

		validate();
	}
	
	protected void setStatus(String status) {
		setStatus(status, false);
	}

	/**
	 * Once the run is cancelled, later updates are dropped. The forced resize event reaches the
	 * listener added in initialize(), which grows the scroll pane to fit wrapped text.
	 */
	protected void setStatus(String status, boolean minor) {
		// Suppress status updates after a cancellation
		if (terminationFuture.isCancelled()) return;
		
		taStatusMsg.setText(status);
		writeToDebugLog(status, true, minor);

		// Force a resize of the status area
		taStatusMsg.dispatchEvent(new ComponentEvent(taStatusMsg, ComponentEvent.COMPONENT_RESIZED));
	}

	/**
	 * Subscribers are removed before this frame is hidden and disposed, so it stops reacting to
	 * events once the other window takes over.
	 */
	public void launchODKBriefcase() {
		AnnotationProcessor.unprocess(this);
		MainBriefcaseWindow.createAndShowWindow();
		setVisible(false);
		dispose();
	}
	
	/**
	 * Returns (supported, useAddon). A Python found on the system gives (true, false). Otherwise,
	 * on an OS that supports the add-on: an up-to-date add-on gives (true, true), while a missing
	 * or outdated one is downloaded and gives (download result, true). Any other add-on status
	 * gives (false, true). Without add-on support an error is shown and (false, true) is returned.
	 */
	private PythonSupport determinePythonSupport() {
		boolean hasPythonSupport = false;
		boolean useAddon = true;
		
		try {
			OsUtils.checkPythonInstallation();
			hasPythonSupport = true;
			useAddon = false;
		} catch (PythonNotAvailableException e) {
			
			OS os = OsUtils.getOS();
			if(os.supportsFormValidationWithAddon()) {
				PyxformAddon addon = os.getPyxformAddon();
				PyxformAddonStatus addonStatus = addon.getPyxformAddonStatus();
				
				switch(addonStatus) {
					case DOWNLOADED_UPDATED:
						hasPythonSupport = true;
						break;
						
					case NOT_DOWNLOADED:
					case DOWNLOADED_OUT_OF_DATE:
						boolean success = AddonDownloaderDialog.download(addon, LocalSyncFrame.this);
						if(success)
							hasPythonSupport = true;
						break;
				}
			} else {
				JOptionPane.showMessageDialog(LocalSyncFrame.this, createPythonNotFoundMessage(e),
						"Feature not available.", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		return new PythonSupport(hasPythonSupport, useAddon);
	}
	
	/**
	 * Static so other windows can show the same explanation; the panel is used directly as the
	 * message of a JOptionPane.
	 */
	public static Object createPythonNotFoundMessage(PythonNotAvailableException e) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel("This feature requires Python 2.x, but such an installation " +
				"could not be found."));
		panel.add(new JLabel("(" + e.getMessage() + ")"));
		panel.add(new JLabel(" "));
		panel.add(new JLabel("1. Either Python 2.x is not installed, in which case follow the link " +
				"below."));
		panel.add(new JLabel("2. Or, it is installed but needs to be added to your system's PATH " +
				"variable so that we can find it."));
		panel.add(new JLabel(" "));
		panel.add(new HyperlinkLabel("Click here to download a Python 2.x distribution. " +
				"(Be sure to download a 2.x version, not a 3.x version.)", "http://www.python.org/getit/"));
		panel.add(new JLabel(" "));
		
		return panel;
	}

	/**
	 * A new About dialog is built on every call.
	 */
	public void showAboutBox() {
		AboutDialog aboutDialog = new AboutDialog(this);
		ComponentUtils.centerWindowInScreen(aboutDialog);
		aboutDialog.setVisible(true);
	}
	
	/**
	 * Created once and reused, so the dialog keeps its state between openings.
	 */
	public void showPreferencesDialog() {
		if (preferencesDialog == null) preferencesDialog = new PreferencesDialog(LocalSyncFrame.this);
		ComponentUtils.centerWindowInScreen(preferencesDialog);
		preferencesDialog.setVisible(true);
	}

	/**
	 * Builds the menus and widgets only. Listeners are attached in initialize(), and the title
	 * depends on the profile already set by startClient.
	 */
	public LocalSyncFrame() {
		setIconImage(Toolkit.getDefaultToolkit().getImage(LocalSyncFrame.class.getResource("/surveyctoicon.png")));
		
		if (getProfile() == null) setTitle(FRAME_TITLE);
		else setTitle(FRAME_TITLE + " - " + getProfile());
		
		// Closing is routed through the windowClosing handler in initialize(), which calls
		// doCloseAll.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(WINDOW_SIZE);
		setMinimumSize(WINDOW_SIZE);

	    JMenuBar menuBar = new JMenuBar();
	    setJMenuBar(menuBar);
	
	    mnOptions = new JMenu("Tools");
	    mnOptions.setMnemonic('T');
	    menuBar.add(mnOptions);
	
	    // Mac builds skip Preferences here, so the item stays null there.
	    if (!OsUtils.getOS().equals(OS.MAC)) {
	    	mntmPreferences = new JMenuItem("Preferences...");
	    	mntmPreferences.setMnemonic('P');
	    	mntmPreferences.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	    	mnOptions.add(mntmPreferences);
	    	mnOptions.addSeparator();
	    }
	    
    	// Accelerators combine the letter with the platform's menu shortcut modifier, read from
    	// the default Toolkit.
    	mntmKeyGeneration = new JMenuItem("Create a public/private key pair...");
    	mntmKeyGeneration.setMnemonic('K');
    	mntmKeyGeneration.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnOptions.add(mntmKeyGeneration);
    	mnOptions.addSeparator();
    	
    	mntmCharsetConverter = new JMenuItem("Re-encode .csv file...");
    	mntmCharsetConverter.setMnemonic('E');
    	mntmCharsetConverter.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnOptions.add(mntmCharsetConverter);
    	mnOptions.addSeparator();
    	
    	mntmScheduledSync = new JMenuItem("Schedule sync...");
    	mntmScheduledSync.setMnemonic('Y');
    	mntmScheduledSync.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnOptions.add(mntmScheduledSync);
    	mnOptions.addSeparator();
    	
    	mntmLocalWifiSync = new JMenuItem("Sync via local wi-fi network...");
    	mntmLocalWifiSync.setMnemonic('W');
    	mntmLocalWifiSync.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnOptions.add(mntmLocalWifiSync);
    	
    	mntmLocalCleanUp = new JMenuItem("Clean local storage...");
    	mntmLocalCleanUp.setMnemonic('L');
    	mntmLocalCleanUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnOptions.add(mntmLocalCleanUp);
	    
	    JMenu mnFormTools = new JMenu("Form tools");
	    mnOptions.add(mnFormTools);
	    
    	mntmConstraintBuilder = new JMenuItem("Constraint builder...");
    	mntmConstraintBuilder.setMnemonic('O');
    	mntmConstraintBuilder.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnFormTools.add(mntmConstraintBuilder);
    	
    	mntmConstraintTester = new JMenuItem("Constraint tester...");
    	mntmConstraintTester.setMnemonic('T');
    	mntmConstraintTester.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnFormTools.add(mntmConstraintTester);
    	
    	mntmRelevanceBuilder = new JMenuItem("Relevance builder...");
    	mntmRelevanceBuilder.setMnemonic('R');
    	mntmRelevanceBuilder.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnFormTools.add(mntmRelevanceBuilder);
    	
    	mntmCalculationBuilder = new JMenuItem("Calculation builder...");
    	mntmCalculationBuilder.setMnemonic('B');
    	mntmCalculationBuilder.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    	mnFormTools.add(mntmCalculationBuilder);
    	
    	mnFormTools.addSeparator();
    	
	    mntmValidateForm = new JMenuItem("Validate form...");
	    mntmValidateForm.setMnemonic('F');
	    mntmValidateForm.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	    mnFormTools.add(mntmValidateForm);

	    // The glue pushes the Help menu to the right edge of the menu bar.
	    if (!OsUtils.getOS().equals(OS.MAC)) {
	        menuBar.add(Box.createHorizontalGlue());
	    	
	        JMenu mnHelp = new JMenu("Help");
	        mnHelp.setMnemonic('H');
	        menuBar.add(mnHelp);
	    	
	    	mntmAbout = new JMenuItem("About...");
	    	mntmAbout.setMnemonic('A');
	    	mntmAbout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	    	mnHelp.add(mntmAbout);
	    }
	
	    // Column 0 holds the logo across six rows. Column 1 stacks source, destination, first
	    // action panel, item list, second action panel and status, in rows 0 to 5.
	    JPanel contentPane = new JPanel();
	    contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
	    setContentPane(contentPane);
	    contentPane.setLayout(new GridBagLayout());
	
	    JPanel sourcePanel = new JPanel();
	    sourcePanel.setBorder(new TitledBorder(null, "Data source", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
	    GridBagConstraints gridBPanel1 = new GridBagConstraints();
	    gridBPanel1.weightx = 1.0;
	    gridBPanel1.insets = new Insets(0, 0, 5, 0);
	    gridBPanel1.fill = GridBagConstraints.BOTH;
	    gridBPanel1.gridx = 1;
	    gridBPanel1.gridy = 0;
	    contentPane.add(sourcePanel, gridBPanel1);
	    sourcePanel.setLayout(new GridBagLayout());
	    
	    // The id strings are saved in preferences and matched on start-up, so changing one loses a
	    // user's saved selection.
	    rdbtnServerSrc = new UserInputRadioButton("Server        ", "SERVER_AS_SOURCE");
	    GridBagConstraints gridBRadioButton = new GridBagConstraints();
	    gridBRadioButton.anchor = GridBagConstraints.WEST;
	    gridBRadioButton.weightx = 1.0;
	    gridBRadioButton.gridx = 0;
	    gridBRadioButton.gridy = 0;
	    sourcePanel.add(rdbtnServerSrc, gridBRadioButton);
	
	    rdbtnExternalDriveSrc = new UserInputRadioButton("External drive", "EXTERNAL_DRIVE_AS_SOURCE");
	    GridBagConstraints gridBRadioButton1 = new GridBagConstraints();
	    gridBRadioButton1.anchor = GridBagConstraints.CENTER;
	    gridBRadioButton1.weightx = 1.0;
	    gridBRadioButton1.gridx = 1;
	    gridBRadioButton1.gridy = 0;
	    sourcePanel.add(rdbtnExternalDriveSrc, gridBRadioButton1);
	
	    // Local sits at gridx 3 in line with the Local destination below; column 2 of this row
	    // stays empty.
	    rdbtnLocalSrc = new UserInputRadioButton("Local", "LOCAL_STORAGE_AS_SOURCE");
	    GridBagConstraints gridBRadioButton2 = new GridBagConstraints();
	    gridBRadioButton2.insets = new Insets(0, 0, 0, 5);
	    gridBRadioButton2.anchor = GridBagConstraints.EAST;
	    gridBRadioButton2.weightx = 1.0;
	    gridBRadioButton2.gridx = 3;
	    gridBRadioButton2.gridy = 0;
	    sourcePanel.add(rdbtnLocalSrc, gridBRadioButton2);
	    
	    // Spans all four columns under the radio buttons and takes the selected source's input
	    // component.
	    sourceContainer = new JPanel();
	    GridBagConstraints gridBPanel2 = new GridBagConstraints();
	    gridBPanel2.fill = GridBagConstraints.BOTH;
	    gridBPanel2.weighty = 1.0;
	    gridBPanel2.weightx = 1.0;
	    gridBPanel2.gridwidth = 4;
	    gridBPanel2.insets = new Insets(0, 0, 0, 5);
	    gridBPanel2.gridx = 0;
	    gridBPanel2.gridy = 1;
	    sourcePanel.add(sourceContainer, gridBPanel2);
	    sourceContainer.setLayout(new BorderLayout(0, 0));
	
	    JPanel destinationPanel = new JPanel();
	    destinationPanel.setBorder(new TitledBorder(null, "Data destination", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
	    GridBagConstraints gridBPanel3 = new GridBagConstraints();
	    gridBPanel3.weightx = 1.0;
	    gridBPanel3.fill = GridBagConstraints.BOTH;
	    gridBPanel3.gridx = 1;
	    gridBPanel3.gridy = 1;
	    contentPane.add(destinationPanel, gridBPanel3);
	    destinationPanel.setLayout(new GridBagLayout());
	
	    rdbtnLocalCSVDest = new UserInputRadioButton("Local CSVs", "LOCAL_CSVS_AS_DESTINATION");
	    GridBagConstraints gridBRadioButton3 = new GridBagConstraints();
	    gridBRadioButton3.anchor = GridBagConstraints.WEST;
	    gridBRadioButton3.weightx = 1.0;
	    gridBRadioButton3.gridx = 0;
	    gridBRadioButton3.gridy = 0;
	    destinationPanel.add(rdbtnLocalCSVDest, gridBRadioButton3);
	
	    rdbtnExternalDriveDest = new UserInputRadioButton("External drive", "EXTERNAL_DRIVE_AS_DESTINATION");
	    GridBagConstraints gridBRadioButton4 = new GridBagConstraints();
	    gridBRadioButton4.anchor = GridBagConstraints.CENTER;
	    gridBRadioButton4.weightx = 1.0;
	    gridBRadioButton4.gridx = 1;
	    gridBRadioButton4.gridy = 0;
	    destinationPanel.add(rdbtnExternalDriveDest, gridBRadioButton4);
	
	    rdbtnServerDest = new UserInputRadioButton("Server", "SERVER_AS_DESTINATION");
	    GridBagConstraints gridBRadioButton5 = new GridBagConstraints();
	    gridBRadioButton5.anchor = GridBagConstraints.CENTER;
	    gridBRadioButton5.weightx = 1.0;
	    gridBRadioButton5.gridx = 2;
	    gridBRadioButton5.gridy = 0;
	    destinationPanel.add(rdbtnServerDest, gridBRadioButton5);
	
	    rdbtnLocalDest = new UserInputRadioButton("Local", "LOCAL_STORAGE_AS_DESTINATION");
	    GridBagConstraints gridBRadioButton6 = new GridBagConstraints();
	    gridBRadioButton6.insets = new Insets(0, 0, 0, 5);
	    gridBRadioButton6.anchor = GridBagConstraints.EAST;
	    gridBRadioButton6.weightx = 1.0;
	    gridBRadioButton6.gridx = 3;
	    gridBRadioButton6.gridy = 0;
	    destinationPanel.add(rdbtnLocalDest, gridBRadioButton6);
	
	    destinationContainer = new JPanel();
	    GridBagConstraints gridBPanel4 = new GridBagConstraints();
	    gridBPanel4.fill = GridBagConstraints.BOTH;
	    gridBPanel4.weighty = 1.0;
	    gridBPanel4.gridwidth = 4;
	    gridBPanel4.weightx = 1.0;
	    gridBPanel4.insets = new Insets(0, 0, 0, 5);
	    gridBPanel4.gridx = 0;
	    gridBPanel4.gridy = 1;
	    destinationPanel.add(destinationContainer, gridBPanel4);
	    destinationContainer.setLayout(new BorderLayout(0, 0));
	
	    // Holds one component at a time, centred with no gaps.
	    firstActionPanel = new JPanel();
	    GridBagConstraints gridBPanel5 = new GridBagConstraints();
	    gridBPanel5.weightx = 1.0;
	    gridBPanel5.fill = GridBagConstraints.BOTH;
	    gridBPanel5.gridx = 1;
	    gridBPanel5.gridy = 2;
	    contentPane.add(firstActionPanel, gridBPanel5);
	    firstActionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	
	    // BorderLayout: NORTH takes the select-all checkbox and CENTER takes either the
	    // placeholder label or the scrolled item list.
	    formContainer = new JPanel();
	    formContainer.setBorder(new TitledBorder(null, "Selected items", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
	    formContainer.setLayout(new BorderLayout(5, 0));
	    GridBagConstraints gridBPanel6 = new GridBagConstraints();
	    gridBPanel6.weighty = 1.0;
	    gridBPanel6.weightx = 1.0;
	    gridBPanel6.insets = new Insets(0, 0, 5, 0);
	    gridBPanel6.fill = GridBagConstraints.BOTH;
	    gridBPanel6.gridx = 1;
	    gridBPanel6.gridy = 3;
	    contentPane.add(formContainer, gridBPanel6);
	
	    lblFormListTo = new JLabel("(Form and dataset list to come from data source...)");
	    lblFormListTo.setEnabled(false);
	    lblFormListTo.setHorizontalAlignment(SwingConstants.CENTER);
	    formContainer.add(lblFormListTo, BorderLayout.CENTER);
	
	    secondActionPanel = new JPanel();
	    GridBagConstraints gridBPanel7 = new GridBagConstraints();
	    gridBPanel7.weightx = 1.0;
	    gridBPanel7.fill = GridBagConstraints.BOTH;
	    gridBPanel7.gridx = 1;
	    gridBPanel7.gridy = 4;
	    contentPane.add(secondActionPanel, gridBPanel7);
	    secondActionPanel.setLayout(new GridBagLayout());
	
	    // Initial down arrow; later arrows come from ComponentUtils.createDownArrowLabel.
	    JLabel label = new JLabel("");
	    label.setIcon(new ImageIcon(LocalSyncFrame.class.getResource("/down.png")));
	    secondActionPanel.add(label);
	    
	    // The text area and export checkbox sit on the left across two rows, with Details and
	    // Cancel stacked on the right.
	    JPanel statusPanel = new JPanel();
	    statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
	    GridBagConstraints gridBPanel8 = new GridBagConstraints();
	    gridBPanel8.weightx = 1.0;
	    gridBPanel8.fill = GridBagConstraints.BOTH;
	    gridBPanel8.gridx = 1;
	    gridBPanel8.gridy = 5;
	    contentPane.add(statusPanel, gridBPanel8);
	    statusPanel.setLayout(new GridBagLayout());
	
	    JPanel panelStatus = new JPanel();
	    GridBagConstraints gridBPanel9 = new GridBagConstraints();
	    gridBPanel9.gridheight = 2;
	    gridBPanel9.insets = new Insets(0, 5, 5, 0);
	    gridBPanel9.weighty = 1.0;
	    gridBPanel9.weightx = 1.0;
	    gridBPanel9.fill = GridBagConstraints.BOTH;
	    gridBPanel9.gridx = 0;
	    gridBPanel9.gridy = 0;
	    statusPanel.add(panelStatus, gridBPanel9);
	    panelStatus.setLayout(new GridBagLayout());
	
	    spStatusArea = new JScrollPane();
	    spStatusArea.setBorder(null);
	    GridBagConstraints gridBSP = new GridBagConstraints();
	    gridBSP.fill = GridBagConstraints.HORIZONTAL;
	    gridBSP.weighty = 1.0;
	    gridBSP.weightx = 1.0;
	    gridBSP.insets = new Insets(0, 0, 5, 0);
	    gridBSP.gridx = 0;
	    gridBSP.gridy = 0;
	    panelStatus.add(spStatusArea, gridBSP);
	
	    // Read-only, word-wrapped and painted with the panel background so it looks like a label.
	    taStatusMsg = new JTextArea("Awaiting user input...");
	    taStatusMsg.setEditable(false);
	    taStatusMsg.setFont(UIManager.getFont("Label.font"));
	    taStatusMsg.setLineWrap(true);
	    taStatusMsg.setWrapStyleWord(true);
	    taStatusMsg.setBackground(UIManager.getDefaults().getColor("Panel.background"));
	    spStatusArea.setViewportView(taStatusMsg);
	    
	    // Its font is two points smaller than the default checkbox font.
	    btnExportOptions = new JCheckBox("Show export options after download");
	    btnExportOptions.addActionListener(buttonListener);
	    btnExportOptions.setActionCommand(EXPORT_OPTIONS_COMMAND);
	    btnExportOptions.setFont(btnExportOptions.getFont().deriveFont(btnExportOptions.getFont().getSize2D() - 2));
	    GridBagConstraints gridBCheckBox = new GridBagConstraints();
	    gridBCheckBox.anchor = GridBagConstraints.NORTH;
	    gridBCheckBox.fill = GridBagConstraints.HORIZONTAL;
	    gridBCheckBox.gridx = 0;
	    gridBCheckBox.gridy = 1;
	    panelStatus.add(btnExportOptions, gridBCheckBox);

	    btnDetails = new JButton("Details...");
	    btnDetails.setActionCommand(DETAILS);
	    GridBagConstraints gridBBtnDetails = new GridBagConstraints();
	    gridBBtnDetails.fill = GridBagConstraints.HORIZONTAL;
	    gridBBtnDetails.insets = new Insets(0, 5, 5, 5);
	    gridBBtnDetails.gridx = 1;
	    gridBBtnDetails.gridy = 0;
	    statusPanel.add(btnDetails, gridBBtnDetails);
	    
	    btnCancel = new JButton("Cancel");
	    btnCancel.setActionCommand(CANCEL);
	    GridBagConstraints gridBBtnCancel = new GridBagConstraints();
	    gridBBtnCancel.fill = GridBagConstraints.HORIZONTAL;
	    gridBBtnCancel.insets = new Insets(0, 5, 5, 5);
	    gridBBtnCancel.gridx = 1;
	    gridBBtnCancel.gridy = 1;
	    statusPanel.add(btnCancel, gridBBtnCancel);
	
	    // The logo column spans all six content rows.
	    JPanel logoPanel = new JPanel();
	    logoPanel.setLayout(new GridBagLayout());
	    GridBagConstraints gridBPanel10 = new GridBagConstraints();
	    gridBPanel10.gridheight = 6;
	    gridBPanel10.insets = new Insets(0, 10, 0, 10);
	    gridBPanel10.gridx = 0;
	    gridBPanel10.gridy = 0;
	    contentPane.add(logoPanel, gridBPanel10);
	
	    JLabel logoLabel = new JLabel("");
	    logoLabel.setIcon(new ImageIcon(getClass().getResource("/logo_94x400.png")));
	    GridBagConstraints gridBLogoLabel = new GridBagConstraints();
	    gridBLogoLabel.insets = new Insets(0, 0, 30, 0);
	    gridBLogoLabel.weighty = 1.0;
	    gridBLogoLabel.anchor = GridBagConstraints.NORTH;
	    gridBLogoLabel.gridx = 0;
	    gridBLogoLabel.gridy = 0;
	    logoPanel.add(logoLabel, gridBLogoLabel);
	    
	    validate();
	}

	/**
	 * The first call with enabled=true runs the licence check before anything is enabled, which
	 * can end the process. Enabling also re-applies the source/destination rules, and that
	 * publishes UserInputChangedEvent, which refreshes the GO1 button.
	 */
	@Override
	public void setFullUIEnabled(boolean enabled) {

		if(enabled && firstTimeCheck) {
			// perform the check
			checkOnTheLicense();
			
			firstTimeCheck = false;
		}
		
		mnOptions.setEnabled(enabled);
		
		sourceButtonGroup.setButtonsEnabled(enabled);
		destinationButtonGroup.setButtonsEnabled(enabled);
		
		UserInputRadioButton selectedSourceButton = sourceButtonGroup.getSelectedButton();
		UserInput selectedSourceInput = null;
		if (selectedSourceButton != null) {
			selectedSourceInput = selectedSourceButton.getUserInput();
			selectedSourceInput.setInputEnabled(enabled);
		}
		
		UserInputRadioButton selectedDestinationButton = destinationButtonGroup.getSelectedButton();
		UserInput selectedDestinationInput = null;
		if (selectedDestinationButton != null) {
			selectedDestinationInput = selectedDestinationButton.getUserInput();
			selectedDestinationInput.setInputEnabled(enabled);
		}

		if(enabled) {
			checkForNotAllowedFlows(selectedSourceButton);
		}
		
		// Let an input that is missing information refresh its state
		if (selectedSourceInput != null && !selectedSourceInput.isAllInfoAvailable()) {
			selectedSourceInput.onAdded();
		} else if (selectedDestinationInput != null && !selectedDestinationInput.isAllInfoAvailable()) {
			selectedDestinationInput.onAdded();
		}
	}
	
	/**
	 * On the first launch it only records the current time. Afterwards it checks when the clock is
	 * earlier than the recorded time or more than 24*60*60*1000 = 86,400,000 ms (one day) past it.
	 * Within the first day no check happens.
	 */
	private void checkOnTheLicense() {
		Long firstLaunch = Init.getFirstLaunchDate();
		
		if(firstLaunch == null) {
			System.out.println("Client is launching for the first time");

			// store the os time on the first time the client is launched
			Init.setFirstLaunchDate(System.currentTimeMillis());
		} else if(System.currentTimeMillis() < firstLaunch
				|| System.currentTimeMillis() - firstLaunch > 24 * 60 * 60 * 1000) {
			System.out.println("Performing license check...");
			
			// An invalid licence, or one older than 30 days, opens the verification dialog. If no
			// valid licence exists once setVisible returns, the process exits with status -1.
			if(!License.isLicenseValid() || License.isLicenseOlderThanSoManyDays(30)) {
				LicenseVerificationDialog licenseVerificationDialog = new LicenseVerificationDialog(LocalSyncFrame.this);
				ComponentUtils.centerWindowInScreen(licenseVerificationDialog);
				licenseVerificationDialog.setVisible(true);
	
				if(!License.isLicenseValid()) {
					System.out.println("No valid license found, exiting...");
					System.exit(-1);
				}
		    }
		}
	}

	/**
	 * With a schedule active, the checkbox keeps its current state. Otherwise it is shown only for
	 * the Local CSVs destination.
	 */
	protected void showOrHideExportOptionsButton() {
		if (scheduledTask != null) return;

		UserInputRadioButton selectedDestinationButton = destinationButtonGroup.getSelectedButton();
		if (selectedDestinationButton != null) {
			UserInput destUserInput = selectedDestinationButton.getUserInput();
			btnExportOptions.setVisible(destUserInput instanceof LocalCSVDestination);
		} else {
			btnExportOptions.setVisible(false);
		}
	}
	
	/**
	 * Dispatches on the action command and routes CANCEL to the current phase.
	 */
	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String clickedButton = e.getActionCommand();
			
			LocalSyncFrame localSyncFrame = LocalSyncFrame.this;
			if (GO1.equals(clickedButton)) {
				
				UserInputRadioButton selectedSourceButton = sourceButtonGroup.getSelectedButton();

				UserInput srcUserInput = selectedSourceButton.getUserInput();
				
				UserInputRadioButton selectedDestinationButton = destinationButtonGroup.getSelectedButton();

				UserInput destUserInput = selectedDestinationButton.getUserInput();
								
				// A server destination needs License.isOfflineSyncSupported; when it refuses, GO1
				// returns before changing anything.
				if (destUserInput instanceof ServerDestination) {					
					if (!License.isOfflineSyncSupported(localSyncFrame)) return;
				}
				
				// If both source and destination can be validated before
				// starting a background thread, then do this now
				try {
					// A pre-validation failure with a blank message returns silently, on the
					// assumption the input has already reported the problem itself.
					srcUserInput.preValidate();
					destUserInput.preValidate();
				} catch (InvalidInputException ex) {
					String message = ex.getMessage();
					if (StringUtils.isNotBlank(message)) {
						JOptionPane.showMessageDialog(localSyncFrame, message,
								"Invalid input...", JOptionPane.ERROR_MESSAGE);
					}
					return;
				}

				setCurrentPhase(Phase.FETCHING_FORMS_FROM_INPUT_PHASE);
				
				firstActionPanel.removeAll();
				firstActionPanel.add(ComponentUtils.createLoadingLabel());

				resetStatusArea();
				
				completedWithErrors = false;

				setStatus("Retrieving available forms and datasets from: "
						+ sourceButtonGroup.getSelectedButton().getText());

				// Selections and inputs are saved before the fetch, so they persist even when the
				// fetch fails.
				BriefcasePreferences.setSelectedSource(selectedSourceButton.getId());
				BriefcasePreferences.setSelectedDestination(selectedDestinationButton.getId());
				
				srcUserInput.persistUserInput();
				destUserInput.persistUserInput();

				// Disable UI elements
				sourceButtonGroup.setButtonsEnabled(false);
				destinationButtonGroup.setButtonsEnabled(false);

				srcUserInput.setInputEnabled(false);
				destUserInput.setInputEnabled(false);

				((Source)srcUserInput).retrieveAvailableForms(terminationFuture);

				validate();
			} else if (GO2.equals(clickedButton)) {
				
				if(scheduledTask != null) {
					scheduledTask.cancel(true);
					scheduledTask = null;
				}
				
				List<FormStatus> selectedForms = new ArrayList<FormStatus>();
				List<DatasetStatus> selectedDatasets = new ArrayList<DatasetStatus>();

				boolean prepared = prepareTheUIForTheFinalSync(selectedForms, selectedDatasets);

				if(prepared) {
					SyncThread syncThread = new SyncThread(selectedForms, selectedDatasets);
					syncThread.start();
				}
			} else if (ALL_FORMS.equals(clickedButton)) {
				JCheckBox chkBox = (JCheckBox) e.getSource();
				formRenderer.setObjectsSelected(chkBox.isSelected());
			} else if (DETAILS.equals(clickedButton)) {
				
				// If the dialog fits on the right, it opens there. For example, with a 1920-pixel
				// screen, the window at x=100 with width 570, and a 400-pixel dialog:
				// 100+570+400=1070 < 1920, so it goes right. Otherwise it goes left when x minus
				// the dialog width is positive, and as a last resort it is centred.
				if(scrollingStatusListDialog.isVisible()) return;
				
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Rectangle windowBounds = localSyncFrame.getBounds();
				Rectangle dialogBounds = scrollingStatusListDialog.getBounds();
				
				if(windowBounds.width + windowBounds.x + dialogBounds.width < screenSize.width) {
					// open on the right side of the window
					openOnTheRight();
				} else if(windowBounds.x - dialogBounds.width > 0) {
					// open on the left side of the window
					openOnTheLeft();
				} else {
					// open at the center of the screen
					ComponentUtils.centerWindowInScreen(scrollingStatusListDialog);

					scrollingStatusListDialog.setVisible(true);
				}
				
			} else if (CANCEL.equals(e.getActionCommand())) {
				currentPhase.onUserCancel(localSyncFrame);
			}
		}
		
		/**
		 * The dialog keeps its own width but takes the frame's top edge and height.
		 */
		private void openOnTheRight() {
			Rectangle windowBounds = getBounds();
			scrollingStatusListDialog.setBounds(windowBounds.x + windowBounds.width, windowBounds.y, scrollingStatusListDialog.getWidth(), windowBounds.height);
			scrollingStatusListDialog.setVisible(true);
		}
		
		private void openOnTheLeft() {
			Rectangle windowBounds = getBounds();
			scrollingStatusListDialog.setBounds(windowBounds.x - scrollingStatusListDialog.getWidth(), windowBounds.y, scrollingStatusListDialog.getWidth(), windowBounds.height);
			scrollingStatusListDialog.setVisible(true);
		}

	}

	/**
	 * Handles the Tools, Form tools and Help menus.
	 */
	class MenuActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent actionEvent) {
			String command = actionEvent.getActionCommand();
			
			if(ODK_BRIEFCASE_MENU_ITEM.equals(command)) {
				launchODKBriefcase();
			} else if(KEY_GENERATION_MENU_ITEM.equals(command)) {
				KeyGenerationDialog keyGenerationDialog = new KeyGenerationDialog(LocalSyncFrame.this);
				ComponentUtils.centerWindowInScreen(keyGenerationDialog);
				keyGenerationDialog.setVisible(true);
			} else if(FILE_ENCODER_MENU_ITEM.equals(command)) {
				CharsetConverterDialog charsetConverterDialog = new CharsetConverterDialog(LocalSyncFrame.this);
				ComponentUtils.centerWindowInScreen(charsetConverterDialog);
				charsetConverterDialog.initialize();
				charsetConverterDialog.setVisible(true);
			} else if(SCHEDULED_SYNC_MENU_ITEM.equals(command)) {
				
				if(scheduledTask != null) {
					JOptionPane.showMessageDialog(LocalSyncFrame.this, SCHEDULING_IS_ALREADY_SET, NO_SCHEDULE_AVAILABLE_TITLE, JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// Scheduling needs a listed, non-empty selection in the FETCHED phase. Only a
				// dialog result of 1 and a positive interval go on.
				if (currentPhase != Phase.FETCHED_FORMS_FROM_INPUT_PHASE || formRenderer.getSelectedObjects().isEmpty()) {
					JOptionPane.showMessageDialog(LocalSyncFrame.this, NO_SCHEDULE_AVAILABLE_MESSAGE, NO_SCHEDULE_AVAILABLE_TITLE, JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				ScheduleSetupDialog dialog = new ScheduleSetupDialog(localSyncFrame);
				dialog.setVisible(true);
				if(dialog.getDialogResult() != 1) return;
						
				scheduleInSeconds = dialog.getScheduleInSeconds();
				
				if (scheduleInSeconds <= 0) return;
									
				ArrayList<FormStatus> selectedForms = new ArrayList<FormStatus>();
				ArrayList<DatasetStatus> selectedDatasets = new ArrayList<DatasetStatus>();
				
				boolean prepared = prepareTheUIForTheFinalSync(selectedForms, selectedDatasets);
				if (prepared) {
					// Each schedule gets its own single-thread executor. The first run starts at
					// once, then each next run starts scheduleInSeconds after the previous run()
					// returns: with 600, every ten minutes after the prior run ends. SyncThread is
					// used here as a plain Runnable, so its run() executes on the executor thread
					// and start() is never called.
					ScheduledExecutorService scheduledPool = Executors.newSingleThreadScheduledExecutor();
					scheduledTask = scheduledPool.scheduleWithFixedDelay(new SyncThread(selectedForms, selectedDatasets), 0, scheduleInSeconds, TimeUnit.SECONDS);
				}
				
			} else if(LOCAL_WIFI_MENU_ITEM.equals(command)) {
				
				// Acts as a toggle. When the server is not running it starts with the dialog and
				// is stopped again as soon as setVisible returns.
				if (WebServer.isRunning()) stopWebServer();
				else {
					if (!License.isOfflineSyncSupported(localSyncFrame)) return;
					
					try {
						if (localWiFiDialog == null) {
							localWiFiDialog = new LocalWiFiDialog(LocalSyncFrame.this);
							ComponentUtils.centerWindowInScreen(localWiFiDialog);
						}
						
						WebServer.startOfflineSyncServer(localWiFiDialog);
						
						localWiFiDialog.setVisible(true);
						
						stopWebServer();
					} catch (IOException e) {
						JOptionPane.showMessageDialog(localSyncFrame,
								"Could not initialize server mode." + e.getMessage(), "Error.",
								JOptionPane.ERROR_MESSAGE);
					}
				}
				
			} else if(ABOUT_MENU_ITEM.equals(command)) {
				showAboutBox();
			} else if (PREFERENCES_MENU_ITEM.equals(command)) {
				showPreferencesDialog();
			} else if(VALIDATE_FORM_MENU_ITEM.equals(command)) {
			
				// The validator opens only when some Python support is available, and it is told
				// whether to use the add-on.
				PythonSupport pythonSupport = determinePythonSupport();
				if(pythonSupport.isFeatureSupported()) {
					ValidateFormDialog validateFormDialog = new ValidateFormDialog(
							LocalSyncFrame.this, pythonSupport.isUseAddon());
					ComponentUtils.centerWindowInScreen(validateFormDialog);
					validateFormDialog.setVisible(true);
				}
			} else if(CONSTRAINT_TESTER_MENU_ITEM.equals(command)) {
				
				// The four form-tool items share this pattern: pick a form first, and skip the
				// tool dialog when no form metadata comes back.
				FormSelectionDialog formSelectionDialog = new FormSelectionDialog(LocalSyncFrame.this);
				formSelectionDialog.initialize();
				ComponentUtils.centerWindowInScreen(formSelectionDialog);
				formSelectionDialog.setVisible(true);
				
				FormMetaData formMetaData = formSelectionDialog.getSelectedFormMetadata();
				if(formMetaData != null) {
					ConstraintTesterDialog constraintTesterDialog = new ConstraintTesterDialog(LocalSyncFrame.this, formMetaData);
					constraintTesterDialog.initialize();
					ComponentUtils.centerWindowInScreen(constraintTesterDialog);
					constraintTesterDialog.setVisible(true);
				}
			} else if(CONSTRAINT_BUILDER_MENU_ITEM.equals(command)) {
				
				FormSelectionDialog formSelectionDialog = new FormSelectionDialog(LocalSyncFrame.this);
				formSelectionDialog.initialize();
				ComponentUtils.centerWindowInScreen(formSelectionDialog);
				formSelectionDialog.setVisible(true);
				
				FormMetaData formMetaData = formSelectionDialog.getSelectedFormMetadata();
				if(formMetaData != null) {
					ConstraintBuilderDialog constraintBuilderDialog = new ConstraintBuilderDialog(LocalSyncFrame.this, formMetaData);
					constraintBuilderDialog.initialize();
					ComponentUtils.centerWindowInScreen(constraintBuilderDialog);
					constraintBuilderDialog.setVisible(true);
				}
			} else if(CALCULATION_BUILDER_MENU_ITEM.equals(command)) {
								
				FormSelectionDialog formSelectionDialog = new FormSelectionDialog(LocalSyncFrame.this);
				formSelectionDialog.initialize();
				ComponentUtils.centerWindowInScreen(formSelectionDialog);
				formSelectionDialog.setVisible(true);
				
				FormMetaData formMetaData = formSelectionDialog.getSelectedFormMetadata();
				if(formMetaData != null) {
					CalculationBuilderDialog calculationBuilderDialog = new CalculationBuilderDialog(LocalSyncFrame.this, formMetaData);
					calculationBuilderDialog.initialize();
					ComponentUtils.centerWindowInScreen(calculationBuilderDialog);
					calculationBuilderDialog.setVisible(true);
				}				
			} else if(RELEVANCE_BUILDER_MENU_ITEM.equals(command)) {
								
				FormSelectionDialog formSelectionDialog = new FormSelectionDialog(LocalSyncFrame.this);
				formSelectionDialog.initialize();
				ComponentUtils.centerWindowInScreen(formSelectionDialog);
				formSelectionDialog.setVisible(true);
				
				FormMetaData formMetaData = formSelectionDialog.getSelectedFormMetadata();
				if(formMetaData != null) {
					RelevanceBuilderDialog relevanceBuilderDialog = new RelevanceBuilderDialog(LocalSyncFrame.this, formMetaData);
					relevanceBuilderDialog.initialize();
					ComponentUtils.centerWindowInScreen(relevanceBuilderDialog);
					relevanceBuilderDialog.setVisible(true);
				}
			} else if (LOCAL_CLEAN_UP_MENU_ITEM.equals(command)) {
				LocalStorageCleanUpDialog dialog = new LocalStorageCleanUpDialog(LocalSyncFrame.this);
				dialog.initialize();
				ComponentUtils.centerWindowInScreen(dialog);
				dialog.setVisible(true);
			}
		}
		
		/**
		 * A stop failure is reported but not retried.
		 */
		private void stopWebServer() {
			try {
				WebServer.stopServer();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(localSyncFrame,
						"Could not stop server mode." + e.getMessage(), "Error.",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	};

	/**
	 * Fills the caller's lists with the selected forms and datasets, and returns false when the
	 * sync must not start. A CLIENT dataset needs its contributing forms: for example, dataset D
	 * built from F1 and F2 with only F1 selected adds F2 to the selection. The forms list is then
	 * re-read from the renderer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean prepareTheUIForTheFinalSync(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets) {

		selectedForms.addAll(formRenderer.getSelectedObjects(FormStatus.class));
		selectedDatasets.addAll(formRenderer.getSelectedObjects(DatasetStatus.class));
		
		// The construction of client datasets requires raw submissions of
		// the contributing forms, so those forms are added to the selection.
		Set<String> additionalFormsToAdd = new LinkedHashSet<String>();
		for(DatasetStatus datasetStatus: selectedDatasets) {
			// do not add extra forms if there is no need for them
			if (!datasetStatus.getItemDefinition().getDatasetType().equals(DatasetTypeDef.CLIENT)) continue;
			
			List<String> contributingForms = datasetStatus.getItemDefinition().getContributingFormIDs();
			
			for(String formId: contributingForms) {

				boolean found = false;
				for(FormStatus formStatus: selectedForms)
					if(formStatus.getId().equals(formId)) {
						found = true;
						break;
					}
				
				if(!found)
					additionalFormsToAdd.add(formId);
			}
		}
		
		Set<String> notSelectedForms = new LinkedHashSet<String>();
		if(additionalFormsToAdd.size() > 0) {
			for(String formId: additionalFormsToAdd) {
				// An id the renderer cannot select, because it is not in the list, ends the
				// preparation with an error naming every missing id joined by commas. Forms
				// already auto-selected stay selected.
				if(!formRenderer.selectObject(FormStatus.class, formId))
					notSelectedForms.add(formId);
			}
			
			if(notSelectedForms.size() != 0) {
				String missing = StringUtils.join(notSelectedForms, ",");
				JOptionPane.showMessageDialog(this, "Cannot find the following form IDs: " + missing
						+ "\n\n"
						+ "These forms are required for the construction of a client dataset you have selected.",
						"Error...", JOptionPane.ERROR_MESSAGE);

				return false;
			}
			
			int answer = JOptionPane.showConfirmDialog(this,
					"All forms referenced by selected datasets have been automatically selected. "
							+ "Is it okay to continue?",
					"Confirm...", JOptionPane.OK_CANCEL_OPTION);
			
			if(answer != JOptionPane.OK_OPTION)
				return false;
			
			// re-fetch the list of forms after selecting additional forms
			// required by the construction of client side datasets
			selectedForms.clear();
			selectedForms.addAll(formRenderer.getSelectedObjects(FormStatus.class));
		}

		List<UIObject> selectedObjects = new ArrayList<UIObject>();
		
		selectedObjects.addAll(selectedForms);
		selectedObjects.addAll(selectedDatasets);
		
		try {
			// Saving the selection can fail with TooManyItemsException, which aborts the sync
			// before any UI change.
			BriefcasePreferences.setSelectedForms(selectedObjects);
		} catch (TooManyItemsException ex) {
			JOptionPane.showMessageDialog(LocalSyncFrame.this,
					"Cannot save the item selection: " + ex.getMessage(), "Error...",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Past this point the list is locked and a loading label replaces GO2 until
		// onSyncCompleted or a reset.
		enableList(false);
		
		// hide the 'show export options' checkbox
		btnExportOptions.setVisible(false);

		secondActionPanel.removeAll();
		secondActionPanel.add(ComponentUtils.createLoadingLabel());
		validate();
		repaint();
		
		return true;
	}

	/**
	 * The next run time is now plus scheduleInSeconds*1000 ms, so 3600 gives one hour ahead. With
	 * append, the waiting line goes under the current status text; only the waiting line is
	 * logged.
	 */
	private void updateStatusForScheduledSync(long scheduleInSeconds, boolean append) {
		Date nextExecution = new Date(System.currentTimeMillis() + scheduleInSeconds * 1000L);
		String waitingMessage = "Waiting to execute at " + SCHEDULE_DATE_FORMAT.format(nextExecution);
		String status;
		if (append) status = taStatusMsg.getText() + "\n" + waitingMessage;
		else status = waitingMessage;
		taStatusMsg.setText(status);
		writeToDebugLog(waitingMessage);
	}

	/**
	 * Swaps in the chosen source's input and re-applies the destination restrictions, which
	 * publishes UserInputChangedEvent.
	 */
	class SourceActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			UserInputRadioButton userInputRadioButton = (UserInputRadioButton)e.getSource();
			replaceComponentFromSelection(sourceContainer, userInputRadioButton);
			checkForNotAllowedFlows(userInputRadioButton);
		}
	}

	/**
	 * Swaps in the chosen destination's input and publishes UserInputChangedEvent, so GO1 is
	 * re-evaluated.
	 */
	class DestinationActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			UserInputRadioButton userInputRadioButton = (UserInputRadioButton)e.getSource();
			replaceComponentFromSelection(destinationContainer, userInputRadioButton);
			EventBus.publish(new UserInputChangedEvent());
		}
	}
	
	/**
	 * Started as a thread by GO2, or run repeatedly by the schedule executor. The lists it holds
	 * are the selection prepared at GO time, reused on every scheduled run.
	 */
	private class SyncThread extends Thread {
		private final List<FormStatus> selectedForms;
		private final List<DatasetStatus> selectedDatasets;
		
		public SyncThread(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets) {
			super("SyncThread");
			this.selectedForms = selectedForms;
			this.selectedDatasets = selectedDatasets;
		}
		
		@Override
		public void run() {
			
			// A scheduled run that fires while the previous sink is still running is skipped
			// entirely.
			if(sinkFormsThread != null && sinkFormsThread.running) {
				// if sinking forms is in progress, ignore this particular scheduled task
				return;
			}
			
			// Each scheduled run clears the detailed log, so it shows only the latest session.
			if(scheduledTask != null) {
				// for scheduled task first remove all previous messages
				scrollingStatusListDialog.reset();
			}
			
			// pass fresh copies instead of the statuses shown in the selection
			List<FormStatus> selectedFormsNew = new ArrayList<FormStatus>();
			for(FormStatus fs: selectedForms) {
				FormStatus newFS = new FormStatus(fs.getTransferType(), fs.getItemDefinition());
				selectedFormsNew.add(newFS);
			}
			
			List<DatasetStatus> selectedDatasetsNew = new ArrayList<>();
			for(DatasetStatus ds: selectedDatasets) {
				DatasetStatus newDS = new DatasetStatus(ds.getItemDefinition());
				selectedDatasetsNew.add(newDS);
			}
			triggerFinalSync(selectedFormsNew, selectedDatasetsNew);
		}
	}

	/**
	 * Moves to the DOWNLOADING phase and starts the transfer with the current future. The outcome
	 * arrives through TransferSucceededEvent or TransferFailedEvent.
	 */
	private void triggerFinalSync(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets) {
		
		setCurrentPhase(Phase.DOWNLOADING_FORMS_FROM_INPUT_PHASE);

		UserInputRadioButton selectedSourceButton = sourceButtonGroup.getSelectedButton();
		Source srcUserInput = (Source) selectedSourceButton.getUserInput();
		srcUserInput.transferFormsLocally(selectedForms, selectedDatasets, terminationFuture);
	}

	/**
	 * The cancel mark is posted with invokeLater, so it runs once the modal dialog below is
	 * pumping events. Clicking Close returns index 0 and closes everything. Closing the dialog
	 * with the window control, or having it hidden by closeCancellingDialogIfAny, returns
	 * CLOSED_OPTION and keeps the frame open.
	 */
	public void tryToCancel(final String msg) {

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				terminationFuture.markAsCancelled(new TransferAbortEvent(msg));
			}
		});
		
		int answer = JOptionPane.showOptionDialog(LocalSyncFrame.this, 
				CANCELING_PLEASE_WAIT , "Info",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { CLOSE }, null);
		if(answer != JOptionPane.CLOSED_OPTION) {
			doCloseAll();
		}
	}
	
	private static final String CANCELING_PLEASE_WAIT = "Canceling, please wait...";

	/**
	 * A null message closes without marking the future as cancelled.
	 */
	public void doExit(String msg) {
		if(msg != null)
			terminationFuture.markAsCancelled(new TransferAbortEvent(msg));
		doCloseAll();
	}

	/**
	 * Subscribers are removed first, so no event reaches the components being disposed. The exit
	 * flag is set on the current future last, after both windows are gone.
	 */
	public void doCloseAll() {
		AnnotationProcessor.unprocess(this);
		
		if(scrollingStatusListDialog != null)
			scrollingStatusListDialog.setVisible(false);
		
		setVisible(false);
		
		if(scrollingStatusListDialog != null) scrollingStatusListDialog.dispose();
		dispose();
		
		terminationFuture.setExitWhenPossible(true);
	}

	/**
	 * Run through TransferAction.backgroundRun once the download has finished. The volatile
	 * running flag lets SyncThread, on another thread, see whether a sink is in progress.
	 */
	class SinkFormsThread extends Thread {
		private List<FormStatus> formsToSink;
		private List<DatasetStatus> datasetsToSink;
		
		private volatile boolean running = false;

		SinkFormsThread(List<FormStatus> formsToSink, List<DatasetStatus> datasetsToSink) {
			this.formsToSink = formsToSink;
			this.datasetsToSink = datasetsToSink;
		}

		public void run() {
			running = true;
			
			setCurrentPhase(Phase.SINKING_FORMS_TO_DESTINATION_PHASE);
			
			List<FormStatus> filteredSelectedForms = this.formsToSink;
			// Forms pass through unchanged, while datasets are rebuilt from the local storage list
			// by id.
			List<DatasetStatus> filteredSelectedDatasets = filterLocalStorageDatasets(datasetsToSink);
			
			UserInputRadioButton selectedDestinationButton = destinationButtonGroup.getSelectedButton();

			UserInput destUserInput = selectedDestinationButton.getUserInput();
			
			// The export options dialog appears only in one-off runs with the checkbox ticked,
			// before the sink starts.
			if (scheduledTask == null && btnExportOptions.isSelected()) {
				ExportOptionsDialog dialog = new ExportOptionsDialog(LocalSyncFrame.this);
				ComponentUtils.centerWindowInScreen(dialog);
				dialog.setVisible(true);
			}
			
			// The session returned by sink travels in SyncCompletedEvent to onSyncCompleted, which
			// reports its warnings. The after-sink tasks run before that event is published.
			SyncSession syncSession = ((Destination)destUserInput).sink(filteredSelectedForms,
					filteredSelectedDatasets,
					terminationFuture);
			
			((Destination)destUserInput).performAfterSinkTasks(filteredSelectedForms);
			
			EventBus.publish(new SyncCompletedEvent(syncSession));
			
			running = false;
		}

		/**
		 * Keeps the local datasets whose ids were selected, in the order of the local list.
		 * Selected ids {A, B} with local datasets A and C give just A.
		 */
		private List<DatasetStatus> filterLocalStorageDatasets(List<DatasetStatus> selDatasets) {
			// First make a list of the selected datasets
			List<String> selection = new ArrayList<String>();
			for (DatasetStatus ds : selDatasets) {
				selection.add(ds.getId());
			}
			List<LocalDatasetDefinition> datasets = FileSystemUtils.getBriefcaseDatasetList();
			List<DatasetStatus> filtered = new ArrayList<DatasetStatus>();
			for (LocalDatasetDefinition ld : datasets) {
				if (selection.contains(ld.getId())) {
					filtered.add(new DatasetStatus(ld));
				}
			}
			return filtered;
		}
		
		/**
		 * Keeps one entry per selected form id. When an id appears more than once, the first entry
		 * whose definition is in the new place is kept; otherwise a later entry replaces an
		 * earlier one. Each entry is wrapped as SELECT_ONLY, in first-seen id order.
		 */
		@SuppressWarnings("unused")
		protected List<FormStatus> filterLocalStorageForms(List<FormStatus> selectedForms) {
			// Let's fetch all present form ids
			List<String> selection = new ArrayList<String>();

			for (FormStatus fs : selectedForms) {
				selection.add(fs.getId());
			}

			List<BriefcaseFormDefinition> briefcaseForms = FileSystemUtils
					.getBriefcaseFormList();

			// Create a map of forms, ensure that only one instance of a form id
			// is listed, and keep the one in the new place in the case of a
			// conflict.
			Map<String, FormStatus> briefcaseFormMap = new LinkedHashMap<String, FormStatus>();
			for (BriefcaseFormDefinition f : briefcaseForms) {
				String id = f.getId();
				if (!selection.contains(id)) continue;

				FormStatus fs = briefcaseFormMap.get(id);
				if (fs != null) {
					BriefcaseFormDefinition bfd = (BriefcaseFormDefinition) fs
							.getItemDefinition();
					if (bfd.isInTheNewPlace()) continue; // ignore repetition
				}
				briefcaseFormMap.put(
						id,
						new FormStatus(FormStatus.TransferType.SELECT_ONLY, f));
			}

			List<FormStatus> separatedForms = new ArrayList<FormStatus>(
					briefcaseFormMap.values());
			return separatedForms;
		}
	}
	
	/**
	 * Read by the DOWNLOADING phase's cancel handler to stop a pending schedule.
	 */
	public ScheduledFuture<?> getScheduledSyncAction() {
		return scheduledTask;
	}
	
	/**
	 * Private, but reachable from the nested Phase enum, which clears the schedule on cancel.
	 */
	private void setScheduledSyncAction(ScheduledFuture<?> syncAction) {
		this.scheduledTask = syncAction;
	}
}
