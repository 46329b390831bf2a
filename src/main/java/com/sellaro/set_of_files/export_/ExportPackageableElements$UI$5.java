package com.sellaro.set_of_files.export_;

import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import gautosar.ggenericstructure.ginfrastructure.GPackageableElement;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Export selection tree: every identifiable is shown, but only packageable elements can be
 * checked, so containers act as grouping nodes.
 */
class ExportPackageableElements$UI$5 extends AutoGrayedTreeField<GIdentifiable> {
	final ExportPackageableElements.UI ui;
	ExportPackageableElements$UI$5(ExportPackageableElements.UI ui,String name) {
		super(name);
		this.ui=ui;
	}
	protected int getDefaultStyle() {
		return SWT.BORDER;
	}
	@Override
	public List<GIdentifiable> getChildren(GIdentifiable element) {
		return ui.getChildren(element, true);
	}
	@Override
	protected Collection<GIdentifiable> getChildrenFast(GIdentifiable element) {
		return ui.getChildren(element, false);
	}
	public GIdentifiable getParent(GIdentifiable element) {
		// Parent is the representative of the container, not the container itself; a missing or
		// non-identifiable container makes the element a root.
		return (element.eContainer() instanceof GIdentifiable ? ui.util.getRepresentative((GIdentifiable)element.eContainer()) : null);
	}
	@Override
	public boolean isCheckableElement(GIdentifiable element) {
		return element instanceof GPackageableElement;
	}
	public String getText(int colIndex, GIdentifiable element) {
		// Columns are 0 short name, 1 metaclass name, 2 resource file name, 3 project-relative
		// folder; any other index yields an empty string.
		switch (colIndex) { 
		case 0 : return element.gGetShortName();
		case 1 : return (element.eClass().getName());
		case 2 : 
			Resource r = element.eResource();
			return r.getURI().lastSegment();
		case 3 : 
			IFile f=WorkspaceSynchronizer.getFile(element.eResource());
			return f.getParent().getProjectRelativePath().toString();
		default : return "";
		}
	}
	public Image getImage(GIdentifiable element) {
		return ui.labelProvider.getImage(element);
	}

}
