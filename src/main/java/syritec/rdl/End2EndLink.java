package syritec.rdl;

import java.util.Vector;

/**
 * The leaf terminals joined from end to end by the links of a platform hierarchy; every terminal
 * on it points to it.
 */
public class End2EndLink extends Vector<Terminal> {
	private static final long serialVersionUID = 1L;

	public End2EndLink(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Adds a terminal of the link's group to the end-to-end link another member of the group is
	 * already on, or to a new one.
	 */
	public static void connect(Dynamic_Link link, Terminal terminal) {
		for (Terminal member : link.getTerminalGroup()) {
			End2EndLink joined = ((AbstractTerminal.DefaultActual) member.getTerminalActual()).end2EndLink;
			if (joined != null) {
				connect(joined, terminal);
				return;
			}
		}
		connect(new End2EndLink(link.getTerminalGroup().size()), terminal);
	}

	/**
	 * Adds the terminal, and any end-to-end link it is on already, to link.
	 */
	public static void connect(End2EndLink link, Terminal terminal) {
		if (!(terminal.getTerminalActual() instanceof AbstractTerminal.DefaultActual)) return;
		End2EndLink old = ((AbstractTerminal.DefaultActual) terminal.getTerminalActual()).end2EndLink;
		if (!link.contains(terminal)) link.add(terminal);
		if ((old != null) && (old != link)) for (Terminal member : old) if (!link.contains(member)) link.add(member);
		for (Terminal member : link) ((AbstractTerminal.DefaultActual) member.getTerminalActual()).end2EndLink = link;
	}

	/**
	 * The external typing the links of its terminals, or null when none is typed.
	 */
	public Dynamic_External getType() {
		for (Terminal terminal : this) {
			AbstractTerminal.DefaultActual actual = (AbstractTerminal.DefaultActual) terminal.getTerminalActual();
			for (Dynamic_Link link : new Dynamic_Link[] {actual.lowerLink, actual.upperLink}) if ((link != null) && (link.getType() != null)) return link.getType();
		}
		return null;
	}
}
