package com.torlatro.client.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/*
	Tree whose nodes are shown as check boxes. Checking a node checks its whole
	subtree, and each ancestor's state is recalculated from its direct children.
*/
public class JCheckBoxTree<V> extends JTree {

	private static final long serialVersionUID = -4194122328392241790L;
	/**
	 * Used inside the anonymous mouse listener, where "this" would mean the listener.
	 */
	private JCheckBoxTree<V> selfPointer = this;

	// Tracks the node behind each path; it replaces the "selection" mechanism of the JTree
	private HashMap<TreePath, ICheckBoxTreeNode<V>> nodesMap;

	/**
	 * This hides the listenerList field inherited from JComponent. Check change listeners are kept
	 * only here.
	 */
	private EventListenerList listenerList = new EventListenerList();

	// Renders every node as a check box
	private class CheckBoxCellRenderer extends JPanel implements TreeCellRenderer {
		private static final long serialVersionUID = -7341833835878991719L;
		JCheckBox checkBox;

		public CheckBoxCellRenderer() {
			super();
			this.setLayout(new BorderLayout());
			checkBox = new JCheckBox();
			this.add(checkBox, BorderLayout.CENTER);
			this.setOpaque(false);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {

			ICheckBoxTreeNode<V> node = (ICheckBoxTreeNode<V>) value;

			if (node == null) {
				return this;
			}

			checkBox.setText(node.getLabel());
			checkBox.setSelected(node.isSelected());
			checkBox.setEnabled(node.isEnabled());

			// An opaque background marks a selected node whose children are only partly selected
			checkBox.setOpaque(node.isSelected() && node.hasChildren() && !node.allChildrenSelected());
			return this;
		}
	}

	/**
	 * super(rootNode) calls the overridden setModel, which builds nodesMap before this class's
	 * field initializers run. Giving nodesMap an initializer would throw that map away.
	 */
	public JCheckBoxTree(ICheckBoxTreeNode<V> rootNode) {
		super(rootNode);

		// A count of 0 stops clicks from expanding or collapsing nodes, so a click only toggles
		// the check.
		this.setToggleClickCount(0);
		this.setCellRenderer(new CheckBoxCellRenderer());

		// Selection calls are ignored, so the check state is the only state a node shows.
		DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel() {

			private static final long serialVersionUID = -8190634240451667286L;

			@Override
			// Override these methods so that nodes can't be selected
			public void setSelectionPath(TreePath path) {}

			@Override
			public void addSelectionPath(TreePath path) {}

			@Override
			public void removeSelectionPath(TreePath path) {}

			@Override
			public void setSelectionPaths(TreePath[] pPaths) {}
		};

		addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent event) {

				TreePath path = selfPointer.getPathForLocation(event.getX(), event.getY());
				// a disabled tree keeps its check states
				if (path == null || !selfPointer.isEnabled()) {
					return;
				}

				// nodesMap is filled only by setModel, so it holds the nodes present at that time.
				ICheckBoxTreeNode<V> node = nodesMap.get(path);
				// A partly checked node counts as selected, so clicking it unchecks its whole
				// subtree.
				boolean checkMode = !node.isSelected();
				checkNode(node, checkMode);

				selfPointer.repaint();
			}

			@Override
			public void mousePressed(MouseEvent event) {}

			@Override
			public void mouseReleased(MouseEvent event) {}

			@Override
			public void mouseEntered(MouseEvent event) {}

			@Override
			public void mouseExited(MouseEvent event) {}
		});

		this.setSelectionModel(selectionModel);
	}

	@Override
	public void setModel(TreeModel newModel) {
		super.setModel(newModel);
		resetCheckingState();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		for (ICheckBoxTreeNode<V> treeNode : nodesMap.values()) {
			treeNode.setEnabled(enabled);
		}
		
		selfPointer.repaint();
	}

	// Checks or unchecks a node; returns true if this succeeded, false otherwise
	public boolean checkNode(ICheckBoxTreeNode<V> node, boolean checkMode) {

		if (node == null) {
			return false;
		}

		// A hidden root cannot be checked directly.
		if (!this.isRootVisible() && node.getParent() == null) {
			return false;
		}

		// I do the following things :
		// . I travel the tree form the node down to the very leaf nodes
		// . go back upto to the top checking or unchecking the nodes
		TreePath path = new TreePath(getPath(node));
		
		this.checkSubTree(path, checkMode);
		this.updatePredecessorsWithCheckMode(path, checkMode);

		// One event per call, with the given node as its source, however many nodes changed.
		fireCheckChangeEvent(new CheckChangeEvent(node));

		return true;
	}

	public void expandAllNodes() {
		// The row count is read again after each expand because expanding adds rows. Those rows
		// are expanded in turn, until the whole tree is open.
		int j = this.getRowCount();
		int i = 0;
		while (i < j) {
			this.expandRow(i);
			i += 1;
			j = this.getRowCount();
		}
	}
	
	/**
	 * Expands the parent so the node becomes visible. The node's own children stay collapsed.
	 */
	public void expandNode(ICheckBoxTreeNode<V> node) {
		if (node != null && node.getParent() != null) {
			this.expandPath(new TreePath(getPath(node.getParent())));
		}
	}

	/**
	 * Rebuilds the map of tracked nodes from the current model. See the setModel() method.
	 */
	private void resetCheckingState() {
		// Builds and populates the <code>HashMap</code>
		nodesMap = new HashMap<TreePath, ICheckBoxTreeNode<V>>();
		ICheckBoxTreeNode<V> node;

		node = (ICheckBoxTreeNode<V>) this.getModel().getRoot();

		if (node == null) {
			return;
		}
		addSubtreeToCheckingStateTracking(node);
	}

	// Recursively visits all nodes and store these nodes in the <code>HashMap</code>
	private void addSubtreeToCheckingStateTracking(ICheckBoxTreeNode<V> node) {
		// Paths are built from parent links, so they equal the paths built in checkSubTree and on
		// clicks, and work as map keys.
		TreePath path = new TreePath(getPath(node));
		int i;
		ICheckBoxTreeNode<V> child;

		nodesMap.put(path, node);

		for ( i = 0; i < node.getChildCount(); i++) {
			child = (ICheckBoxTreeNode<V>) path.pathByAddingChild(node.getChildAt(i)).getLastPathComponent();
			addSubtreeToCheckingStateTracking(child);
		}
	}

	/**
	 * A parent is selected if any direct child is selected. Its allChildrenSelected is true only
	 * when every direct child has allChildrenSelected. For example, with one checked leaf and one
	 * unchecked leaf, the parent is selected but not fully selected, so it is drawn as partial.
	 */
	private void updatePredecessorsWithCheckMode(TreePath tp, boolean checkMode) {

		TreePath parentPath = tp.getParentPath();

		// Nothing to do if we have reached the root of the tree
		if (parentPath == null) {
			return;
		}

		ICheckBoxTreeNode<V> parentNode = nodesMap.get(parentPath);

		if (parentNode == null) {
			return;
		}

		// It is enough to examine direct children of the parent node to determine what its next state should be.
		TreeNode node = (TreeNode) parentPath.getLastPathComponent();
		ICheckBoxTreeNode<V> childNode;
		TreePath childPath;

		parentNode.setAllChildrenSelected(true);
		parentNode.setSelected(false);

		int i;

		for ( i = 0; i < node.getChildCount(); i++) {
			childPath = parentPath.pathByAddingChild(node.getChildAt(i));
			childNode = nodesMap.get(childPath);

			if (!childNode.allChildrenSelected()) {
				parentNode.setAllChildrenSelected(false);
			}

			if (childNode.isSelected()) {
				parentNode.setSelected(true);
			}

		}

		// Recurses up to the root, so every ancestor is recomputed after the one below it.
		updatePredecessorsWithCheckMode(parentPath, checkMode);
	}

	// Recursively sets the check state of the node at the given path and of all its descendants
	private void checkSubTree(TreePath tp, boolean checkMode) {

		int i;
		ICheckBoxTreeNode<V> node = nodesMap.get(tp);

		if (node == null) {
			return;
		}

		node.setSelected(checkMode);

		for ( i = 0; i < node.getChildCount(); i++) {
			checkSubTree(tp.pathByAddingChild(node.getChildAt(i)), checkMode);
		}

		// Set after the children so that a leaf's flag equals its own check state.
		node.setAllChildrenSelected(checkMode);
	}

	private TreeNode[] getPath(TreeNode node) {
		return getPathToRoot(node, 0);
	}

	// Recursive method used to get the nodes from the model

	private TreeNode[] getPathToRoot(TreeNode node, int depth) {
		TreeNode[] retNodes;
		if (node == null) {
			if (depth == 0) {
				return null;
			} else {
				retNodes = new TreeNode[depth];
			}
		} else {
			depth++;
			retNodes = getPathToRoot(node.getParent(), depth);
			retNodes[retNodes.length - depth] = node;
		}
		return retNodes;
	}

	// //////////////// Events ////////////////

	public class CheckChangeEvent extends EventObject {

		private static final long serialVersionUID = -8100230309044193368L;

		public CheckChangeEvent(Object source) {
			super(source);
		}
	}

	public interface CheckChangeEventListener<V> extends EventListener {
		void checkStateChanged(JCheckBoxTree<V>.CheckChangeEvent event);
	}

	public void addCheckChangeEventListener(CheckChangeEventListener listener) {
		listenerList.add(CheckChangeEventListener.class, listener);
	}

	public void removeCheckChangeEventListener(CheckChangeEventListener listener) {
		listenerList.remove(CheckChangeEventListener.class, listener);
	}

	/**
	 * The listener array holds class and listener pairs, so the listener for a matching class is
	 * at i + 1.
	 */
	private void fireCheckChangeEvent(JCheckBoxTree<V>.CheckChangeEvent evt) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Notify those that are interested in this event
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == CheckChangeEventListener.class) {
				((CheckChangeEventListener<V>) listeners[i + 1]).checkStateChanged(evt);
			}
		}
	}

}
