// Stand-in for the Geensys SWT action API (not served); see README.
package com.geensys.swt.actions;

import org.eclipse.swt.graphics.Image;

/**
 * An action contributed to a field. Style bits: 1 pop-up menu, 2 push button beside the field,
 * 4 tool bar, 8 default action (double-click), 32 toggle, 128 separator.
 */
public interface Action {

	String getLabel();

	String getToolTip();

	Image getImage();

	int getStyle();

	boolean hasStyle(int bit);

	/**
	 * 1 = available; 3 = shown but disabled.
	 */
	int getVisibility();

	/**
	 * Checked state of a toggle action (style bit 32).
	 */
	boolean getBooleanState();

	void run();

	/**
	 * Base implementation: every method can be overridden.
	 */
	public static class Stub implements Action {
		private String label;
		private Image image;
		private int style;

		public Stub(String label, Image image, int style) {
			this.label = label;
			this.image = image;
			this.style = style;
		}

		public Stub(int style) {
			this(null, null, style);
		}

		/**
		 * Pop-up menu and tool bar (a text tool item when there is no image).
		 */
		public Stub(String label) {
			this(label, null, 5);
		}

		public void setLabel(String label) {
			this.label = label;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getToolTip() {
			return label;
		}

		@Override
		public Image getImage() {
			return image;
		}

		@Override
		public int getStyle() {
			return style;
		}

		@Override
		public boolean hasStyle(int bit) {
			return (style & bit) != 0;
		}

		@Override
		public int getVisibility() {
			return 1;
		}

		@Override
		public boolean getBooleanState() {
			return false;
		}

		@Override
		public void run() {
		}
	}
}
