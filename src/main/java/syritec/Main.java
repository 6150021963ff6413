package syritec;

import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import syritec.config.Command;
import syritec.config.Config;
import syritec.config.FullConfig;
import syritec.config.Option;
import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.LogPrinter;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Resource;
import syritec.io.file.Directory;
import syritec.io.file.File;
import syritec.io.jar.ClassResource;
import syritec.util.Helpers;

/**
 * Start of the compiler: loads and checks the configuration (the one beside this class, or the file
 * after -config), then runs the command named on the command line with its name=value arguments,
 * or, with no command, opens the window.
 */
public class Main {
	private static final String TITLE = "Syritec";
	private static final String VERSION = "1.0";

	/**
	 * Tab stops (4 columns each) of the help table: a command's help, and an argument's name and
	 * help.
	 */
	private static final List<Integer> COMMAND_COLUMNS = Arrays.asList(0, 5);
	private static final List<Integer> ARGUMENT_COLUMNS = Arrays.asList(0, 1, 5);

	public static void main(String[] args) {
		final Logger logger = new Logger();
		logger.addHandler(new LogPrinter(System.out));

		Resource configFile = new ClassResource("rdlc.xml", new syritec.io.jar.Package(Main.class.getPackage()));
		int first = 0;
		if (args.length >= 2 && args[0].equals("-config")) {
			java.io.File path = new java.io.File(args[1]).getAbsoluteFile();
			configFile = new File(path.getName(), new Directory(path.getParentFile()));
			first = 2;
		}

		final FullConfig config = new FullConfig(TITLE, VERSION);
		if (!config.load(configFile, logger) || !config.check(logger)) {
			System.exit(1);
		}

		if (first < args.length) {
			System.exit(run(config, args[first], Arrays.asList(args).subList(first + 1, args.length), logger, System.out) ? 0 : 1);
		}

		if (GraphicsEnvironment.isHeadless()) {
			logger.log(new DefaultMessage(new StringLocation("command line"), new UnresolvedMessageClass("MainNoWindow")));
			printCommands(config, System.out);
			System.exit(1);
		}
		SwingUtilities.invokeLater(() -> new GUI(config, logger).setVisible(true));
	}

	/**
	 * Runs a command with name=value arguments; a name is one of the command's arguments or one of
	 * the configuration's options. An unknown name or a bad value is logged and the commands are
	 * listed instead.
	 * 
	 * @return true when the command ran and succeeded.
	 */
	private static boolean run(Config config, String commandName, List<String> arguments, Logger logger, PrintStream out) {
		Location location = new StringLocation("command line");
		Command command = config.getCommand(commandName);
		if (command == null) {
			logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainUnknownCommand"), commandName));
			printCommands(config, out);
			return false;
		}

		boolean valid = true;
		for (String argument : arguments) {
			int equals = argument.indexOf('=');
			String name = equals < 0 ? argument : argument.substring(0, equals);
			Option option = command.getArgument(name) != null ? command.getArgument(name) : config.getOption(name);
			if (equals < 0 || option == null) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainUnknownArgument"), argument, commandName));
				valid = false;
			} else if (!option.setValue(argument.substring(equals + 1), location, logger)) {
				logger.log(new DefaultMessage(location, new UnresolvedMessageClass("MainBadCommandArguments"), option.getValueAsString(),
						option.name, commandName, option.isValid()));
				valid = false;
			}
		}
		if (!valid) {
			printCommands(config, out);
			return false;
		}

		return command.invoke(config, logger, location, false);
	}

	/**
	 * Prints the usage, each command with its help and arguments, then the options.
	 */
	private static void printCommands(Config config, PrintStream out) {
		out.println("Usage: java -jar syritec.jar [-config FILE] [COMMAND [NAME=VALUE ...]]");
		out.println("Without a command the window opens. The commands and their arguments:");
		List<Command> commands = new ArrayList<Command>(config.getCommands());
		commands.sort(Comparator.comparing(command -> command.name));
		for (Command command : commands) {
			Helpers.printTableRow(out, null, Arrays.asList(command.name, command.help == null ? command.getLabel() : command.help), COMMAND_COLUMNS);
			printOptions(command.getArguments(), out);
		}
		if (!config.getOptions().isEmpty()) {
			out.println("Options of every command:");
			printOptions(config.getOptions(), out);
		}
	}

	private static void printOptions(Collection<Option> options, PrintStream out) {
		for (Option option : options) {
			String description = option.getType() + (option.optional ? ", optional" : "") + ". "
					+ (option.help != null ? option.help : option.text != null ? option.text : "");
			Helpers.printTableRow(out, null, Arrays.asList("", option.name, description), ARGUMENT_COLUMNS);
		}
	}
}
