package syritec.hw.marshal;

import java.util.List;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Generate;
import syritec.hw.Expression;
import syritec.tree.Node;
import syritec.util.Pair;

/**
 * Builds the hardware that packs a message into bits (marshal) and unpacks it (unmarshal); a
 * message's parts are the children. generate() runs before either direction.
 */
public interface Marshal extends Node<String, Marshal, MarshalBranch> {

	public int getMaximumDataWidth();

	public int getMaximumTagWidth();

	/**
	 * The width the message takes in bits, valid after generate().
	 */
	public Expression getConstantWidth();

	/**
	 * The width of the data actually carried, valid after generateMarshal().
	 */
	public Expression getActualWidth();

	public Expression getTagWidth();

	public int getTagWidthInt();

	public boolean isVariableWidth();

	/**
	 * Adds the declarations this message needs to dynamicsList, or under generate when there is
	 * one.
	 */
	public void generate(List<Dynamic> dynamicsList, Dynamic_Generate generate);

	/**
	 * Each tag pattern reachable through this message with the width of what it carries; null when
	 * the message has no tag.
	 */
	public Pair<Expression, Integer>[] getTagToWidth();

	/**
	 * Adds the hardware that splits source into this message's parts.
	 */
	public void generateUnmarshal(boolean remarshal, Expression source, List<Dynamic> dynamicsList, Dynamic_Generate generate);

	/**
	 * Adds the hardware that joins this message's parts, and returns the joined bits.
	 */
	public Expression generateMarshal(boolean remarshal, Expression addedWidth, Expression widthWidth, List<Dynamic> dynamicsList,
			Dynamic_Generate generate);

}
