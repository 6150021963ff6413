/*
 * Gives RDL plugins a base that holds an optional configuration string and Config, with lenient
 * defaults. Setup and resolveExist succeed, and the completeness mask is null. Type matching and
 * unification compare two argument arrays position by position.
 */
package syritec.rdl;

import java.util.Map;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.util.Pair;

public abstract class AbstractPlugin implements Plugin, syritec.plugins.Plugin {
	protected final String	configString;
	protected final Config	config;

	/**
	 * Both fields are final and stay null when a shorter constructor is used.
	 */
	public AbstractPlugin(final String _configString, final Config _config) {
		configString = _configString;
		config = _config;
	}

	public AbstractPlugin(final String _configString) {
		configString = _configString;
		config = null;
	}

	public AbstractPlugin() {
		configString = null;
		config = null;
	}

	/**
	 * Plugins that keep nothing from the command's arguments need no setup.
	 */
	public boolean setup(final Config _config, final Map<String, Pair<Location, Object>> arguments, final Handler handler,
			final boolean debug, final ResourceGroup inputGroup) {
		return true;
	}

	// The default value is null for this function
	public boolean[] getCompleteMask() {
		return null;
	}

	/**
	 * Accepts every dynamic and argument list unless a subclass overrides it.
	 */
	public boolean resolveExist(final Dynamic _dynamic, final Parameter_Value[] arguments,
			final ResolveTable resolveTable, final Location _location) {
		return true;
	}

	/**
	 * Differing lengths give false with no message, unlike unify; otherwise the first position
	 * whose values do not typeMatch ends the check.
	 */
	public boolean typeMatch(final Parameter_Value[] leftArguments,
			final Location leftLocation, final Parameter_Value[] rightArguments,
			final Location rightLocation) {
		if (leftArguments.length != rightArguments.length) {
			return false;
		}

		for (int i = 0; i < leftArguments.length; i++) {
			if (!leftArguments[i].typeMatch(rightArguments[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the length check logs here: arrays of 2 and 3 values log IncompatiblePlugins with both
	 * locations and give false. A failing pair returns false without a message of its own, leaving
	 * any report to that value's unify.
	 */
	public boolean unify(final Parameter_Value[] leftArguments,
			final Location leftLocation, final Parameter_Value[] rightArguments, final Location rightLocation,
			final ResolveTable resolveTable) {
		if (leftArguments.length != rightArguments.length) {
			resolveTable.log(new DefaultMessage(leftLocation,
					new UnresolvedMessageClass("IncompatiblePlugins"),
					leftLocation, rightLocation));
			return false;
		}

		for (int i = 0; i < leftArguments.length; i++) {
			if (!leftArguments[i].unify(rightArguments[i], resolveTable)) {
				return false;
			}
		}

		return true;
	}
}
