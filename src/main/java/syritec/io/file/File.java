/*
 * Represents one regular file on disk as a leaf of the resource tree under a Directory. Its path
 * string comes from a ResourceName walk from the tree's root, or is the bare name when the file
 * has no parent. Every filesystem call opens a new java.io.File from that string. Streams are
 * opened with one retry, create makes the parent directory first, and copy writes another
 * resource's bytes or lines into this file.
 */
package syritec.io.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.regex.Pattern;

import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.AbstractLeaf;
import syritec.util.Helpers;
import syritec.util.Pair;

public class File
	extends AbstractLeaf<String, Resource, ResourceGroup>
	implements Resource
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Number of extra attempts: with 1, a stream open is tried twice before null is returned.
	 */
	private static final int retries = 1;
	
	public File(String _name, Directory _parent)
	{
		super(_name, _parent, Resource.class);
	}
	
	@Override
	public String toString()
	{
		if (getParent() == null) {
			return getName();
		}
		return new ResourceName(this, 0).toString();
	}
	
	@Override
	public String toString(String separator)
	{
		if (getParent() == null) {
			return getName();
		}
		return new ResourceName(this, 0).toString(separator);
	}
	
	@Override
	public PrintStream getOutputStream()
	{
		PrintStream outputStream = null;
		for (int i = 0; outputStream == null && i <= retries; i++) {
			try {
				outputStream = new PrintStream(new java.io.File(toString()));
			} catch (FileNotFoundException e) {
				outputStream = null;
				if (i != retries) {
					// A garbage collection between attempts may let finalizers release handles
					// still holding the file. It is skipped after the last attempt, whose failure
					// gives null.
					System.gc();
				}
			}
		}
		return outputStream;
	}
	
	@Override
	public InputStream getInputStream()
	{
		InputStream inputStream = null;
		for (int i = 0; inputStream == null && i <= retries; i++) {
			try {
				inputStream = new FileInputStream(new java.io.File(toString()));
			} catch (FileNotFoundException e) {
				inputStream = null;
				if (i != retries) {
					System.gc();
				}
			}
		}
		return inputStream;
	}
	
	@Override
	public boolean exists()
	{
		return new java.io.File(toString(java.io.File.separator)).exists();
	}
	
	public boolean delete()
	{
		return Helpers.delete(new java.io.File(toString()));
	}
	
	@Override
	public boolean create()
	{
		if (exists()) {
			return true;
		}
		// The parent must be a Directory; if it cannot be made on disk, no file is created.
		if (!((Directory) getParent()).create()) {
			return false;
		}
		try {
			// createNewFile gives false if the file appeared after the exists check.
			return new java.io.File(toString()).createNewFile();
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean copy(Resource resource, Pair<String, String>... replace)
	{
		// The input is opened first, so a source that cannot be read leaves the target untouched.
		InputStream inputStream = resource.getInputStream();
		if (inputStream == null) return false;
		PrintStream printStream = getOutputStream();
		if (printStream == null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			return false;
		}
		// A read that fails ends the copy, which then reports failure.
		boolean copied = true;
		if (replace != null && replace.length > 0) {
			@SuppressWarnings("unchecked")
			Pair<Pattern, String>[] patterns = new Pair[replace.length];
			for (int i = 0; i < replace.length; i++) {
				patterns[i] = new Pair<Pattern, String>(Pattern.compile(
					replace[i].a), replace[i].b);
			}
			BufferedReader inReader = new BufferedReader(new InputStreamReader(inputStream));
			while (true) {
				try {
					String line;
					if ((line = inReader.readLine()) == null) {
						break;
					}
					// Patterns apply in order, each to the previous result; e.g. pairs (a+, b)
					// then (b, c) turn caat into cbt and then cct.
					for (Pair<Pattern, String> pattern : patterns) {
						line = pattern.a.matcher(line).replaceAll(
							pattern.b);
					}
					// println ends each line with the platform line separator, whatever the source
					// used.
					printStream.println(line);
				} catch (IOException e) {
					copied = false;
					break;
				}
			}
		} else {
			// Without replacements the bytes are copied unchanged in 1024-byte blocks; read
			// returns -1 at end of stream.
			byte[] b = new byte[1024];
			int read;
			while (true) {
				try {
					read = inputStream.read(b, 0, 1024);
					if (read < 0) {
						break;
					}
					printStream.write(b, 0, read);
				} catch (IOException e) {
					copied = false;
					break;
				}
			}
		}
		// Both streams are closed on every path that opened them, whether the copy succeeded or
		// failed.
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		printStream.close();
		return copied;
	}
	
}
