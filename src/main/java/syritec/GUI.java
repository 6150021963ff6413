package syritec;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import syritec.config.Command;
import syritec.config.Config;
import syritec.config.Option;
import syritec.error.Handler;
import syritec.error.LogTextGUI;
import syritec.error.Logger;
import syritec.error.Message;
import syritec.error.StringLocation;

/**
 * The main window: a panel per command of the configuration, each run by its GO button on a thread
 * of its own, above the messages the commands log.
 */
public class GUI extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * @param config checked configuration, its commands resolved.
	 * @param logger the messages of the commands run from the window; it gets the window's log.
	 */
	public GUI(final Config config, final Logger logger) {
		super(config.getTitle());

		final LogTextGUI log = new LogTextGUI();
		log.setEditable(false);
		// Commands log from their own threads, and the text area is Swing's, so the lines are
		// appended on the event thread.
		logger.addHandler(new Handler() {
			@Override
			public void log(final Message message) {
				SwingUtilities.invokeLater(() -> log.log(message));
			}

			@Override
			public void log(Collection<? extends Message> messages) {
				for (Message message : messages)
					log(message);
			}
		});

		JPanel commands = new JPanel();
		commands.setLayout(new BoxLayout(commands, BoxLayout.PAGE_AXIS));

		// The options every command reads (not its arguments) come first, in the configuration's order.
		JPanel options = new JPanel(new SpringLayout());
		int rows = 0;
		for (Option option : config.getOptions()) {
			if (!option.hidden) {
				options.add(new JLabel(option.getLabel() == null ? "" : option.getLabel() + ": ", JLabel.TRAILING));
				options.add(option.getComponent());
				++rows;
			}
		}
		if (rows > 0) {
			options.setBorder(BorderFactory.createTitledBorder("Options"));
			makeCompactGrid(options, rows, 2, 6, 6, 6, 6, null);
			commands.add(options);
		}

		List<Command> sorted = new ArrayList<Command>(config.getCommands());
		sorted.sort(Comparator.comparing(command -> command.name));
		for (final Command command : sorted) {
			commands.add(command.getPanel());
			command.getGoButton().addActionListener(
					event -> command.thread(config, logger, new StringLocation("window"), false).start());
		}

		JScrollPane logPane = new JScrollPane(log);
		logPane.setPreferredSize(new Dimension(600, 200));
		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(commands), logPane));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
	}

	/**
	 * Lays the components of a SpringLayout container out in a grid, row by row, each column as wide
	 * as its widest component and each row as high as its highest, and sizes the container to
	 * hold them.
	 * 
	 * @param parent container with a SpringLayout, holding rows * cols components.
	 * @param initialX left margin.
	 * @param initialY top margin.
	 * @param xPad space between columns.
	 * @param yPad space between rows.
	 * @param minimumWidths width each column has at least, or null.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad,
			int[] minimumWidths) {
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initialX);
		for (int col = 0; col < cols; col++) {
			Spring width = Spring.constant(minimumWidths == null ? 0 : minimumWidths[col]);
			for (int row = 0; row < rows; row++)
				width = Spring.max(width, cell(parent, layout, row, col, cols).getWidth());
			for (int row = 0; row < rows; row++) {
				SpringLayout.Constraints constraints = cell(parent, layout, row, col, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(col + 1 < cols ? xPad : initialX)));
		}

		Spring y = Spring.constant(initialY);
		for (int row = 0; row < rows; row++) {
			Spring height = Spring.constant(0);
			for (int col = 0; col < cols; col++)
				height = Spring.max(height, cell(parent, layout, row, col, cols).getHeight());
			for (int col = 0; col < cols; col++) {
				SpringLayout.Constraints constraints = cell(parent, layout, row, col, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(row + 1 < rows ? yPad : initialY)));
		}

		// The container ends where the last column and row (with the margin) end.
		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
	}

	private static SpringLayout.Constraints cell(Container parent, SpringLayout layout, int row, int col, int cols) {
		Component component = parent.getComponent(row * cols + col);
		return layout.getConstraints(component);
	}
}
