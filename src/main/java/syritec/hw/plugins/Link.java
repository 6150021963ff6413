/*
 * Declares what a generated link must do: name and create its terminal, take in a channel's wires,
 * and emit its hardware into a module.
 */
package syritec.hw.plugins;

import java.util.List;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Wire;
import syritec.util.Pair;

public interface Link {
    public String getTerminalName();
    public boolean createTerminal(Dynamic.Branch parent, Dynamic.Branch child);
    public boolean aggregateChannel(Channel channel, List<Pair<Dynamic_Wire,Boolean>> wires, boolean invert, String name);

    public boolean generate(Dynamic.Branch module);
}
