// Stand-in for EMF Compare 1.x's compare editor input (not served); see README.
package org.eclipse.emf.compare.ui.editor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.compare.diff.metamodel.ComparisonResourceSnapshot;
import org.eclipse.emf.compare.diff.metamodel.ComparisonSnapshot;
import org.eclipse.emf.compare.ui.ModelCompareInput;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Compare editor input showing a comparison snapshot: the differences in the structure pane, the
 * selected difference's left and right elements as text.
 */
public class ModelCompareEditorInput extends CompareEditorInput {
	protected ModelCompareInput preparedInput;

	private final ComparisonResourceSnapshot snapshot;

	public ModelCompareEditorInput(ComparisonSnapshot snapshot) {
		super(new CompareConfiguration());
		this.snapshot = (ComparisonResourceSnapshot) snapshot;
		String left = name(this.snapshot.getMatch().getLeftRoots()), right = name(this.snapshot.getMatch().getRightRoots());
		getCompareConfiguration().setLeftLabel(left);
		getCompareConfiguration().setRightLabel(right);
		setTitle("Compare " + left + " with " + right);
	}

	private static String name(List<EObject> roots) {
		Resource res = roots.isEmpty() ? null : roots.get(0).eResource();
		return res == null ? "?" : res.getURI().toString();
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		preparedInput = new ModelCompareInput(snapshot.getMatch(), snapshot.getDiff());
		// no input: the compare UI says there are no differences
		return preparedInput.hasChildren() ? preparedInput : null;
	}
}
