// Stand-in for the host's perspective (not served); see README.
package stubs.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The model explorer beside the editor area (compare editors).
 */
public class HostPerspective implements IPerspectiveFactory {
	public static final String ID = "stubs.host.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.addView(ModelExplorer.ID, IPageLayout.LEFT, 0.5f, layout.getEditorArea());
	}
}
