package syritec.hw;

import syritec.hw.plugins.Engine;
import syritec.hw.plugins.External;
import syritec.hw.plugins.ModuleLibrary;
import syritec.util.Pair;

/**
 * The transform of the map itself: the top module, named after the map. It instantiates the module
 * of the map's unit, gives the externals of the design their wires at the top (the pins) and takes
 * its clock and reset from the platform's engine, or else as its ports __Clock and __Reset.
 */
public abstract class TransformMapRoot extends TransformHierarchical {
	private final Engine engine;
	private final ModuleLibrary library;

	protected TransformMapRoot(Engine _engine, ModuleLibrary _library) {
		super(null);
		engine = _engine;
		library = _library;
		place = External.Place.MapRoot;
	}

	/**
	 * The engine's expressions are the clock and the reset; an engine giving none leaves the ports.
	 */
	@Override
	protected void clocks() {
		Pair<Expression, Expression> generated = (engine == null) ? null : engine.generate(module, library);
		if ((generated == null) || (generated.a == null) || (generated.b == null)) super.clocks();
		else {
			clock = generated.a;
			reset = generated.b;
		}
	}

	/**
	 * The name of the top module; known from Start on.
	 */
	public String getDesignRoot() {
		return (module == null) ? null : module.getName();
	}
}
