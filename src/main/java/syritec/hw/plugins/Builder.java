/*
 * Plugin that builds hardware under a root branch from clock, reset, start and done.
 */
package syritec.hw.plugins;

import syritec.hw.Dynamic;
import syritec.hw.Expression;
import syritec.plugins.Plugin;

public interface Builder extends Plugin {
	
	public boolean build(Dynamic.Branch root, Expression clock,
			Expression reset, Expression start, Expression done);
	
}
