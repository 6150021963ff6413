/*
 * Plugin that builds hardware under a root branch from clock, switch clock, enable and reset.
 */
package syritec.hw.plugins;

import syritec.hw.Dynamic;
import syritec.hw.Expression;
import syritec.plugins.Plugin;

public interface Builder extends Plugin {
	
	public boolean build(Dynamic.Branch root, Expression clock,
			Expression switchClock, Expression enable, Expression reset);
	
}
