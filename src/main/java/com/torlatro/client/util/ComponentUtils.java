package com.torlatro.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Some common methods for working with Swing components.
 *
 */
public final class ComponentUtils {
  /**
   * Sets the focus on the given Swing component later on Swing's event
   * dispatching thread.
   *
   * @param swingComponent
   *          the Swing component to set the focus on
   */

  public static void setFocusOn(final JComponent swingComponent) {
    // Deferred to the event dispatch thread, so it can be called from any thread. It runs after
    // events already queued, such as showing the window.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        swingComponent.grabFocus();
      }
    });
  }

  /**
   * Given a window, position it at the center of the screen.
   *
   * @param frame
   *          the window to be centered
   */
  public static void centerWindowInScreen(final Window frame) {
    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    // Uses the default toolkit's screen size, so the window is centered on that screen.
    final Dimension screenSize = toolkit.getScreenSize();
    final int frameWidth = frame.getSize().width;
    final int frameHeight = frame.getSize().height;

    // E.g. screen width 1920 and frame width 800 give x = 560. A frame larger than the screen gets
    // negative coordinates.
    final int locationX = (screenSize.width - frameWidth) / 2;
    final int locationY = (screenSize.height - frameHeight) / 2;
    // The window must already have its final size, e.g. after pack(), or the centering is off.
    frame.setLocation(locationX, locationY);
  }

  /**
   * Creates a loading label.
   *
   * @param labelText
   *          the text to display in the loading label
   * @param animated
   *          whether the loading label shows an animated wheel
   * @return a JComponent to display to the user
   */
  public static JComponent createLoadingLabel(final String labelText, final boolean animated) {
    final JLabel label1 = new JLabel(labelText);

    if (animated) {
      // The image must be on the classpath root; the label is created either way, but the icon
      // only appears when animated is true.
      final Icon icon = new ImageIcon(ComponentUtils.class.getResource("/working.gif"));
      label1.setIcon(icon);
    }

    label1.setHorizontalAlignment(SwingConstants.CENTER);

    return label1;
  }

  /**
   * Creates an animated loading label.
   *
   * @param labelText
   *          the text to display in the loading label
   * @return a JComponent to display to the user
   */
  public static JComponent createLoadingLabel(final String labelText) {
    return createLoadingLabel(labelText, true);
  }

  /**
   * Creates an animated loading label without text.
   *
   * @return a JComponent to display to the user
   */
  public static JComponent createLoadingLabel() {
    // Animated and without text.
    return createLoadingLabel("");  // no text displayed //$NON-NLS-1$
  }

  /**
   * Creates a JLabel containing an image of a down arrow.
   *
   * @return a JLabel containing an image of a down arrow.
   */
  public static JComponent createDownArrowLabel() {
    JLabel retval = new JLabel();
    // The image must be on the classpath root.
    Icon icon = new ImageIcon(ComponentUtils.class.getResource("/down.png"));
    retval.setIcon(icon);
    return retval;
  }

  /**
   * Creates a JButton with the given text and no horizontal margins.
   *
   * @param text
   *          the text to display in the button
   * @param actionCommand
   *          the action command for this button
   * @param listener
   *          the listener to attach to this button
   * @param buttonSize
   *          the size of the button
   * @param buttonFont
   *          the font to use for the text on the button
   * @return the created button
   */
  public static JButton createGoButton(final String text, final String actionCommand,
      final ActionListener listener, final Dimension buttonSize, final Font buttonFont) {

    final JButton goButton = new JButton(text);
    goButton.setActionCommand(actionCommand);

    goButton.addActionListener(listener);

    // Setting both preferred and minimum size keeps layouts from shrinking the button below
    // buttonSize.
    goButton.setPreferredSize(buttonSize);
    goButton.setMinimumSize(buttonSize);
    goButton.setIconTextGap(0);
    goButton.setFont(buttonFont);

    // keep the vertical margins and drop the horizontal ones:
    final Insets oldMargins = goButton.getMargin();
    // The existing margins come from the look and feel; only left and right are zeroed.
    final Insets newMargins = new Insets(oldMargins.top, 0, oldMargins.bottom, 0);
    goButton.setMargin(newMargins);

    return goButton;
  }

  /**
   * Enables or disables all the given components.
   *
   * @param enabled
   *          whether the components should be enabled
   * @param enableableComponents
   *          the components to enable or disable
   */
  public static void enableComponents(final boolean enabled,
      final JComponent... enableableComponents) {

    // An empty argument list does nothing.
    for (final Component lComp : enableableComponents) {
      lComp.setEnabled(enabled);
    }
  }

  /**
   * Placement is left to the container's own layout. The label is added first and right-aligned so
   * that it sits against the component after it.
   */
  public static void createLabeledContainerForCalculation(final JPanel container,
      final String calculationLabelText, final JComponent calculationComponent) {

    final JLabel calculationLabel = new JLabel(calculationLabelText);
    calculationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    container.add(calculationLabel);

    container.add(calculationComponent);
  }

  /**
   * Creates a small text label with the given hint.
   *
   * @param hintText
   *          the text of the hint
   * @return created small text label with the given hint
   */
  public static JTextArea createHint(final String hintText) {

    JTextArea retval = ComponentUtils.createWrappedLabel(hintText);

    final Font labelFont = UIManager.getDefaults().getFont("Label.font"); //$NON-NLS-1$
    // One point smaller than the look-and-feel label font, e.g. 13 becomes 12.
    final float smallFontSize = labelFont.getSize2D() - 1;

    retval.setFont(labelFont.deriveFont(smallFontSize));

    return retval;
  }

  /**
   * Accepts a string label and constructs a text area appropriate to be used
   * for a label. The text area can wrap and grow as needed.
   *
   * @param labelText
   *          the text of the label
   * @return text area suitable to be used as label
   */
  public static JTextArea createWrappedLabel(final String labelText) {

    // A text area is used instead of a JLabel because it wraps at word boundaries when its width
    // is constrained.
    final JTextArea labelHandle = new JTextArea(labelText);
    labelHandle.setLineWrap(true);
    labelHandle.setWrapStyleWord(true);
    labelHandle.setFont(UIManager.getDefaults().getFont("Label.font"));
    labelHandle.setBackground(UIManager.getDefaults().getColor("Label.background"));

    // Transparent, read-only and not focusable, so it looks like a label and keyboard focus skips
    // it.
    labelHandle.setOpaque(false);
    labelHandle.setEditable(false);
    labelHandle.setFocusable(false);
    labelHandle.setFocusTraversalKeysEnabled(false);

    return labelHandle;
  }

  /**
   * Accepts a string label and constructs an editor pane appropriate to be used
   * for a label. The label is formatted with HTML for presentation.
   *
   * @param label
   *          the HTML formatted text of the label
   * @return editor pane suitable to be used as label
   */
  public static JEditorPane createHtmlLabel(final String label) {

    // The content is interpreted as HTML; plain text passed here is rendered as HTML as well.
    final JEditorPane labelHandle = new JEditorPane("text/html", label);
    labelHandle.setEditable(false);
    labelHandle.setFont(UIManager.getDefaults().getFont("Label.font"));
    // Still editable-pane styling otherwise; unlike createWrappedLabel this one is not made
    // transparent or unfocusable.
    labelHandle.setBackground(UIManager.getDefaults().getColor("Label.background"));

    return labelHandle;
  }

  /**
   * Creates a panel with vertical column layout, which contains the given components, and returns it.
   *
   * @param components an array of {@link JComponent}s to be inserted into the message panel, the order of the array
   *        matching their vertical order on the panel
   * @return the created panel
   */
  public static Object createMessage(final JComponent[] components) {

      // The return type is Object but the value is always this JPanel.
      final JPanel panel = new JPanel();
      final GroupLayout layout = new GroupLayout(panel);
      panel.setLayout(layout);

      layout.setAutoCreateGaps(true);
      layout.setAutoCreateContainerGaps(true);

      // Sequential group: components stack top to bottom in array order.
      final GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING));

      for (JComponent c : components) {
         vGroup.addComponent(c);
      }

      // Parallel group: all components share one leading-aligned column, so the panel is as wide
      // as the widest component.
      final GroupLayout.ParallelGroup hGroup = layout.createParallelGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING));

      for (JComponent c : components) {
         hGroup.addComponent(c);
      }

      layout.setVerticalGroup(vGroup);
      layout.setHorizontalGroup(hGroup);

      // Each component must be a child of the panel that owns the layout. An empty array gives an
      // empty panel.
      for (JComponent c : components) {
         panel.add(c);
      }

      panel.revalidate();
      panel.validate();
      panel.repaint();

      return panel;
   }
}
