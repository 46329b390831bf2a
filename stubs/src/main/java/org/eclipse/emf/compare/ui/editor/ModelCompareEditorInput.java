// Stand-in for EMF Compare 1.x's compare editor input (not served); see README.
package org.eclipse.emf.compare.ui.editor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.compare.diff.metamodel.ComparisonSnapshot;
import org.eclipse.emf.compare.ui.ModelCompareInput;

/**
 * Compare editor input showing a comparison snapshot.
 */
public class ModelCompareEditorInput extends CompareEditorInput {
	protected ModelCompareInput preparedInput;

	private final ComparisonSnapshot snapshot;

	public ModelCompareEditorInput(ComparisonSnapshot snapshot) {
		super(new CompareConfiguration());
		this.snapshot = snapshot;
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	@SuppressWarnings("deprecation")
	public void save(IProgressMonitor monitor) {
		super.save(monitor);
	}

	@Override
	public void saveChanges(IProgressMonitor monitor) throws CoreException {
		super.saveChanges(monitor);
	}
}
