// Stand-in for EMF Compare 1.x's diff metamodel (not served); see README.
package org.eclipse.emf.compare.diff.metamodel;

import java.util.Date;

import org.eclipse.emf.compare.match.metamodel.MatchModel;

/**
 * The result of the comparison of two resources.
 */
public interface ComparisonResourceSnapshot extends ComparisonSnapshot {

	void setDate(Date date);

	void setDiff(DiffModel diff);

	void setMatch(MatchModel match);

	DiffModel getDiff();

	MatchModel getMatch();
}
