/*
 * Describes a channel that lists wires by type and name, reports its added width, and builds
 * output ports from tag, data and clear and input ports that return an expression.
 */
package syritec.hw.plugins;

import java.util.List;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Expression;
import syritec.util.Pair;

public interface Channel {

	public List<Pair<Dynamic_Wire, Boolean>> getWires(Dynamic_Wire.Type type, String name);
	
	public int getAddedWidth();

	public boolean generateOutputPort(Dynamic.Branch root, String name, Expression clock, Expression switchClock,
			int tagValue, int tagWidth, Expression data, Expression clear);
	
	public Expression generateInputPort(Dynamic.Branch root, String name,
			Expression clock, Expression switchClock);
	
}
