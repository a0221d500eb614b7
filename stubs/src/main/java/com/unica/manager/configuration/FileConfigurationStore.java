// Stand-in for the platform's configuration database: one settings file of "path = value" lines under Affinium|Interact.
package com.unica.manager.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings file. Each line is {@code path = value}, the path relative to {@link #BASE_PATH} with
 * "|" between the names (names may hold spaces). A line holding only a path declares an empty
 * category. Blank lines and lines starting with '#' are kept as they are. Names are matched
 * ignoring case; the file's spelling and order are kept.
 * <p>
 * The file is {@code -Dinteract.config.file}, else {@code <INTERACT_HOME>/conf/interact-config.properties}
 * with INTERACT_HOME taken from the system property, then the environment.
 */
public final class FileConfigurationStore {

	public static final String BASE_PATH = "Affinium|Interact";
	public static final String FILE_PROPERTY = "interact.config.file";
	public static final String HOME_PROPERTY = "INTERACT_HOME";
	public static final String DEFAULT_FILE = "conf" + File.separator + "interact-config.properties";

	private static final Map<String, FileConfigurationStore> STORES = new LinkedHashMap<String, FileConfigurationStore>();

	private final File file;
	private List<Line> lines = new ArrayList<Line>();
	private Node root = new Node(null, "");
	private long loadedModified = Long.MIN_VALUE;
	private long loadedLength = -1;

	private FileConfigurationStore(File file) {
		this.file = file;
	}

	/** The store of the file the settings currently point at. */
	public static synchronized FileConfigurationStore getInstance() {
		File f = locate();
		String key = f.getAbsolutePath();
		FileConfigurationStore store = STORES.get(key);
		if (store == null) {
			store = new FileConfigurationStore(f);
			STORES.put(key, store);
		}
		return store;
	}

	public static File locate() {
		String name = System.getProperty(FILE_PROPERTY);
		if (name != null && name.trim().length() > 0) {
			return new File(name.trim());
		}
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.trim().length() == 0) {
			home = System.getenv(HOME_PROPERTY);
		}
		if (home == null || home.trim().length() == 0) {
			home = ".";
		}
		return new File(home.trim(), DEFAULT_FILE);
	}

	public File getFile() {
		return file;
	}

	/** The tree as the file holds it now; the file is read again when it changed on disk. */
	public synchronized Node getRoot() throws IOException {
		if (!file.isFile()) {
			throw new IOException("Settings file not found: " + file.getAbsolutePath());
		}
		if (file.lastModified() != loadedModified || file.length() != loadedLength) {
			reload();
		}
		return root;
	}

	public synchronized void reload() throws IOException {
		List<Line> read = new ArrayList<Line>();
		for (String text : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			read.add(Line.parse(text));
		}
		lines = read;
		loadedModified = file.lastModified();
		loadedLength = file.length();
		root = buildTree(lines);
	}

	/** Sets a property (value non-null) or declares a category (value null), then saves the file. */
	public synchronized void put(String relPath, String value) throws IOException {
		getRoot();
		String path = normalize(relPath);
		if (path.length() == 0) {
			return;
		}
		String key = path.toLowerCase(Locale.ROOT);
		if (value == null && root.find(path) != null) {
			return; // the category exists already
		}
		for (Line line : lines) {
			if (line.path != null && line.value != null && line.path.toLowerCase(Locale.ROOT).equals(key)) {
				if (value == null) {
					return;
				}
				line.value = value;
				line.text = line.path + " = " + value;
				save();
				return;
			}
		}
		Line added = new Line(value == null ? path : path + " = " + value, path, value);
		// keep the new line next to its closest relative already in the file
		int insertAt = lines.size();
		String prefix = key;
		while (prefix.indexOf('|') > 0 && insertAt == lines.size()) {
			prefix = prefix.substring(0, prefix.lastIndexOf('|'));
			for (int i = lines.size() - 1; i >= 0; i--) {
				String p = lines.get(i).path;
				if (p != null) {
					String lp = p.toLowerCase(Locale.ROOT);
					if (lp.equals(prefix) || lp.startsWith(prefix + "|")) {
						insertAt = i + 1;
						break;
					}
				}
			}
		}
		lines.add(insertAt, added);
		save();
	}

	/** Removes the element at the path and everything under it, then saves the file. */
	public synchronized void remove(String relPath) throws IOException {
		getRoot();
		String key = normalize(relPath).toLowerCase(Locale.ROOT);
		boolean changed = false;
		for (int i = lines.size() - 1; i >= 0; i--) {
			String p = lines.get(i).path;
			if (p != null) {
				String lp = p.toLowerCase(Locale.ROOT);
				if (lp.equals(key) || lp.startsWith(key + "|")) {
					lines.remove(i);
					changed = true;
				}
			}
		}
		if (changed) {
			save();
		}
	}

	private void save() throws IOException {
		List<String> out = new ArrayList<String>(lines.size());
		for (Line line : lines) {
			out.add(line.text);
		}
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File tmp = new File(dir, file.getName() + ".tmp");
		Files.write(tmp.toPath(), out, StandardCharsets.UTF_8);
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		reload();
	}

	/** Trims every name, drops empty ones and a leading "Affinium|Interact". */
	public static String normalize(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("\\|")) {
			String name = part.trim();
			if (name.length() > 0) {
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(name);
			}
		}
		String result = sb.toString();
		String base = BASE_PATH.toLowerCase(Locale.ROOT);
		String lower = result.toLowerCase(Locale.ROOT);
		if (lower.equals(base)) {
			return "";
		}
		if (lower.startsWith(base + "|")) {
			return result.substring(BASE_PATH.length() + 1);
		}
		return result;
	}

	private static Node buildTree(List<Line> lines) {
		Node top = new Node(null, "");
		for (Line line : lines) {
			if (line.path == null) {
				continue;
			}
			Node node = top;
			for (String name : line.path.split("\\|")) {
				node = node.child(name, true);
			}
			if (line.value == null) {
				node.declared = true;
			} else {
				node.value = line.value;
			}
		}
		return top;
	}

	private static final class Line {
		String text;
		final String path;
		String value;

		Line(String text, String path, String value) {
			this.text = text;
			this.path = path;
			this.value = value;
		}

		static Line parse(String text) {
			String t = text.trim();
			if (t.length() == 0 || t.startsWith("#")) {
				return new Line(text, null, null);
			}
			int eq = t.indexOf('=');
			String path = normalize(eq < 0 ? t : t.substring(0, eq));
			if (path.length() == 0) {
				return new Line(text, null, null);
			}
			return new Line(text, path, eq < 0 ? null : t.substring(eq + 1).trim());
		}
	}

	/**
	 * One element of the tree: a property when it holds a value, a category when it has children
	 * or was declared on a line of its own.
	 */
	public static final class Node {
		private final Node parent;
		private final String name;
		private final Map<String, Node> children = new LinkedHashMap<String, Node>();
		private String value;
		private boolean declared;

		Node(Node parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		Node child(String childName, boolean create) {
			String key = childName.toLowerCase(Locale.ROOT);
			Node c = children.get(key);
			if (c == null && create) {
				c = new Node(this, childName);
				children.put(key, c);
			}
			return c;
		}

		public String getName() {
			return name;
		}

		/** The path relative to the base path, "" for the base itself. */
		public String getPath() {
			if (parent == null) {
				return "";
			}
			String p = parent.getPath();
			return p.length() == 0 ? name : p + "|" + name;
		}

		public String getValue() {
			return value;
		}

		public boolean isCategory() {
			return declared || !children.isEmpty() || parent == null;
		}

		public boolean isProperty() {
			return value != null;
		}

		public Node find(String relPath) {
			Node node = this;
			String path = normalize(relPath);
			if (path.length() == 0) {
				return node;
			}
			for (String part : path.split("\\|")) {
				node = node.child(part, false);
				if (node == null) {
					return null;
				}
			}
			return node;
		}

		public List<Node> getChildren() {
			return Collections.unmodifiableList(new ArrayList<Node>(children.values()));
		}
	}
}
