/*
 * Describes a channel that lists wires by type and group, reports its added width, and builds
 * output ports from the marshaled data and the port's strobes and input ports that return the data.
 */
package syritec.hw.plugins;

import java.util.List;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Expression;
import syritec.util.Pair;

public interface Channel {

	public List<Pair<Dynamic_Wire, Boolean>> getWires(Dynamic_Wire.Type type, String groupName);
	
	public int getAddedWidth();

	public boolean generateOutputPort(Dynamic.Branch portModule, String wireSuffix, Expression marshaledData, Expression marshaledWidth,
			int widthWidth, int maxWidth, Expression portWrite, Expression portReady);
	
	public Expression generateInputPort(Dynamic.Branch portModule, String wireSuffix,
			Expression portRead, Expression portReady);
	
}
