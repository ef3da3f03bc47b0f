package seed.minerva;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.nodetypes.IntegerMatrix;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.StringValue;

/**
 * A named input of a node. It has one or more accepted types, each with the field of the owning
 * node that receives a parent of that type ("slot"). Binding a parent writes it into the field of
 * the first slot it fits and nulls the other fields.
 *
 * The fields are kept as declaring class + name so the point survives Java serialisation; they
 * are looked up again on first use.
 */
public class ConnectionPoint implements Serializable {

	private String name;
	private Class[] types;
	private boolean optional;
	private Class[] fieldClasses;
	private String[] fieldNames;
	private transient Field[] fields;

	NodeImpl owner;
	private Node parent;
	private Object parentImplementingObject;

	/** Parent stamp seen by the owner's last completed update, see {@link StateFullNodeImpl}. */
	long seenStamp;
	/** Parent stamp read at the start of the owner's running update. */
	long pendingStamp;
	/** Set on every (dis)connection until the owner completes an update. */
	boolean reconnected;
	/** The answer of isAncestorChanged() while the owner's updateState() runs. */
	boolean changed;

	public ConnectionPoint(String name, Class type, boolean optional, Field field) {
		this(name, new Class[] {type}, optional, new Field[] {field});
	}

	/** types and fields are parallel: a parent accepted as types[i] is written into fields[i]. */
	public ConnectionPoint(String name, Class[] types, boolean optional, Field[] fields) {
		this.name = name;
		this.types = types;
		this.optional = optional;
		this.fields = fields;
		fieldClasses = new Class[fields.length];
		fieldNames = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			fieldClasses[i] = fields[i].getDeclaringClass();
			fieldNames[i] = fields[i].getName();
		}
	}

	public String getName() {
		return name;
	}

	/** Informative only: unconnected non-optional points are not an error. */
	public boolean isOptional() {
		return optional;
	}

	public Node getParent() {
		return parent;
	}

	/** What was written into the field: the parent itself, or the adapter of a bound getter. */
	public Object getParentImplementingObject() {
		return parentImplementingObject;
	}

	private Field field(int i) {
		if (fields == null) {
			Field[] f = new Field[fieldNames.length];
			try {
				for (int j = 0; j < f.length; j++) {
					f[j] = fieldClasses[j].getDeclaredField(fieldNames[j]);
					f[j].setAccessible(true);
				}
			} catch (NoSuchFieldException e) {
				throw new MinervaRuntimeException("Connection point '" + name + "': field lost", e);
			}
			fields = f;
		}
		return fields[i];
	}

	/** latestStamp of the parent, 0 when unconnected. */
	long parentStamp() {
		return parent == null ? 0 : ((NodeImpl) parent).latestStamp();
	}

	/**
	 * Writes newParent (or an adapter calling parentMethod on it) into the chosen field and nulls
	 * the others. A null newParent disconnects.
	 */
	void bind(Node newParent, Class parentInterface, Method parentMethod) {
		int slot = -1;
		Object value = null;
		if (newParent != null) {
			Class wanted = parentInterface;
			if (wanted == null && parentMethod != null)
				wanted = valueInterface(parentMethod.getReturnType());
			for (int i = 0; i < types.length && slot < 0; i++) {
				if (wanted != null ? types[i].isAssignableFrom(wanted) : types[i].isInstance(newParent) && isVisible(newParent, types[i]))
					slot = i;
			}
			if (slot < 0)
				throw new MinervaRuntimeException("Cannot connect " + newParent.getPath() + (parentMethod != null ? "." + parentMethod.getName() + "()" : "")
						+ " to '" + name + "' of " + owner.getPath() + ": no matching type");
			value = parentMethod == null ? newParent
					: Proxy.newProxyInstance(types[slot].getClassLoader(), new Class[] {types[slot]}, new MethodAdapter(newParent, parentMethod));
		}
		try {
			for (int i = 0; i < types.length; i++)
				field(i).set(owner, i == slot ? value : null);
		} catch (IllegalAccessException e) {
			throw new MinervaRuntimeException("Connection point '" + name + "' of " + owner.getPath(), e);
		}
		parent = newParent;
		parentImplementingObject = value;
		reconnected = true;
	}

	/** The value interface for a getter's return type; other types are matched as they are. */
	private static Class valueInterface(Class returnType) {
		if (returnType == double.class)
			return DoubleValue.class;
		if (returnType == double[].class)
			return DoubleArray.class;
		if (returnType == double[][].class)
			return DoubleMatrix.class;
		if (returnType == int.class)
			return IntegerValue.class;
		if (returnType == int[].class)
			return IntegerArray.class;
		if (returnType == int[][].class)
			return IntegerMatrix.class;
		if (returnType == boolean[].class)
			return BooleanArray.class;
		if (returnType == String.class)
			return StringValue.class;
		return returnType;
	}

	/** Interfaces count only if among the parent's visible interfaces (all, unless restricted). */
	private static boolean isVisible(Node parent, Class type) {
		Class[] visible = ((NodeImpl) parent).visibleInterfaces;
		if (visible == null || !type.isInterface())
			return true;
		for (Class c : visible)
			if (type.isAssignableFrom(c))
				return true;
		return false;
	}

	/**
	 * Proxy handler behind a getter binding: every call of the value interface calls
	 * parent.method() again. If the getter returns an object rather than the value, the call is
	 * forwarded to that object. Holds the method by name so it can be serialised.
	 */
	private static class MethodAdapter implements InvocationHandler, Serializable {
		private Node parent;
		private String methodName;
		private transient Method method;

		MethodAdapter(Node parent, Method method) {
			this.parent = parent;
			this.methodName = method.getName();
			this.method = method;
			method.setAccessible(true);
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getDeclaringClass() == Object.class) {
				if (m.getName().equals("equals"))
					return proxy == args[0];
				if (m.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				return parent.getPath() + "." + methodName + "()";
			}
			if (method == null) {
				method = parent.getMethod(methodName);
				method.setAccessible(true);
			}
			try {
				Object ret = method.invoke(parent);
				return m.getReturnType().isPrimitive() || m.getReturnType().isInstance(ret) || ret == null ? ret : m.invoke(ret, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
