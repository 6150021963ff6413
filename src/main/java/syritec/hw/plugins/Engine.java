/*
 * Plugin that generates a pair of expressions for a branch, drawing on a module library.
 */
package syritec.hw.plugins;

import syritec.hw.Dynamic;
import syritec.hw.Expression;
import syritec.plugins.Plugin;
import syritec.util.Pair;

public interface Engine extends Plugin {
	
	public Pair<Expression, Expression> generate(Dynamic.Branch branch,
			ModuleLibrary moduleLibrary);
	
}
