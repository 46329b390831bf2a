// Stand-in for the Artop ECL transactional code block (not served); see README.
package org.artop.ecl.emf.util;

import org.eclipse.core.resources.IProject;

/**
 * Code run inside a transaction of the project's editing domain.
 */
public abstract class CodeBlock<T> {
	private final IProject project;

	public CodeBlock(IProject project) {
		this.project = project;
	}

	public abstract T code();

	/**
	 * Runs {@link #code()} inside a read-write transaction.
	 */
	public T execRW(String label) {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}
