// Stand-in for the Geensys pluglet action script API (not served); see README.
package com.geensys.ecl.pluglet.scripting.iscript;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

/**
 * A user job contributed to the host's menus.
 */
public interface IActionScript {

	void initialize(ActionScriptContext context);

	void release(ActionScriptContext context);

	boolean run(ActionScriptContext context);

	boolean isActivable(ActionScriptContext context);
}
