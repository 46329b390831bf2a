package com.sellaro.set_of_files.export_;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.sellaro.set_of_files.utils.AbstractScript;
import com.sellaro.set_of_files.utils.EObjectCopier;
import com.sellaro.set_of_files.utils.ui.AbstractUI;
import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;
import com.sellaro.userattributes.gautosar.UserAttributeMgr;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Job exporting packageable elements. The anonymous classes of {@link UI} are the top-level
 * classes ExportPackageableElements$UI$5 to $9 of this package.
 */
public class ExportPackageableElements extends AbstractScript {

	@Override
	protected void doRun(ActionScriptContext sc) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	protected boolean isInteresting(Object o) {
		return false;
	}

	/**
	 * Dialog: a checkable tree of identifiables where only packageable elements can be checked.
	 */
	static class UI extends AbstractUI {
		AutoGrayedTreeField<GIdentifiable> f_tree;
		Collection<? extends GIdentifiable> init_sel;

		UI(IProject proj, Collection<? extends GIdentifiable> init_sel) {
			super(proj);
			this.init_sel = init_sel;
		}

		/**
		 * Children shown under element, sorted when ordered is true.
		 */
		List<GIdentifiable> getChildren(GIdentifiable element, boolean ordered) {
			throw new UnsupportedOperationException("TODO stand-in");
		}

		@Override
		public void run() {
			throw new UnsupportedOperationException("TODO stand-in");
		}
	}

	/**
	 * Copier of the exported elements; removes the user attributes from the copies when it has
	 * a manager.
	 */
	public static class Copier extends EObjectCopier {
		private static final long serialVersionUID = 1L;

		private final UserAttributeMgr userAttributeMgr;

		/**
		 * @param userAttributeMgr manager of the user attributes to remove, or null to keep them
		 */
		public Copier(UserAttributeMgr userAttributeMgr) {
			this.userAttributeMgr = userAttributeMgr;
		}
	}
}
