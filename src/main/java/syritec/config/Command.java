package syritec.config;

import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import syritec.GUI;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;
import syritec.xml.CData;
import syritec.xml.Element;

/**
 * A command in the configuration file.
 * 
 * <p>
 * Each command corresponds to a <code>&lt;command/&gt;</code> XML element in the configuration file, providing the user with
 * functionality as opposed to merely options.
 */
public abstract class Command
{
	/** Type of command (transform or arbitrary). */
	public enum Type
	{
		/** Transform commands open input and transform it to an output. */
		Transform,

		/** Arbitrary commands simply invoke a class. */
		Arbitrary
	}

	/**
	 * When an command is started by the user in the GUI, a new {@link Runner thread} is started.
	 * This {@link Thread thread} wraps around an invocation of the containing {@link Command}.
	 */
	private class Runner extends Thread
	{
		/** Configuration data. */
		private final Config config;

		/** Error manager. */
		private final Logger logger;

		/** Where the command was invoked. */
		private final Location location;

		/** When <code>true</code>, assertions are enabled (meant for debugging). */
		private final boolean debug;

		/**
		 * Wraps an {@link Command invocation} of the containing {@link Command} in a {@link Thread}.
		 * 
		 * @param _config configuration data.
		 * @param _logger error manager.
		 * @param _location where the command was invoked.
		 * @param _debug when <code>true</code>, assertions are enabled (meant for debugging).
		 */
		public Runner(final Config _config, final Logger _logger, final Location _location, final boolean _debug)
		{
			config = _config;
			logger = _logger;
			location = _location;
			debug = _debug;
		}

		/* Overrides Thread.run() */
		@Override
		public void run()
		{
			// Runs on this thread and discards the boolean result, so failures surface only
			// through the logger. thread() only constructs the Runner; the caller has to start()
			// it.
			invoke(config, logger, location, debug);
		}
	}

	/** Symbolic name in the configuration file. */
	public final String name;

	/** Location where this command is defined in the configuration file. */
	public final Location location;

	/** User visible description. */
	public final String help;

	/** Label of the GO button. */
	public final String text;

	/** Container for a label (and element name) and a value (and in some cases, location). */
	protected OrderedHashMap<String, Option> arguments;

	/** Component containing the GO button and arguments. */
	private JPanel panel = null;

	/** The GO button. */
	private JButton goButton = null;

	/**
	 * Create an abstract object corresponding to a <code>&lt;command/&gt;</code> element.
	 * 
	 * @param xml <code>&lt;command/&gt;</code> XML element.
	 * @param handler error manager.
	 * @param _arguments command-arguments.
	 */
	protected Command(final Element xml, final Handler handler, final List<Option> _arguments)
	{
		/* Construct. */
		name = xml.extractAttribute("name");
		location = xml.getLocation();
		// A missing name is logged but construction carries on with name left null.
		if (name == null)
		{
			handler.log(new DefaultMessage(xml.getLocation(), new UnresolvedMessageClass("ConfigOptionUnnamed")));
		}

		text = xml.extractAttribute("text");
		// Only the first child of <help> is read, and its value is cast to CData, so help text
		// must be a character-data child.
		Element help_ = (Element) xml.get("help[null]");
		if ((help_ != null) && (help_.firstElement() != null))
		{
			help = ((CData) help_.firstElement().getValue()).getValue();
		}
		else
		{
			help = null;
		}

		// A null list still leaves an empty map, so later code can read and add to arguments
		// without a null check.
		if (_arguments != null)
		{
			/* ... and populate the options. */
			arguments = new OrderedHashMap<String, Option>(_arguments.size());
			for (final Option option : _arguments)
			{
				arguments.put(option.name, option);
			}
		}
		else
		{
			arguments = new OrderedHashMap<String, Option>(1);
		}
	}

	/**
	 * A command's settings are defiend in a <code>&lt;command/&gt;</code> element.
	 * 
	 * {@link CommandTransform} or {@link CommandArbitrary} will be instantiated as required,
	 * both extending {@link Command}.<br>
	 * 
	 * @param _xml <code>&lt;command></code> XML element.
	 * @param _handler error manager.
	 * @param _arguments command-arguments.
	 * @param _inputName previously resolved input-name.
	 * @param _transformPairs previously resolved and augmented list of <type, actual definitions>.
	 * @param _outputName previously resolved output-name.
	 * @return extention of {@link Command} appropriate for the configuration.
	 */
	public static Command create(final Element _xml, final Handler _handler,
		final List<Option> _arguments, final String _inputName,
		final List<Pair<String, Map<String, Pair<Location, String>>>> _transformPairs,
		final String _outputName)
	{
		final String className = _xml.extractAttribute("class");
		// The class attribute alone picks the subtype. Without it the command is a transform; with
		// it, the input, transform and output names are not passed on.
		if (className == null)
		{
			return new CommandTransform(_xml, _handler, _arguments, _inputName, _transformPairs, _outputName);
		}
		else
		{
			return new CommandArbitrary(_xml, _handler, _arguments);
		}
	}

	/**
	 * Get the GUI component corresponding to this object.
	 * 
	 * @return {@link JPanel Panel} contining a {@link JPanel Label, Widget} for each {@link #arguments argument}
	 * and the GO {@link JButton}.
	 */
	public JPanel getPanel()
	{
		// Either accessor builds both the panel and the GO button in one createGUI call, so both
		// always belong to the same widget set.
		if (panel == null)
		{
			createGUI();
		}

		return panel;
	}

	/**
	 * Resolve this command.
	 * 
	 * @param config configuration data.
	 * @param handler error manager.
	 * @return <code>true</code> on success, otherwise <code>false</code>.
	 */
	public abstract boolean resolve(final Config config, final Handler handler);

	/**
	 * Fetch the {@link JButton} that invokes this {@link Command}.
	 * 
	 * @return the {@link JButton} that invokes this {@link Command}.
	 */
	public JButton getGoButton()
	{
		if (goButton == null)
		{
			createGUI();
		}

		return goButton;
	}

	/**
	 * Retrieve the named argument.
	 * 
	 * @param name name of the argument of interest.
	 * @return the argument of interest, or <code>null</code> if nonexistant.
	 */
	public Option getArgument(final String name)
	{
		return arguments.get(name);
	}

	/**
	 * Retrieve the argument at the given position.
	 * 
	 * @param index index of the argument of interest.
	 * @return the argument of interest.
	 */
	public Option getArgument(final int index)
	{
		return arguments.get(index).getValue();
	}

	/**
	 * Retrieve the value of every defined argument.
	 * 
	 * @return values for the arguments, keyed by their symbolic names.
	 */
	public Map<String, Pair<Location, Object>> getArgumentActuals()
	{
		// Takes a snapshot of each option's current value. Each option is also stored as the
		// Location of its pair. The result is a HashMap, so argument order is not kept.
		final Map<String, Pair<Location, Object>> retVal = new HashMap<String, Pair<Location, Object>>(
			arguments.size());

		for (final Option option : arguments.values())
		{
			retVal.put(option.name, new Pair<Location, Object>(option, option.getValue()));
		}

		return retVal;
	}

	/**
	 * Retrieve the collection of {@link Option arguments}.
	 * 
	 * @return the collection of {@link Option arguments}
	 */
	public Collection<Option> getArguments()
	{
		return arguments.values();
	}

	/**
	 * Retrieve this object's user visible name/label.
	 * 
	 * @return this object's user visible name/label.
	 */
	public String getLabel()
	{
		if (text == null)
		{
			// With no text attribute, the name is shown with only its first letter upper-case,
			// e.g. "compile" becomes "Compile" and "RUN" becomes "Run".
			return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
		}
		else
		{
			return text;
		}
	}

	/**
	 * Type of this command (transform or arbitrary execution).
	 * 
	 * @return the type of this command (transform or arbitrary execution).
	 */
	public abstract Type getType();

	/**
	 * Create a {@link Thread} that will invoke this command.
	 * 
	 * @param _config configuration data.
	 * @param _logger error manager.
	 * @param _location where the command was invoked.
	 * @param _debug when <code>true</code>, assertions are enabled (meant for debugging).
	 * @return a{@link Thread} that will invoke this command.
	 */
	public Thread thread(final Config _config, final Logger _logger, final Location _location,
		final boolean _debug)
	{
		return new Runner(_config, _logger, _location, _debug);
	}

	/**
	 * Invoke this command.
	 * 
	 * @param _config configuration data.
	 * @param _logger error manager.
	 * @param _location where the command was invoked.
	 * @param _debug when <code>true</code>, assertions are enabled (meant for debugging).
	 * @return <code>true</code> on success, otherwise <code>false</code>.
	 */
	public abstract boolean invoke(final Config _config, final Logger _logger, final Location _location,
		final boolean _debug);

	/**
	 * Generates the Swing GUI widgets for the command, stylizes the components and attaches callbacks.
	 */
	private void createGUI()
	{
		// The panel is a two-column SpringLayout grid, so every row must add exactly two
		// components. A labelled option adds a label and its control. A group of unlabelled
		// options, or the GO row, adds a 1x1 spacer and a horizontal sub-panel. rows counts these
		// pairs for the final grid sizing.
		JPanel subPanel = null;
		int rows = 0;

		panel = new JPanel();
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(getLabel()),
			BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		panel.setLayout(new SpringLayout());

		for (final Option arg : arguments.values())
		{
			// Hidden options get no widget but stay in arguments, so they are still validated and
			// passed on invoke.
			if (arg.hidden)
			{
				continue;
			}

			if (arg.getLabel() == null)
			{
				// Consecutive unlabelled options share one horizontal row until the next labelled
				// option closes the group.
				if (subPanel == null)
				{
					/* Group on some other line... */
					subPanel = new JPanel();
					subPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
					subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.LINE_AXIS));
				}

				subPanel.add(arg.getComponent());
			}
			else
			{
				if (subPanel != null)
				{
					/* Wrap up groups... */
					panel.add(Box.createRigidArea(new Dimension(1, 1)));
					panel.add(subPanel);
					subPanel = null;
					// Each closed group takes one grid row, the spacer in the label column and the
					// sub-panel in the control column.
					++rows;
				}

				/* Label and control... */
				final JLabel label = new JLabel(arg.getLabel() + ": ", JLabel.TRAILING);
				panel.add(label);

				// Links the label to its control, so the label can hand focus to the control.
				label.setLabelFor(arg.getComponent());
				panel.add(arg.getComponent());
				++rows;
			}
		}

		/* Go button... */
		if (subPanel == null)
		{
			// Any unclosed group of unlabelled options is reused here, so trailing unlabelled
			// options sit on the same row as GO.
			subPanel = new JPanel();
			subPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.LINE_AXIS));
		}
		goButton = new JButton((text == null) ? ("Go") : (text));
		subPanel.add(goButton);
		panel.add(Box.createRigidArea(new Dimension(1, 1)));
		panel.add(subPanel);
		subPanel = null;
		// rows must equal the number of component pairs added, or the two-column grid will not
		// match the panel's contents.
		++rows;

		/* Shrink ourselves to the smallest possible... */
		GUI.makeCompactGrid(panel, rows, 2, 6, 6, 6, 6, null);
	}
}
