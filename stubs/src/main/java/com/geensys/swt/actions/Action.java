// Stand-in for the Geensys SWT action API (not served); see README.
package com.geensys.swt.actions;

import org.eclipse.swt.graphics.Image;

/**
 * An action contributed to a field's menu and/or tool bar. Its placement and kind are given by
 * style bits (1 = pop-up menu, 4 = tool bar, 32 = toggle, 128 = separator).
 */
public interface Action {

	String getLabel();

	String getToolTip();

	Image getImage();

	int getStyle();

	boolean hasStyle(int bit);

	/**
	 * 1 = available; 3 = not applicable.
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

		public Stub(String label) {
			// TODO stand-in: the host's default style is unknown (GAPS §A.1)
			this(label, null, 0);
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
