/*
 * Builds the hardware for a tagged union message, with each arm a child Marshal. generate() runs
 * each arm's generate, builds this union's tag-to-width table and publishes its constant width as
 * a parameter. generateUnmarshal() splits a source into the tag in the low bits and each arm's
 * data slice above it. generateMarshal() builds a mux keyed on the tag and joins the chosen arm's
 * data with the tag. setTags() and generate() must both run before either marshal direction, since
 * tag, tagWidth and constantWidth are read there.
 */
package syritec.hw.marshal;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Generate;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Mux;
import syritec.hw.Dynamic_Parameter;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_ConstantInt.Bit;
import syritec.hw.Expression_NamedReference;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.Expression_Reference;
import syritec.rdl.Message;
import syritec.rdl.Message_Union;
import syritec.tree.AbstractBranch;
import syritec.util.Helpers;
import syritec.util.Pair;

public class Union extends AbstractBranch<String, Marshal, MarshalBranch>
		implements MarshalBranch {

	private static final long serialVersionUID = 1L;
	/**
	 * Union message whose actual form supplies the maximum data and tag widths, the maximum tag
	 * value and whether any arm has a variable width.
	 */
	private final Message_Union message;
	/**
	 * Expression assigned from the source when unmarshaling and used as the mux select when
	 * marshaling; it stays null until setTags() is called.
	 */
	private Expression tag = null;
	private Expression tagWidth = null;
	private int tagWidthInt = 0;
	/**
	 * Set by generate() to a reference to the __WIDTH_ parameter, or to tagWidth when the union
	 * carries no data.
	 */
	private Expression constantWidth = null;
	/**
	 * Set by generateMarshal() to a width wire when any arm has a variable width, and to
	 * constantWidth otherwise.
	 */
	private Expression actualWidth = null;
	private Dynamic_Parameter widthParameter = null;
	/**
	 * One entry per tag pattern reachable through this union, pairing the pattern with its total
	 * width; it is null until generate() runs.
	 */
	private List<Pair<Expression, Integer>> tagToWidth = null;

	public Union(String _name, Message_Union _message) {
		// The branch is sized from the message node's size(), the same node whose children become
		// the arms.
		super(_name, null, ((Message.Branch) _message.getMessageNode()).size(),
				Marshal.class, MarshalBranch.class);
		message = _message;
	}

	public void setTags(Expression _tag, Expression _tagWidth,
			int _tagWidthInt) {
		tag = _tag;
		tagWidth = _tagWidth;
		tagWidthInt = _tagWidthInt;
	}

	@Override
	public int getMaximumDataWidth() {
		return message.getMessageActual().getMaxDataWidth();
	}

	@Override
	public int getMaximumTagWidth() {
		return message.getMessageActual().getMaxTagWidth();
	}

	@Override
	public Expression getConstantWidth() {
		return constantWidth;
	}

	@Override
	public Expression getActualWidth() {
		return actualWidth;
	}

	@Override
	public Expression getTagWidth() {
		return tagWidth;
	}

	@Override
	public int getTagWidthInt() {
		return tagWidthInt;
	}

	@Override
	public boolean isVariableWidth() {
		return message.getMessageActual().isVariableWidth();
	}

	@Override
	public void generate(List<Dynamic> dynamicsList, Dynamic_Generate generate) {
		tagToWidth = new Vector<Pair<Expression, Integer>>(size());
		// Bits needed for this union's own tag values; arms that are unions add their own tag bits
		// above these.
		int localTagWidth = Helpers.bitwidth(message.getMaxTag());
		// Generate each marshal
		for (Map.Entry<String, Marshal> entry : this) {
			entry.getValue().generate(dynamicsList, generate);
			// Tag bits left unused by this arm's nested tags, so every pattern fills
			// getMaximumTagWidth(). Example: maximum tag width 6, local width 2 and an arm maximum
			// of 3 give padding 1.
			int padding = getMaximumTagWidth() - localTagWidth
					- entry.getValue().getMaximumTagWidth();
			// An arm that is itself a union contributes each of its patterns, padded at the top
			// with don't-care bits and followed by this arm's __TAG_ name in the low bits. Its
			// width grows by localTagWidth.
			if (entry.getValue().getTagToWidth() != null) {
				for (Pair<Expression, Integer> pair : entry.getValue()
						.getTagToWidth()) {
					Expression entryTag = pair.a;
					if (padding > 0) {
						entryTag = new Expression_Operation(
								Operation.Concatenate,
								new Expression_Operation(
										Operation.Replicate,
										new Expression_ConstantInt(padding),
										new Expression_ConstantInt(
												new Bit[] { Bit.DontCare },
												null, true)), entryTag);
					}
					tagToWidth.add(new Pair<Expression, Integer>(
							new Expression_Operation(Operation.Concatenate,
									entryTag, new Expression_NamedReference(
											"__TAG_" + entry.getKey())),
							pair.b + localTagWidth));
				}
			} else {
				// A plain arm contributes a single pattern, its own padded __TAG_ name, with width
				// equal to its maximum data width plus localTagWidth.
				Expression entryTag = new Expression_NamedReference("__TAG_"
						+ entry.getKey());
				if (padding > 0) {
					entryTag = new Expression_Operation(
							Operation.Concatenate,
							new Expression_Operation(Operation.Replicate,
									new Expression_ConstantInt(padding),
									new Expression_ConstantInt(
											new Bit[] { Bit.DontCare },
											null, true)),
							entryTag);
				}
				tagToWidth.add(new Pair<Expression, Integer>(entryTag, entry
						.getValue().getMaximumDataWidth() + localTagWidth));
			}
		}
		// Generate parameter/custom width if identified
		if (getMaximumDataWidth() != 0) {
			// The full width is the maximum data width plus the maximum tag width, for example 8 +
			// 3 = 11, and it is published as the parameter __WIDTH_<name>. constantWidth is then
			// replaced by a reference to that parameter, so later wires are sized by name. With no
			// data, the width falls back to tagWidth.
			constantWidth = new Expression_ConstantInt(
					getMaximumDataWidth() + getMaximumTagWidth());
			widthParameter = new Dynamic_Parameter("__WIDTH_" + getName(),
					null, constantWidth, true, "Marshal Group");
			constantWidth = new Expression_Reference(
					widthParameter.getDynamicNode());
			dynamicsList.add(widthParameter);
		} else {
			// No data with this union, use tag width
			constantWidth = tagWidth;
		}
	}

	@Override
	public Pair<Expression, Integer>[] getTagToWidth() {
		// Returns a new array on each call and throws NullPointerException if generate() has not
		// yet run.
		return tagToWidth.toArray(new Pair[0]);
	}

	@Override
	public void generateUnmarshal(boolean remarshal, Expression source,
			List<Dynamic> dynamicsList, Dynamic_Generate generate) {
		// if no data to extract, just tag
		if (getMaximumDataWidth() == 0) {
			// Make tag the source
			Array.storeDynamic(new Dynamic_Logic(tag, source), dynamicsList,
					generate);
			// Generate marshals, ignoring return
			for (Map.Entry<String, Marshal> entry : this) {
				// With no data, the tag takes the whole source, and each arm still unmarshals,
				// from a single don't-care bit, so it can emit its own logic.
				entry.getValue().generateUnmarshal(
						remarshal,
						new Expression_ConstantInt(new Bit[] { Bit.DontCare },
								null, true), dynamicsList,
						generate);
			}
		} else {
			// Create Wire
			Expression dataReference = Array.createWire(
					(remarshal ? "__REMARSHAL_" : "") + getName(),
					Type.Wire, getConstantWidth(), dynamicsList, generate);
			// Assign source to wire
			Array.storeDynamic(new Dynamic_Logic(dataReference, source),
					dynamicsList, generate);
			// Assign Tag
			Array.storeDynamic(new Dynamic_Logic(tag,
					new Expression_Operation(Operation.BitRange,
							dataReference, new Expression_Operation(
									Operation.Minus, tagWidth,
									new Expression_ConstantInt(1)),
							new Expression_ConstantInt(0))), dynamicsList,
					generate);
			// Generate marshals from wire
			for (Map.Entry<String, Marshal> entry : this) {
				// The tag was read from bits [tagWidth-1:0] of the wire, and each arm reads the
				// bits just above it. Example: tagWidth 2 and an arm width of 8 give the slice
				// [9:2].
				Expression upper = new Expression_Operation(
						Operation.Minus,
						new Expression_Operation(Operation.Plus, entry
								.getValue().getConstantWidth(), tagWidth),
						new Expression_ConstantInt(1));
				// Recursion passes remarshal down so that nested wires take the __REMARSHAL_
				// prefix too.
				entry.getValue().generateUnmarshal(remarshal,
						new Expression_Operation(Operation.BitRange,
								dataReference, upper, tagWidth),
						dynamicsList, generate);
			}
		}
	}

	@Override
	public Expression generateMarshal(boolean remarshal, Expression addedWidth,
			Expression widthWidth, List<Dynamic> dynamicsList,
			Dynamic_Generate generate) {
		// If any arm is variable width, this is variable width
		if (isVariableWidth()) {
			// The width wire is driven later from the low widthWidth bits of the mux output; a
			// remarshal has its own, as it has its own mux.
			actualWidth = Array.createWire(
					(remarshal ? "__REMARSHALWIDTHWIRE_" : "__WIDTHWIRE_")
							+ getName(), Type.Wire, widthWidth, dynamicsList, generate);
		} else {
			// This relies on generate() having set constantWidth.
			actualWidth = constantWidth;
		}
		// Check for no data
		if (getMaximumDataWidth() == 0) {
			// Return tag
			return tag;
		} else {
			// Create wire that has combined width for this union
			Expression dataReference = Array.createWire(
					(remarshal ? "__REMARSHAL_" : "") + getName(),
					Type.Wire, getConstantWidth(), dynamicsList, generate);
			// Create width inclusive of max tag width
			Expression muxWireWidth = new Expression_ConstantInt(
					getMaximumDataWidth() + getMaximumTagWidth()
							- Helpers.bitwidth(message.getMaxTag()));
			// The mux carries everything except this union's own tag, which is joined on
			// separately. A length field is added when the width varies. Example: data 8, maximum
			// tag 3 and local tag 2 give 9 bits, and widthWidth 4 makes 13.
			if (isVariableWidth()) {
				muxWireWidth = new Expression_Operation(Operation.Plus,
						muxWireWidth, widthWidth);
			}
			// Create mux inputs wire
			Expression muxReference = Array
					.createWire(
							(remarshal ? "__REMARSHALMUX_" : "__MUX_")
									+ getName(), Type.Reg, muxWireWidth,
							dynamicsList, generate);
			// Create mux dynamic
			Dynamic_Mux mux = new Dynamic_Mux((remarshal ? "Remarshal " : "Marshal ")
					+ getName(), null, muxReference, tag);
			// The mux drives muxReference selected by tag; its cases are the Dynamic_Logic nodes
			// created later under its node.
			Array.storeDynamic(mux, dynamicsList, generate);
			// If variable width, assign carved data + length
			if (isVariableWidth()) {
				// The length field is stripped from the low end. With a 13-bit mux and widthWidth
				// 4, bits [12:4] joined with the tag become the data, and bits [3:0] drive
				// actualWidth.
				Array.storeDynamic(
						new Dynamic_Logic(
								dataReference,
								new Expression_Operation(
										Operation.Concatenate,
										new Expression_Operation(
												Operation.BitRange,
												muxReference,
												new Expression_Operation(
														Operation.Minus,
														muxWireWidth,
														new Expression_ConstantInt(
																1)), widthWidth),
										tag)), dynamicsList, generate);
				// Assign length
				Array.storeDynamic(
						new Dynamic_Logic(
								actualWidth,
								new Expression_Operation(
										Operation.BitRange,
										muxReference,
										new Expression_Operation(
												Operation.Minus,
												widthWidth,
												new Expression_ConstantInt(1)),
										new Expression_ConstantInt(0))),
						dynamicsList, generate);
			} else {
				// Else, assign longer mux concat tag
				Array.storeDynamic(
						new Dynamic_Logic(dataReference,
								new Expression_Operation(
										Operation.Concatenate, muxReference,
										tag)), dynamicsList, generate);
			}
			// Generate each marshal and assign it to its mux port
			for (Map.Entry<String, Marshal> entry : this) {
				// Generate marshaled expression
				Expression entryData = entry.getValue().generateMarshal(
						remarshal, addedWidth, widthWidth, dynamicsList,
						generate);
				// If variable width, must be right aligned and width
				// appended
				if (isVariableWidth()) {
					// Pad in front of marshaled data to left align with widest
					int padding = getMaximumDataWidth()
							- entry.getValue().getMaximumDataWidth();
					// Get the ports width
					Expression entryWidth = entry.getValue()
							.getActualWidth();
					// If compile time constant, create a wire
					if (entry.getValue().getActualWidth().isConstant()) {
						// A constant arm width is given its own widthWidth-bit wire,
						// __WIDTHWIRE_<key> (__REMARSHALWIDTHWIRE_<key> for a remarshal), so the
						// width field appended to the data is a signal of fixed size.
						dynamicsList.add(new Dynamic_Wire((remarshal ? "__REMARSHALWIDTHWIRE_" : "__WIDTHWIRE_")
								+ entry.getKey(), null, Type.Wire,
								widthWidth, "Marshal Group"));
						entryWidth = new Expression_NamedReference(
								(remarshal ? "__REMARSHALWIDTHWIRE_" : "__WIDTHWIRE_") + entry.getKey());
						dynamicsList.add(new Dynamic_Logic(entryWidth, entry
								.getValue().getActualWidth()));
					}
					// Padding is the gap between the widest arm and this arm; for example, 8 and 5
					// give 3 don't-care bits in front.
					if (padding > 0) {
						// Append width
						if ((entry.getValue().getMaximumDataWidth() == 0)
								&& (entry.getValue().getMaximumTagWidth() == 0)) {
							// An arm with neither data nor nested tag adds no bits of its own, so
							// only the padding and its width make up the case value.
							entryData = new Expression_Operation(
									Operation.Concatenate,
									new Expression_Operation(
											Operation.Replicate,
											new Expression_ConstantInt(padding),
											new Expression_ConstantInt(
													new Bit[] { Bit.DontCare },
													null, true)), entryWidth);
						} else {
							// Data sits between the padding and the width field, which keeps the
							// length in the low widthWidth bits that were read back above.
							entryData = new Expression_Operation(
									Operation.Concatenate,
									new Expression_Operation(
											Operation.Replicate,
											new Expression_ConstantInt(padding),
											new Expression_ConstantInt(
													new Bit[] { Bit.DontCare },
													null, true)), entryData,
									entryWidth);
						}
					} else {
						// Append width
						entryData = new Expression_Operation(
								Operation.Concatenate, entryData, entryWidth);
					}
				}
				// Assign mux port with this entry.
				new Dynamic_Logic(
						null,
						(Dynamic.Branch) mux.getDynamicNode(),
						new Expression_NamedReference("__TAG_" + entry.getKey()),
						entryData);
			}
			// Default mux case: all bits don't care
			new Dynamic_Logic(
					null,
					(Dynamic.Branch) mux.getDynamicNode(),
					null,
					new Expression_Operation(Operation.Replicate, muxWireWidth,
							new Expression_ConstantInt(
									new Bit[] { Bit.DontCare }, null, true)));
			// The caller receives the wire holding the mux output joined with the tag, sized by
			// constantWidth.
			return dataReference;
		}
	}
}
