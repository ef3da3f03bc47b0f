package otherSupport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a script of commands as method calls on a target object. Each line holds one command,
 * written either as <code>Name arg1 arg2 ...</code> or as <code>Name(arg1, arg2, ...)</code>,
 * optionally ending in ';'. Blank lines and lines starting with // or # are skipped. Arguments are
 * separated by white space or commas; double quotes keep a string argument together.
 * <p>
 * Command Name calls the public method prefix+Name of the target with as many parameters as
 * there are arguments, each converted to the parameter type (int, double, boolean or String),
 * or else a method with a single String[] parameter, which receives all the arguments.
 */
public final class SimpleScriptParser {

	private static final Pattern COMMAND = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*(\\((.*)\\)|(.*))");
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|[^\\s,\"]+");

	private SimpleScriptParser() {
	}

	public static void parse(Object target, String fileName, String methodPrefix) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(fileName));
		} catch (IOException e) {
			throw new RuntimeException("Cannot read script '" + fileName + "': " + e.getMessage(), e);
		}
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("//") || line.startsWith("#"))
				continue;
			try {
				runLine(target, line, methodPrefix);
			} catch (RuntimeException e) {
				throw new RuntimeException(fileName + ":" + (n + 1) + ": " + e.getMessage(), e);
			}
		}
	}

	private static void runLine(Object target, String line, String prefix) {
		if (line.endsWith(";"))
			line = line.substring(0, line.length() - 1).trim();
		Matcher m = COMMAND.matcher(line);
		if (!m.matches())
			throw new RuntimeException("Cannot parse command '" + line + "'.");
		String name = prefix + m.group(1);
		List<String> args = new ArrayList<>();
		Matcher t = TOKEN.matcher(m.group(3) != null ? m.group(3) : m.group(4));
		while (t.find())
			args.add(t.group(1) != null ? t.group(1) : t.group());

		Method arrayMethod = null;
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name))
				continue;
			Class<?>[] types = method.getParameterTypes();
			if (types.length == 1 && types[0] == String[].class) {
				arrayMethod = method;
			} else if (types.length == args.size()) {
				Object[] values = convert(types, args);
				if (values != null) {
					invoke(target, method, values);
					return;
				}
			}
		}
		if (arrayMethod == null)
			throw new RuntimeException("No method " + name + " taking " + args.size() + " arguments " + args + ".");
		invoke(target, arrayMethod, new Object[] { args.toArray(new String[0]) });
	}

	/** The arguments converted to the types, or null if one does not fit. */
	private static Object[] convert(Class<?>[] types, List<String> args) {
		Object[] values = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				String a = args.get(i);
				if (types[i] == int.class)
					values[i] = Integer.parseInt(a);
				else if (types[i] == double.class)
					values[i] = Double.parseDouble(a);
				else if (types[i] == boolean.class) {
					if (!a.equalsIgnoreCase("true") && !a.equalsIgnoreCase("false"))
						return null;
					values[i] = Boolean.parseBoolean(a);
				} else if (types[i] == String.class)
					values[i] = a;
				else
					return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return values;
	}

	private static void invoke(Object target, Method method, Object[] values) {
		try {
			method.invoke(target, values);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw new RuntimeException(method.getName() + ": " + cause, cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
