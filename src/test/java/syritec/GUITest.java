/*
 * Runs the application through its window. Main starts with no arguments; the test checks that
 * each command in the bundled configuration has a titled panel, fills the Xml command's two file
 * fields and presses Go. It then compares the log text and the written file exactly.
 */
package syritec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.config.FullConfig;
import syritec.error.LogTextGUI;
import syritec.error.Logger;
import syritec.io.jar.ClassResource;

/**
 * The window, opened as Main opens it with no command, used as a user does: paths typed, GO pressed.
 */
class GUITest {
	/**
	 * Depth first, so components nested at any level are found, in the order their containers hold
	 * them.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			if (component instanceof Container) found.addAll(find((Container) component, type));
		}
		return found;
	}

	/**
	 * Matches the label that reads the name followed by ": " and takes the first text field inside
	 * the component it labels; when no label matches, the test fails.
	 */
	private static JTextField field(Container window, String label) {
		for (JLabel candidate : find(window, JLabel.class))
			if (candidate.getText().equals(label + ": ")) return find((Container) candidate.getLabelFor(), JTextField.class).get(0);
		throw new AssertionError("no field " + label);
	}

	@Test
	void goOnTheXmlCommandWritesTheOutputAndShowsSuccess(@TempDir Path dir) throws Exception {
		// Creating a frame without a display would throw, so the test stops here with a clear
		// message.
		assertFalse(GraphicsEnvironment.isHeadless(), "the window needs a display: run the tests under xvfb-run");
		Files.writeString(dir.resolve("in.xml"), "<doc><item name=\"x\"/></doc>");

		Main.main(new String[0]);
		GUI window = null;
		// Polls up to 100 times, sleeping 100 ms after each look, so about ten seconds; if no
		// frame shows, window stays null and the title check fails.
		for (int i = 0; i < 100 && window == null; i++, Thread.sleep(100))
			for (Frame frame : Frame.getFrames())
				if (frame instanceof GUI && frame.isShowing()) window = (GUI) frame;
		final GUI shown = window;
		assertEquals("Syritec", shown.getTitle());
		// Every command of the bundled configuration has its panel, titled with its label.
		FullConfig config = new FullConfig("Syritec", "1.0");
		config.load(new ClassResource("rdlc.xml", new syritec.io.jar.Package(Main.class.getPackage())), new Logger());
		// Swing's components are read on its own thread, after the event that built and showed the window.
		final List<JPanel> panels = new ArrayList<JPanel>();
		SwingUtilities.invokeAndWait(() -> panels.addAll(find(shown, JPanel.class)));
		// Keeps the panels whose compound border has a titled outer part, which are the ones
		// counted as command panels.
		panels.removeIf(panel -> !(panel.getBorder() instanceof CompoundBorder) || !(((CompoundBorder) panel.getBorder()).getOutsideBorder() instanceof TitledBorder));
		assertEquals(config.getCommands().size(), panels.size(), "one panel per command");
		panels.removeIf(panel -> !((TitledBorder) ((CompoundBorder) panel.getBorder()).getOutsideBorder()).getTitle().equals("Xml"));
		final JPanel xml = panels.get(0);
		List<JButton> goButtons = find(xml, JButton.class);
		goButtons.removeIf(button -> !button.getText().equals("Go"));

		SwingUtilities.invokeAndWait(() -> {
			field(xml, "Input XML File").setText(dir.resolve("in.xml").toString());
			field(xml, "Output XML File").setText(dir.resolve("out.xml").toString());
			goButtons.get(0).doClick();
		});
		LogTextGUI log = find(shown, LogTextGUI.class).get(0);
		// Waits for the log to report success, again for about ten seconds at most.
		for (int i = 0; i < 100 && !log.getText().contains("succeeded"); i++)
			Thread.sleep(100);
		// The window is disposed before the comparisons, so it closes even when they fail.
		shown.dispose();

		assertEquals("Info at window: Command xml succeeded.\n", log.getText());
		// The file must start with a standalone XML declaration, indent with tabs and end every
		// line, the last included, with the platform line separator.
		assertEquals(String.join(System.lineSeparator(), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", "<doc>",
				"\t<item name=\"x\"/>", "</doc>", ""), Files.readString(dir.resolve("out.xml")));
	}
}
