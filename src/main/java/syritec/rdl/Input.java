/*
 * Parses design text into a tree of namespaces and declarations, then hands that tree to a
 * depth-first walk. The text is tokenized in full first. A recursive-descent parse then builds the
 * model objects directly, while the field scope tracks the enclosing namespace. Names used before
 * they are declared get placeholders, which later declarations fill in. Instances are recorded
 * during the parse and copied only after structure() and bind() have run, because each one copies
 * a unit or platform that may be declared later. Syntax errors are logged and unwind through
 * SyntaxError, so the whole read returns null.
 */
package syritec.rdl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.Destination;
import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.FilePosition;
import syritec.error.FileRange;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.LogErrorStat;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.tree.DFS;
import syritec.util.Pair;

/**
 * Reads design text (the syntax is summed up in the README) into the static tree of namespaces and
 * declarations, building each declaration's dynamic tree through the model's constructors, and
 * walks that tree into a static destination. Errors are logged with their file position.
 */
public class Input extends syritec.io.Input implements StaticSource {
	/**
	 * Reserved words are lexed as NAME tokens, but atName() refuses them, so none can name a
	 * declaration or member; true and false are here so that value() reads them as booleans rather
	 * than references.
	 */
	private static final Set<String> KEYWORDS = Set.of("namespace", "message", "port", "terminal", "unit", "platform", "map", "bit", "mstruct",
			"munion", "pstruct", "punion", "tstruct", "tunion", "input", "output", "optional", "covariant", "contravariant", "instance", "channel",
			"link", "plugin", "for", "true", "false");

	/**
	 * Token kinds; keywords are NAMEs, told apart by KEYWORDS.
	 */
	private enum Kind {
		/**
		 * END is always the last token, and take() never moves past it, so peek() and one-token
		 * lookahead stay within the list.
		 */
		NAME, PARAM, INT, STRING, PUNCT, END
	}

	/**
	 * A token with the line and column it starts at.
	 */
	private static class Token {
		final Kind kind;
		final String text;
		/**
		 * line and col are 1-based; length feeds the error range in error(), and END has length 0.
		 */
		final int line, col, length;

		Token(Kind _kind, String _text, int _line, int _col, int _length) {
			kind = _kind;
			text = _text;
			line = _line;
			col = _col;
			length = _length;
		}
	}

	/**
	 * Unwinds the parse after a syntax error has been logged.
	 */
	private static class SyntaxError extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A parsed type, built once its name and place are known (an array's element comes first in
	 * the text). family is 'm', 'p' or 't': the kind of declaration the type was read for.
	 */
	private static class Type {
		/**
		 * One of "bit", "mstruct", "munion", "pstruct", "punion", "tstruct", "tunion", "ref" or
		 * "array", as set by type().
		 */
		String kind;
		char family;
		Location location;
		/** bit: the width; array: the bound; ref: the name. */
		Parameter parameter;
		/**
		 * Set only for "array"; the Type wrapping it has the same family.
		 */
		Type element;
		/**
		 * memberTypes, memberNames and memberFlags are parallel: entry i of each describes the
		 * same struct or union member.
		 */
		final List<Type> memberTypes = new Vector<Type>();
		final List<Token> memberNames = new Vector<Token>();
		/** Each port member's optional and covariant. */
		final List<boolean[]> memberFlags = new Vector<boolean[]>();

		boolean isMessage() {
			// A ref counts as a message only when read for a message ('m'); a ref read inside a
			// port family is built as a port indirection. An array is a message exactly when its
			// innermost element is.
			return kind.equals("bit") || kind.equals("mstruct") || kind.equals("munion") || (kind.equals("ref") && (family == 'm'))
					|| (kind.equals("array") && element.isMessage());
		}
	}

	/**
	 * An instance, made once every declaration is placed, since it copies its unit or platform.
	 */
	private static class Instance {
		StaticIdentifier template;
		/**
		 * Each pair is a parameter name, or null when given by position, and its value.
		 */
		List<Pair<String, Parameter>> actuals;
		/**
		 * Null for a single copy; otherwise the array bound, and the copy becomes an array of the
		 * template.
		 */
		Parameter bound;
		String name;
		Location location;
		/** What it may be an instance of. */
		boolean platform, unit;
	}

	/**
	 * Where a type is built: the parent it is given decides the model constructor.
	 */
	private enum Where {
		/**
		 * STATIC and DYNAMIC pick the Static.Branch or Dynamic.Branch constructor overloads; PORT,
		 * MESSAGE and TERMINAL pick the overloads for a member of that kind of node.
		 */
		STATIC, DYNAMIC, PORT, MESSAGE, TERMINAL
	}

	/**
	 * Gets every syntax and semantic message; start() replaces it with its logger, and read()
	 * falls back to a new Logger when none was given.
	 */
	private Handler handler;
	private List<Token> tokens;
	/**
	 * Index into tokens of the next unread token; only take() and the single step back in
	 * declarations() move it.
	 */
	private int next;
	/**
	 * The namespace being filled: place(), placed() and reference() all resolve against it, and
	 * namespace() swaps and restores it around a nested body.
	 */
	private Static_Namespace scope;
	/**
	 * Instances in the order their owners were parsed, kept until the whole tree is bound; a
	 * LinkedHashMap keeps that order for complete().
	 */
	private Map<AbstractConcrete, List<Instance>> instances;
	/**
	 * done and inProgress guard complete(): the first skips owners already finished, and the
	 * second detects an instance cycle.
	 */
	private Set<AbstractConcrete> done, inProgress;

	public Input(Resource _resource) {
		super(_resource);
	}

	public Input(Resource _resource, Handler _handler) {
		super(_resource);
		handler = _handler;
	}

	/**
	 * Reads the file again on each call, like xml.Input; a file that cannot be read or has a
	 * syntax error is not walked.
	 */
	@Override
	public DFS.NextAction Traverse(DFS.Visitor<String, Static.Node, Static.Branch, Static.Node> visitor) {
		// Each call reads and parses the resource again, so every traversal builds a fresh tree.
		Static.Node root = read();
		if (root == null) return DFS.NextAction.Stop;
		// The false argument and the Branch/Node classes are passed straight to DFS.Default, which
		// decides how the walk proceeds.
		return new DFS.Default<String, Static.Node, Static.Branch, Static.Node>(root, Static.Branch.class, Static.Node.class, false).Traverse(visitor);
	}

	/**
	 * Fails when anything logged an error while the design was read or walked (resolved, say).
	 */
	@Override
	public boolean start(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup,
			Destination destination) {
		// Only a StaticDestination can be walked, since Traverse takes it as the visitor.
		if (!(destination instanceof StaticDestination)) {
			logger.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("TransformBadDestination"), destination.getClass(), getClass()));
			return false;
		}
		LogErrorStat errors = new LogErrorStat();
		// The counter is attached only for this run, so it sees errors from both the parse and the
		// walk, but not those logged before or after.
		logger.addHandler(errors);
		handler = logger;
		Traverse((StaticDestination) destination);
		logger.removeHandler(errors);
		return !errors.hasError();
	}

	/**
	 * The root namespace of the design, or null after a syntax error.
	 */
	Static.Node read() {
		// Lets read() be called on an instance made with the one-argument constructor.
		if (handler == null) handler = new Logger();
		String text = null;
		InputStream stream = resource.getInputStream();
		if (stream != null) {
			// Try-with-resources on an existing variable closes the stream even when reading
			// fails.
			try (stream) {
				text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				text = null;
			}
		}
		if (text == null) {
			handler.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("ReaderCannotRead")));
			return null;
		}
		// The unnamed root has no parent, and every top-level declaration is placed in it.
		Static_Namespace root = new Static_Namespace(null, null, null, getLocation());
		// Fresh per read, so a second Traverse does not see instances from the first parse.
		instances = new LinkedHashMap<AbstractConcrete, List<Instance>>();
		done = new HashSet<AbstractConcrete>();
		inProgress = new HashSet<AbstractConcrete>();
		try {
			tokens = tokenize(text);
			next = 0;
			scope = root;
			declarations();
			// declarations() also stops at '}', so a stray closing brace at top level is reported
			// here.
			if (peek().kind != Kind.END) fail("a declaration");
		} catch (SyntaxError e) {
			// The error was already logged by error(); nothing is built or walked.
			return null;
		}
		// Every namespace exists before the declarations take the places held for them; a name
		// used and never declared is reported at its first use.
		root.structure(handler);
		// structure() runs before bind() so that every namespace exists when waiting placeholders
		// move into place.
		root.bind(handler);
		// Iterates a snapshot of the owners in parse order; complete() may finish some owners
		// earlier, through recursion, and then skips them.
		for (AbstractConcrete owner : new ArrayList<AbstractConcrete>(instances.keySet())) complete(owner);
		return root.getStaticNode();
	}

	////////////////////////////////////////////
	// Tokens
	////////////////////////////////////////////

	private List<Token> tokenize(String text) {
		List<Token> list = new ArrayList<Token>();
		// lineStart is the index of the first character on the current line, so a column is i -
		// lineStart + 1; for example, a token 4 characters after a newline at index 10 starts at
		// index 15, col 5.
		int line = 1, lineStart = 0, i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int start = i, col = i - lineStart + 1;
			if (c == '\n') {
				line++;
				// The newline is consumed and the next line starts just after it.
				lineStart = ++i;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (text.startsWith("//", i)) {
				while ((i < text.length()) && (text.charAt(i) != '\n')) i++;
			} else if (Character.isLetter(c) || (c == '_') || ((c == '$') && (i + 1 < text.length()) && isNamePart(text.charAt(i + 1)))) {
				i++;
				while ((i < text.length()) && isNamePart(text.charAt(i))) i++;
				// A '$' begins a PARAM only when a letter, digit or '_' follows; a lone '$'
				// reaches the final error branch. Keywords come out as NAME here.
				list.add(new Token((c == '$') ? Kind.PARAM : Kind.NAME, text.substring(start, i), line, col, i - start));
			} else if (Character.isDigit(c)) {
				while ((i < text.length()) && Character.isDigit(text.charAt(i))) i++;
				list.add(new Token(Kind.INT, text.substring(start, i), line, col, i - start));
			} else if (c == '"') {
				StringBuilder string = new StringBuilder();
				// The string ends at the next unescaped quote, and a newline ends it too, so a
				// string cannot span lines.
				for (i++; (i < text.length()) && (text.charAt(i) != '"') && (text.charAt(i) != '\n'); i++) {
					// A backslash makes the next character literal, so \" adds a quote and \\ a
					// backslash; the backslash itself is dropped.
					if ((text.charAt(i) == '\\') && (i + 1 < text.length())) i++;
					string.append(text.charAt(i));
				}
				// error() throws, so an unterminated string never becomes a token.
				if ((i >= text.length()) || (text.charAt(i) != '"')) error(new Token(Kind.PUNCT, "\"", line, col, 1), "a closing \"", "the end of the line");
				// length covers both quotes and any escape characters, so an error range spans the
				// whole string literal as written.
				list.add(new Token(Kind.STRING, string.toString(), line, col, ++i - start));
			} else if (text.startsWith("::", i) || text.startsWith("->", i)) {
				i += 2;
				list.add(new Token(Kind.PUNCT, text.substring(start, i), line, col, 2));
			} else if ("{}()[]<>;,=.".indexOf(c) >= 0) {
				list.add(new Token(Kind.PUNCT, String.valueOf(c), line, col, 1));
				i++;
			} else {
				error(new Token(Kind.PUNCT, String.valueOf(c), line, col, 1), "a name, number, string or punctuation", "'" + c + "'");
			}
		}
		// END's column is one past the last character of the final line, so "the end of the file"
		// points just after the text.
		list.add(new Token(Kind.END, "", line, text.length() - lineStart + 1, 0));
		return list;
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || (c == '_');
	}

	private Token peek() {
		return tokens.get(next);
	}

	private Token take() {
		Token token = tokens.get(next);
		// Staying on END lets the failing parse step report END, never go out of bounds.
		if (token.kind != Kind.END) next++;
		return token;
	}

	/**
	 * Whether the next token is this keyword or punctuation.
	 */
	private boolean at(String text) {
		// Keywords are NAME tokens, so this matches keywords as well as punctuation; STRING tokens
		// never match, even with equal text.
		return (peek().kind == Kind.NAME || peek().kind == Kind.PUNCT) && peek().text.equals(text);
	}

	private boolean comma() {
		// take() never returns null, so this consumes a ',' and returns true, or returns false and
		// consumes nothing.
		return at(",") && (take() != null);
	}

	private boolean atName() {
		return (peek().kind == Kind.NAME) && !KEYWORDS.contains(peek().text);
	}

	private Token expect(String text) {
		if (!at(text)) fail("'" + text + "'");
		return take();
	}

	private Token expect(Kind kind, String what) {
		// For NAME, a keyword is refused, so "unit unit;" fails at the second unit.
		if ((peek().kind != kind) || ((kind == Kind.NAME) && !atName())) fail(what);
		return take();
	}

	private Token name() {
		return expect(Kind.NAME, "a name");
	}

	private void fail(String expected) {
		Token token = peek();
		// Strings are shown in quotes as their unescaped text; other tokens appear in single
		// quotes.
		error(token, expected, (token.kind == Kind.END) ? "the end of the file" : (token.kind == Kind.STRING) ? "\"" + token.text + "\"" : "'" + token.text + "'");
	}

	private void error(Token token, String expected, String found) {
		// The range runs from the token's first to its last column, for example col 5 length 3
		// gives columns 5 to 7; the max() gives END a one-column range.
		handler.log(new DefaultMessage(new FileRange(token.line, token.col, token.line, token.col + Math.max(token.length, 1) - 1, resource),
				new UnresolvedMessageClass("ReaderSyntax"), expected, found));
		// Every syntax error unwinds the whole parse to read().
		throw new SyntaxError();
	}

	private Location position(Token token) {
		return new FilePosition(token.line, token.col, resource);
	}

	////////////////////////////////////////////
	// Declarations
	////////////////////////////////////////////

	private Static.Branch branch(Static_Namespace namespace) {
		// Namespaces built here always have a Static.Branch as their node.
		return (Static.Branch) namespace.getStaticNode();
	}

	private void declarations() {
		// Stops at '}' so that a namespace body returns to namespace(), which expects the brace.
		while ((peek().kind != Kind.END) && !at("}")) {
			Token keyword = take();
			Location location = position(keyword);
			switch (keyword.text) {
			case "namespace":
				namespace(location);
				break;
			case "message":
			case "port":
			case "terminal": {
				List<Parameter> formals = formals();
				// The keyword's first letter gives the family: message 'm', port 'p', terminal
				// 't'; each then accepts only the types type() allows for it.
				Type type = type(keyword.text.charAt(0));
				Token name = name();
				expect(";");
				// The name comes after the type in the text, so the type is parsed first and built
				// only once the name is known; place() gives a null parent when the name waits or
				// is taken.
				Dynamic declaration = build(type, name.text, Where.STATIC, place(name.text, position(name)), true, false);
				// Formals only go to AbstractTerminal or Port; any other declaration with formals
				// is cast to Port.
				if (!formals.isEmpty() && (declaration instanceof AbstractTerminal)) ((AbstractTerminal) declaration).addParameterList(formals);
				else if (!formals.isEmpty()) ((Port) declaration).addParameterList(formals);
				// Must follow build(), since a waiting placeholder is given the finished
				// declaration.
				placed(name.text, declaration);
				break;
			}
			case "unit":
			case "platform":
			case "map":
				concrete(keyword.text, location);
				break;
			default:
				// Steps back so fail() reports the keyword itself rather than the token after it.
				next--;
				fail("a declaration");
			}
		}
	}

	/**
	 * The name of the declaration starting here: the name before its ';' (the name follows the
	 * body, which needs it to be built), or null when there is none; the parse then reports why.
	 */
	private String declaredName() {
		int depth = 0;
		// Reads ahead without consuming; braces are counted so a ';' inside the body is skipped.
		// In "{ unit { } u; } ns;" the ';' after u is at depth 1, and the name found is ns.
		for (int i = next; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.kind != Kind.PUNCT) continue;
			if (token.text.equals("{")) depth++;
			else if (token.text.equals("}") && (--depth < 0)) return null;
			else if (token.text.equals(";") && (depth == 0)) {
				Token name = tokens.get(i - 1);
				// Yields null, not the text, for a keyword or non-name before the ';', so place()
				// and placed() do nothing.
				return ((name.kind == Kind.NAME) && !KEYWORDS.contains(name.text)) ? name.text : null;
			}
		}
		return null;
	}

	/**
	 * The namespace a declaration is built in, or null when it is built alone: when a name used
	 * before waits for it (placed() gives it to the placeholder, bind moves it in), or when the
	 * name is taken (reported here, and the declaration is dropped).
	 */
	private Static.Branch place(String name, Location location) {
		Static.Node old = (name == null) ? null : branch(scope).get(name);
		// A free name gives the current namespace's branch, so the constructor inserts the
		// declaration there directly.
		if (old == null) return (name == null) ? null : branch(scope);
		// A waiting placeholder is not a duplicate; the declaration is built alone and placed()
		// hands it over.
		if (!waiting(old)) handler.log(new DefaultMessage(location, new UnresolvedMessageClass("ReaderDuplicate"), name));
		return null;
	}

	private void placed(String name, Static declaration) {
		Static.Node old = (name == null) ? null : branch(scope).get(name);
		// Only an empty placeholder is filled, so a second declaration under the same name cannot
		// replace the first.
		if ((old != null) && waiting(old)) ((Static_Placeholder) old.getStatic()).setStatic(declaration);
	}

	private static boolean waiting(Static.Node node) {
		return (node.getStatic() instanceof Static_Placeholder) && (((Static_Placeholder) node.getStatic()).getStatic() == null);
	}

	/**
	 * A namespace declared again, or made by a name used inside it before, is filled further.
	 */
	private void namespace(Location location) {
		String name = declaredName();
		Static.Node old = (name == null) ? null : branch(scope).get(name);
		Static_Namespace namespace;
		// A namespace of that name is reused, so its new declarations join the ones already there.
		if ((old != null) && (old.getStatic() instanceof Static_Namespace)) {
			namespace = (Static_Namespace) old.getStatic();
		} else {
			namespace = new Static_Namespace(name, place(name, location), null, location);
			// Fills a placeholder made when a name under this namespace was used before it was
			// declared.
			placed(name, namespace);
		}
		Static_Namespace outer = scope;
		// The body is parsed in the new namespace's scope, and the outer scope is put back
		// afterwards, so nesting can go to any depth.
		scope = namespace;
		expect("{");
		declarations();
		expect("}");
		scope = outer;
		// The trailing name is read but not compared with the name found by declaredName().
		name();
		expect(";");
	}

	private void concrete(String kind, Location location) {
		// A map takes no '<...>' parameter list, so formals stay empty.
		List<Parameter> formals = kind.equals("map") ? Collections.<Parameter>emptyList() : formals();
		String name = declaredName();
		Static.Branch parent = place(name, location);
		// Used only when declaredName() found nothing, which means the parse will fail at the
		// trailing name() below.
		String shownName = (name == null) ? kind : name;
		AbstractConcrete concrete = kind.equals("unit") ? new Dynamic_Unit(shownName, parent, location)
				: kind.equals("platform") ? new Dynamic_Platform(shownName, parent, location) : new Dynamic_Map(shownName, parent, location);
		concrete.addParameterList(formals);
		expect("{");
		// Member names are unique per body; member() logs a duplicate but still builds it.
		Set<String> names = new HashSet<String>();
		while (!at("}")) item(kind, concrete, names);
		expect("}");
		name();
		expect(";");
		// Runs after the body, so the placeholder gets the finished unit, platform or map.
		placed(name, concrete);
	}

	/**
	 * One port, instance, channel, terminal, link or plugin of a unit, platform or map.
	 */
	private void item(String kind, AbstractConcrete concrete, Set<String> names) {
		// Every member is built directly under the concrete's dynamic node, except instances,
		// which are built later in complete().
		Dynamic.Branch branch = (Dynamic.Branch) concrete.getDynamicNode();
		Token first = peek();
		Location location = position(first);
		if (kind.equals("unit") && (at("optional") || at("input") || at("output"))) {
			boolean optional = at("optional");
			if (optional) take();
			if (!at("input") && !at("output")) fail("input or output");
			// take() consumes input or output; the port is covariant when it is an output.
			boolean output = take().text.equals("output");
			Type type = type('p');
			build(type, member(names), Where.DYNAMIC, branch, output, optional);
		} else if (at("instance")) {
			take();
			Instance instance = new Instance();
			instance.location = location;
			instance.template = reference();
			// actuals() relies on this check and consumes the '<' without testing it.
			instance.actuals = at("<") ? actuals() : Collections.<Pair<String, Parameter>>emptyList();
			if (at("[")) {
				take();
				instance.bound = value();
				expect("]");
			}
			instance.name = member(names);
			// In a unit, an instance may copy a unit; in a platform, a platform; in a map, either.
			instance.unit = !kind.equals("platform");
			instance.platform = !kind.equals("unit");
			// Stored rather than built, because the template may not be declared or bound yet.
			instances.computeIfAbsent(concrete, c -> new Vector<Instance>()).add(instance);
		} else if (at("plugin")) {
			take();
			Parameter root = value(expect(Kind.STRING, "the plugin's name as a string"));
			List<Parameter> arguments = arguments();
			Parameter filter = null;
			if (at("for")) {
				take();
				// A string filter becomes a string value; otherwise it is a declaration reference,
				// wrapped as a value.
				filter = (peek().kind == Kind.STRING) ? value() : new Parameter_Value(null, new Value(reference()), false, position(peek()));
			}
			new Dynamic_External(member(names), branch, root, filter, arguments, location, null);
		} else if (kind.equals("unit") && at("channel")) {
			take();
			String source = path();
			expect("->");
			String destination = path();
			// Both ends are kept as path text, resolved later relative to the unit by
			// DynamicIdentifier.
			new Dynamic_Channel(member(names), branch, new DynamicIdentifier(null, source, location), new DynamicIdentifier(null, destination, location),
					location, null);
		} else if (kind.equals("platform") && at("terminal")) {
			take();
			Type type = type('t');
			// Always built as covariant and not optional; terminal() ignores both flags.
			build(type, member(names), Where.DYNAMIC, branch, true, false);
		} else if (kind.equals("platform") && at("link")) {
			take();
			Dynamic_External type = null;
			if (peek().kind == Kind.STRING) {
				Parameter root = value();
				// The link's type is a plugin built with no parent under the fixed name "!type",
				// then passed to the link.
				type = new Dynamic_External("!type", (Dynamic.Branch) null, root, null, arguments(), location, null);
			}
			List<DynamicIdentifier> ends = new Vector<DynamicIdentifier>();
			// At least one end is required; each further end follows a ','.
			ends.add(new DynamicIdentifier(null, path(), location));
			while (at(",")) {
				take();
				ends.add(new DynamicIdentifier(null, path(), location));
			}
			new Dynamic_Link(member(names), branch, type, ends, location, null);
		} else {
			// The expected list names only the members valid in this kind of body.
			fail(kind.equals("unit") ? "a port, instance, channel or plugin" : kind.equals("platform") ? "a terminal, instance, link or plugin" : "an instance or plugin");
		}
	}

	/**
	 * The name ending a member and its ';'; a name the body already has is reported.
	 */
	private String member(Set<String> names) {
		Token name = name();
		expect(";");
		// The duplicate is logged but not dropped; its name is still returned.
		if (!names.add(name.text)) handler.log(new DefaultMessage(position(name), new UnresolvedMessageClass("ReaderDuplicate"), name.text));
		return name.text;
	}

	/**
	 * A part of a unit or platform, as DynamicIdentifier reads it: a.b[2].c
	 */
	private String path() {
		StringBuilder path = new StringBuilder(name().text);
		while (at(".") || at("[")) {
			// For example a.b[2].c becomes "a.b[2].c"; only plain integers are allowed as indexes.
			if (take().text.equals(".")) {
				path.append('.').append(name().text);
			} else {
				path.append('[').append(expect(Kind.INT, "an index").text).append(']');
				expect("]");
			}
		}
		return path.toString();
	}

	////////////////////////////////////////////
	// Types
	////////////////////////////////////////////

	private Type type(char family) {
		Type type = new Type();
		type.family = family;
		type.location = position(peek());
		// Terminals cannot contain bit or message types; ports accept message types as well as
		// pstruct and punion.
		if ((family != 't') && at("bit")) {
			type.kind = take().text;
			expect("<");
			type.parameter = value();
			expect(">");
		} else if (((family != 't') && (at("mstruct") || at("munion"))) || ((family == 'p') && (at("pstruct") || at("punion")))
				|| ((family == 't') && (at("tstruct") || at("tunion")))) {
			type.kind = take().text;
			// The kind's first letter sets the members' family, so mstruct members are messages,
			// pstruct members ports and tstruct members terminals.
			char memberFamily = type.kind.charAt(0);
			Set<String> names = new HashSet<String>();
			expect("{");
			while (!at("}")) {
				// optional, covariant
				boolean[] flags = { false, true };
				if ((memberFamily == 'p') && at("optional")) {
					take();
					flags[0] = true;
				}
				if ((memberFamily == 'p') && (at("covariant") || at("contravariant"))) flags[1] = take().text.equals("covariant");
				type.memberTypes.add(type(memberFamily));
				type.memberFlags.add(flags);
				Token name = name();
				expect(";");
				if (!names.add(name.text)) handler.log(new DefaultMessage(position(name), new UnresolvedMessageClass("ReaderDuplicate"), name.text));
				type.memberNames.add(name);
			}
			expect("}");
		} else if (atName() || at("::")) {
			type.kind = "ref";
			type.parameter = new Parameter_Value(null, new Value(reference()), false, type.location);
		} else {
			fail("a type");
		}
		// Each '[' wraps the type built so far, so in bit<8>[4][2] the outer array has bound 2 and
		// its element is the array of 4 bits.
		while (at("[")) {
			take();
			Type array = new Type();
			array.kind = "array";
			array.family = family;
			// Array locations all point at the start of the base type.
			array.location = type.location;
			array.element = type;
			array.parameter = value();
			expect("]");
			type = array;
		}
		return type;
	}

	/**
	 * Builds a type as name under parent: a declaration (STATIC, parent null when built alone), a
	 * port or terminal of a unit or platform (DYNAMIC, parent null for a free template), or a
	 * member of a port, message or terminal.
	 */
	private Dynamic build(Type type, String name, Where where, Object parent, boolean covariant, boolean optional) {
		// Family comes first, so a terminal array or ref is never taken as a message.
		if (type.family == 't') return terminal(type, name, where, parent);
		if (type.isMessage()) return message(type, name, where, parent, covariant, optional);
		return port(type, name, where, parent, covariant, optional);
	}

	private Message message(Type type, String name, Where where, Object parent, boolean covariant, boolean optional) {
		Location location = type.location;
		Parameter parameter = type.parameter;
		// The element is built alone under the name "[0]", with no parent, before the array that
		// holds it.
		Message element = type.kind.equals("array") ? message(type.element, "[0]", Where.DYNAMIC, null, true, false) : null;
		Message message;
		switch (type.kind) {
		case "bit":
			// Static message declarations always get false for covariant and take no optional
			// flag; MESSAGE members take neither flag.
			message = (where == Where.STATIC) ? new Message_Simple(name, (Static.Branch) parent, false, false, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Message_Simple(name, (Dynamic.Branch) parent, false, covariant, optional, parameter, location, null)
					: (where == Where.PORT) ? new Message_Simple(name, (Port.Branch) parent, false, covariant, optional, parameter, location, null)
					: new Message_Simple(name, (Message.Branch) parent, false, parameter, location, null);
			break;
		case "mstruct":
			message = (where == Where.STATIC) ? new Message_Struct(name, (Static.Branch) parent, false, false, location, null)
					: (where == Where.DYNAMIC) ? new Message_Struct(name, (Dynamic.Branch) parent, false, covariant, optional, location, null)
					: (where == Where.PORT) ? new Message_Struct(name, (Port.Branch) parent, false, covariant, optional, location, null)
					: new Message_Struct(name, (Message.Branch) parent, false, location, null);
			break;
		case "munion":
			message = (where == Where.STATIC) ? new Message_Union(name, (Static.Branch) parent, false, false, location, null)
					: (where == Where.DYNAMIC) ? new Message_Union(name, (Dynamic.Branch) parent, false, covariant, optional, location, null)
					: (where == Where.PORT) ? new Message_Union(name, (Port.Branch) parent, false, covariant, optional, location, null)
					: new Message_Union(name, (Message.Branch) parent, false, location, null);
			break;
		case "array":
			message = (where == Where.STATIC) ? new Message_Array(name, (Static.Branch) parent, false, false, element, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Message_Array(name, (Dynamic.Branch) parent, false, covariant, optional, element, parameter, location, null)
					: (where == Where.PORT) ? new Message_Array(name, (Port.Branch) parent, false, covariant, optional, element, parameter, location, null)
					: new Message_Array(name, (Message.Branch) parent, false, element, parameter, location, null);
			break;
		default:
			message = (where == Where.STATIC) ? new Message_Indirect(name, (Static.Branch) parent, false, false, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Message_Indirect(name, (Dynamic.Branch) parent, false, covariant, optional, parameter, location, null)
					: (where == Where.PORT) ? new Message_Indirect(name, (Port.Branch) parent, false, covariant, optional, parameter, location, null)
					: new Message_Indirect(name, (Message.Branch) parent, false, parameter, location, null);
		}
		// Only structs and unions have members; each is built under this message's node, so
		// nesting repeats recursively.
		for (int i = 0; i < type.memberTypes.size(); i++) message(type.memberTypes.get(i), type.memberNames.get(i).text, Where.MESSAGE, message.getMessageNode(), true, false);
		return message;
	}

	private Port port(Type type, String name, Where where, Object parent, boolean covariant, boolean optional) {
		Location location = type.location;
		Parameter parameter = type.parameter;
		// Goes through build(), so an element may be a port or a message: in a pstruct, bit<8>[4]
		// has a message element.
		Port element = type.kind.equals("array") ? (Port) build(type.element, "[0]", Where.DYNAMIC, null, true, false) : null;
		Port port;
		switch (type.kind) {
		case "pstruct":
			// Any where other than STATIC or DYNAMIC, including PORT, builds a member of a port.
			port = (where == Where.STATIC) ? new Port_Struct(name, (Static.Branch) parent, false, false, location, null)
					: (where == Where.DYNAMIC) ? new Port_Struct(name, (Dynamic.Branch) parent, false, covariant, optional, location, null)
					: new Port_Struct(name, (Port.Branch) parent, false, covariant, optional, location, null);
			break;
		case "punion":
			port = (where == Where.STATIC) ? new Port_Union(name, (Static.Branch) parent, false, false, location, null)
					: (where == Where.DYNAMIC) ? new Port_Union(name, (Dynamic.Branch) parent, false, covariant, optional, location, null)
					: new Port_Union(name, (Port.Branch) parent, false, covariant, optional, location, null);
			break;
		case "array":
			port = (where == Where.STATIC) ? new Port_Array(name, (Static.Branch) parent, false, false, element, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Port_Array(name, (Dynamic.Branch) parent, false, covariant, optional, element, parameter, location, null)
					: new Port_Array(name, (Port.Branch) parent, false, covariant, optional, element, parameter, location, null);
			break;
		default:
			port = (where == Where.STATIC) ? new Port_Indirect(name, (Static.Branch) parent, false, false, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Port_Indirect(name, (Dynamic.Branch) parent, false, covariant, optional, parameter, location, null)
					: new Port_Indirect(name, (Port.Branch) parent, false, covariant, optional, parameter, location, null);
		}
		for (int i = 0; i < type.memberTypes.size(); i++) {
			boolean[] flags = type.memberFlags.get(i);
			// flags[1] is covariant and flags[0] optional, in the order type() filled them.
			build(type.memberTypes.get(i), type.memberNames.get(i).text, Where.PORT, port.getPortNode(), flags[1], flags[0]);
		}
		return port;
	}

	private Terminal terminal(Type type, String name, Where where, Object parent) {
		Location location = type.location;
		Parameter parameter = type.parameter;
		// Terminals have no covariant or optional flags, so this path needs neither.
		Terminal element = type.kind.equals("array") ? terminal(type.element, "[0]", Where.DYNAMIC, null) : null;
		Terminal terminal;
		switch (type.kind) {
		case "tstruct":
			terminal = (where == Where.STATIC) ? new Terminal_Struct(name, (Static.Branch) parent, false, location, null)
					: (where == Where.DYNAMIC) ? new Terminal_Struct(name, (Dynamic.Branch) parent, location, null)
					: new Terminal_Struct(name, (Terminal.Branch) parent, location, null);
			break;
		case "tunion":
			terminal = (where == Where.STATIC) ? new Terminal_Union(name, (Static.Branch) parent, false, location, null)
					: (where == Where.DYNAMIC) ? new Terminal_Union(name, (Dynamic.Branch) parent, location, null)
					: new Terminal_Union(name, (Terminal.Branch) parent, location, null);
			break;
		case "array":
			terminal = (where == Where.STATIC) ? new Terminal_Array(name, (Static.Branch) parent, false, element, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Terminal_Array(name, (Dynamic.Branch) parent, element, parameter, location, null)
					: new Terminal_Array(name, (Terminal.Branch) parent, element, parameter, location, null);
			break;
		default:
			terminal = (where == Where.STATIC) ? new Terminal_Indirect(name, (Static.Branch) parent, false, parameter, location, null)
					: (where == Where.DYNAMIC) ? new Terminal_Indirect(name, (Dynamic.Branch) parent, parameter, location, null)
					: new Terminal_Indirect(name, (Terminal.Branch) parent, parameter, location, null);
		}
		// tstruct and tunion members are built under the terminal node with the TERMINAL
		// overloads.
		for (int i = 0; i < type.memberTypes.size(); i++) terminal(type.memberTypes.get(i), type.memberNames.get(i).text, Where.TERMINAL, terminal.getTerminalNode());
		return terminal;
	}

	////////////////////////////////////////////
	// Names and values
	////////////////////////////////////////////

	/**
	 * A declaration name, from the enclosing namespace (or the root after a leading '::'). A name
	 * not declared yet gets a placeholder, which bind reports here if nothing is declared there.
	 */
	private StaticIdentifier reference() {
		// The location is taken before consuming, so it points at the leading "::" or first name.
		Location location = position(peek());
		StringBuilder text = new StringBuilder();
		if (at("::")) text.append(take().text);
		text.append(name().text);
		while (at("::")) text.append(take().text).append(name().text);
		// The text keeps the separators, for example "::a::b", and the identifier is resolved from
		// the current scope's node.
		StaticIdentifier identifier = new StaticIdentifier(scope.getStaticNode(), text.toString(), location);
		if (identifier.get() == null) {
			// Only the last element is given a placeholder; the identifier decides where it goes.
			Static_Placeholder placeholder = new Static_Placeholder(identifier.lastElement(), null, location);
			try {
				// Placing the placeholder can fail when a name on the path is not a namespace.
				identifier.set(placeholder.getStaticNode());
			} catch (ClassCastException e) {
				// A name under something that is not a namespace: resolving reports it.
			}
		}
		return identifier;
	}

	private Parameter value() {
		// Names and "::" become references, tested before the literal kinds.
		if (atName() || at("::")) return new Parameter_Value(null, new Value(reference()), false, position(peek()));
		if (!at("true") && !at("false") && (peek().kind != Kind.INT) && (peek().kind != Kind.STRING) && (peek().kind != Kind.PARAM)) fail("a value");
		// At most 9 digits keeps parseInt in int range: 999999999 passes, and 1000000000 fails
		// here.
		if ((peek().kind == Kind.INT) && (peek().text.length() > 9)) fail("a number below 1000000000");
		return value(take());
	}

	private Parameter value(Token token) {
		Location location = position(token);
		switch (token.kind) {
		case INT:
			return new Parameter_Value(null, new Value(Integer.parseInt(token.text)), false, location);
		case PARAM:
			// The generated name depends only on the parameter's text, so the same $name always
			// gives the same generated name.
			return new Parameter_Indirect("UNNAMED_" + Integer.toHexString(token.text.hashCode()), (Dynamic.Branch) null, location, null,
					new ParamIdentifier(null, token.text, location));
		case STRING:
			return new Parameter_Value(null, new Value(token.text), false, location);
		default:
			// Only true and false reach this branch, since value() checked the kind before.
			return new Parameter_Value(null, new Value(token.text.equals("true")), false, location);
		}
	}

	/**
	 * '(' value {',' value} ')', or nothing.
	 */
	private List<Parameter> arguments() {
		List<Parameter> arguments = new Vector<Parameter>();
		// With no '(' the list is empty, and "()" fails because at least one value is required.
		if (!at("(")) return arguments;
		take();
		do {
			arguments.add(value());
		} while (comma());
		expect(")");
		return arguments;
	}

	/**
	 * '<' $name ['=' value] {, ...} '>', or nothing; a default is a fixed value.
	 */
	private List<Parameter> formals() {
		List<Parameter> formals = new Vector<Parameter>();
		if (!at("<")) return formals;
		take();
		do {
			Token name = expect(Kind.PARAM, "a parameter name");
			Value value = null;
			if (at("=")) {
				take();
				// A default must be a literal or reference, not another parameter.
				if (peek().kind == Kind.PARAM) fail("a fixed value");
				value = ((Parameter_Value) value()).getValue();
			}
			// A formal with a default is fixed (the third argument); without one its value is
			// null.
			formals.add(new Parameter_Value(name.text, value, value != null, position(name)));
		} while (comma());
		expect(">");
		return formals;
	}

	/**
	 * '<' [$name '='] value {, ...} '>': by position, or by name.
	 */
	private List<Pair<String, Parameter>> actuals() {
		List<Pair<String, Parameter>> actuals = new Vector<Pair<String, Parameter>>();
		take();
		do {
			String name = null;
			// One token of lookahead separates "$n = v" from a positional $n; next + 1 always
			// exists because END follows any PARAM.
			if ((peek().kind == Kind.PARAM) && tokens.get(next + 1).text.equals("=")) {
				name = take().text;
				take();
			}
			actuals.add(new Pair<String, Parameter>(name, value()));
		} while (comma());
		expect(">");
		return actuals;
	}

	////////////////////////////////////////////
	// Instances
	////////////////////////////////////////////

	/**
	 * Makes the instances of owner, each after the instances of its own unit or platform, since
	 * an instance is a copy of it.
	 */
	private void complete(AbstractConcrete owner) {
		// The inProgress check keeps this from re-entering an owner already on the stack.
		if (done.contains(owner) || !inProgress.add(owner)) return;
		for (Instance instance : instances.getOrDefault(owner, Collections.<Instance>emptyList())) {
			Static.Node node = instance.template.get();
			Static template = (node == null) ? null : node.getStatic();
			// An unresolved placeholder builds nothing here.
			if (template instanceof Static_Placeholder) continue;
			String kind = instance.unit ? (instance.platform ? "unit or platform" : "unit") : "platform";
			if (template == null) {
				handler.log(new DefaultMessage(instance.location, new UnresolvedMessageClass("UnresolvedIdentifier"), instance.template, instance.template.getBase().getLocation()));
			} else if (!((instance.unit && (template instanceof Dynamic_Unit)) || (instance.platform && (template instanceof Dynamic_Platform)))) {
				handler.log(new DefaultMessage(instance.location, new UnresolvedMessageClass("IndirectBadTarget"), instance.template, kind));
			} else if (inProgress.contains(template)) {
				handler.log(new DefaultMessage(instance.location, new UnresolvedMessageClass("ReaderRecursive"), instance.template));
			} else {
				// The template's own instances are built first, so the copy includes them.
				complete((AbstractConcrete) template);
				Dynamic.Branch branch = (Dynamic.Branch) owner.getDynamicNode();
				Dynamic copy;
				if (instance.bound == null) {
					owner.addDeclarationList(List.of(List.of(template, new Pair<String, Location>(instance.name, instance.location))));
					// The copy is looked up under the instance's name in the owner's node.
					copy = branch.get(instance.name).getDynamic();
				} else {
					Dynamic_Array array = new Dynamic_Array(instance.name, branch, (Dynamic) template, instance.bound, instance.location, null);
					// The copy to parameterise is the array's "[0]" element.
					copy = ((Dynamic.Branch) array.getDynamicNode()).get("[0]").getDynamic();
				}
				// Actuals go onto the copy, so each instance gets its own bindings.
				if (!instance.actuals.isEmpty()) ((AbstractConcrete) copy).addParameterConnections(instance.actuals);
			}
		}
		// Removed only after all its instances are built; done then keeps later calls from
		// building them twice.
		inProgress.remove(owner);
		done.add(owner);
	}
}
