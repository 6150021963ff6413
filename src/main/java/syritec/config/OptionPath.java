package syritec.config;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.io.file.Directory;
import syritec.io.file.File;
import syritec.xml.Element;

/**
 * Option whose value is a file or directory, typed as a path. The subtype reads
 * "extension;flag;flag": the extension the file chooser offers (may be empty), then "exists" when
 * the path must exist and "file" or "dir" for the kind it must be.
 */
public class OptionPath extends OptionString implements ActionListener {
	/**
	 * Text field and browse button.
	 */
	private JPanel panel = null;

	/**
	 * Button opening a file chooser.
	 */
	private JButton browseButton = null;

	/**
	 * Constructor with simple copy.
	 * 
	 * @param option Simple copy source.
	 */
	public OptionPath(OptionPath option) {
		super(option);
	}

	/**
	 * Constructor with configuration file element source.
	 * 
	 * @param configElement Configuration file element source.
	 * @param handler Output handle
	 */
	public OptionPath(Element configElement, Handler handler) {
		super(configElement, handler);
	}

	/**
	 * Constructor when element values are already extracted.
	 * 
	 * @param _name Unique identifier name
	 * @param _location Location in configuration file
	 * @param _text Human readable name
	 * @param _subtype Extension and flags, see the class comment
	 * @param _help Help HTML text describing this option.
	 * @param _xdefault Default path, or null.
	 */
	public OptionPath(String _name, Location _location, String _text, String _subtype, String _help, String _xdefault) {
		super(_name, _location, _text, _subtype, _help, _xdefault);
	}

	@Override
	public Type getType() {
		return Type.Path;
	}

	/**
	 * @return the extension, then the flags.
	 */
	private List<String> subtypeParts() {
		return Arrays.asList((subtype == null ? "" : subtype).split(";", -1));
	}

	/**
	 * A path names a directory when one is there, or when a directory is asked for and nothing is
	 * there yet; else a file in its parent directory.
	 * 
	 * @return the resource the path names, or null when no path is given.
	 */
	@Override
	public Resource getValue() {
		if (value == null) {
			return null;
		}

		java.io.File path = new java.io.File(value).getAbsoluteFile();
		boolean directory = path.exists() ? path.isDirectory() : subtypeParts().contains("dir");
		if (directory || path.getParentFile() == null) {
			return new Directory(path);
		}
		return new File(path.getName(), new Directory(path.getParentFile()));
	}

	@Override
	public String isValid() {
		Resource resource = getValue();
		if (resource == null) {
			return super.isValid();
		}

		List<String> flags = subtypeParts();
		if (flags.contains("exists") && !resource.exists()) {
			return "it does not exist";
		}
		if (flags.contains("file") && resource instanceof ResourceGroup) {
			return "it is a directory, not a file";
		}
		if (flags.contains("dir") && !(resource instanceof ResourceGroup)) {
			return "it is a file, not a directory";
		}
		return null;
	}

	@Override
	public JComponent getComponent() {
		if (panel == null) {
			browseButton = new JButton("...");
			browseButton.addActionListener(this);
			panel = new JPanel(new BorderLayout());
			panel.add(super.getComponent(), BorderLayout.CENTER);
			panel.add(browseButton, BorderLayout.EAST);
		}

		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		JFileChooser chooser = new JFileChooser(value == null ? null : new java.io.File(value).getAbsoluteFile().getParentFile());
		List<String> parts = subtypeParts();
		if (parts.contains("dir")) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else if (!parts.get(0).isEmpty()) {
			chooser.setFileFilter(new FileNameExtensionFilter(parts.get(0).toUpperCase() + " files", parts.get(0)));
		}

		if (chooser.showDialog(panel, getLabel()) == JFileChooser.APPROVE_OPTION) {
			// Through the text field, so that the value follows as when typed.
			((javax.swing.JTextField) super.getComponent()).setText(chooser.getSelectedFile().getPath());
		}
	}
}
