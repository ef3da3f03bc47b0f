/*
 * Stand-in: the entity store behind the XBase and Mag3D stand-ins (replaces the real XBase
 * database). It reads the files of a data directory, whose header comments give their columns,
 * into beans keyed by dot id.
 */
package standin.ws;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.AxisFault;

import seed.ws.diagnostics.types.FluxLoop;
import seed.ws.diagnostics.types.HallProbe2D;
import seed.ws.diagnostics.types.Interferometer;
import seed.ws.diagnostics.types.LineOfSight;
import seed.ws.diagnostics.types.PickupCoil2D;
import seed.ws.diagnostics.types.SaddleCoil2D;
import seed.ws.magnetics.types.CircuitElementHolder;
import seed.ws.magnetics.types.CircuitElementReference;
import seed.ws.magnetics.types.Filament;
import seed.ws.magnetics.types.FilamentCoil;
import seed.ws.magnetics.types.SerialCircuit;
import seed.ws.magnetics.types.SerialCircuitHolder;
import seed.ws.magnetics.types.SerialCircuitReference;
import seed.ws.magnetics.types.SerialCircuitSet;
import seed.ws.magnetics.types.SolidCircularArc;
import seed.ws.math.types.Points;
import seed.ws.math.types.Vector;
import seed.ws.xbase.types.DotId;
import seed.ws.xbase.types.EntityReference;

class StandInData {
	private final Map<String, Object> entities = new HashMap<>();
	/** "user password" lines of users.txt. */
	final Set<String> users = new HashSet<>();

	StandInData(File dir) throws IOException {
		for (Map.Entry<String, List<String[]>> e : group(rows(dir, "points.csv"), 0).entrySet()) {
			int n = e.getValue().size();
			double[] x = new double[n], z = new double[n];
			for (int i = 0; i < n; i++) {
				x[i] = d(e.getValue().get(i)[1]);
				z[i] = d(e.getValue().get(i)[2]);
			}
			entities.put(e.getKey(), new Points(x, new double[n], z));
		}
		for (String[] r : rows(dir, "pickupcoils.csv"))
			entities.put(r[0], new PickupCoil2D(r[0], d(r[1]), d(r[2]), d(r[3]), d(r[4])));
		for (String[] r : rows(dir, "hallprobes.csv"))
			entities.put(r[0], new HallProbe2D(r[0], d(r[1]), d(r[2]), d(r[3]), d(r[4])));
		for (String[] r : rows(dir, "saddlecoils.csv"))
			entities.put(r[0], new SaddleCoil2D(r[0], d(r[1]), d(r[2]), d(r[3]), d(r[4]), d(r[5])));
		for (String[] r : rows(dir, "fluxloops.csv"))
			entities.put(r[0], new FluxLoop(r[0], d(r[1]), new Vector(d(r[2]), d(r[3]), d(r[4]))));
		for (Map.Entry<String, List<String[]>> e : group(rows(dir, "lines-of-sight.csv"), 0).entrySet()) {
			List<LineOfSight> los = new ArrayList<>();
			for (String[] r : e.getValue())
				los.add(new LineOfSight(r[1], d(r[2]), d(r[3]), d(r[4]), d(r[5]), d(r[6]), d(r[7])));
			entities.put(e.getKey(), new Interferometer(last(e.getKey()), los.toArray(new LineOfSight[0])));
		}
		// circuits.csv: set -> circuit references, circuit -> element references, element -> filaments
		List<String[]> rows = rows(dir, "circuits.csv");
		for (Map.Entry<String, List<String[]>> e : group(rows, 0).entrySet()) {
			List<SerialCircuitHolder> refs = new ArrayList<>();
			for (String circuit : group(e.getValue(), 1).keySet())
				refs.add(new SerialCircuitReference(last(circuit), ref(circuit)));
			entities.put(e.getKey(), new SerialCircuitSet(last(e.getKey()), refs.toArray(new SerialCircuitHolder[0])));
		}
		for (Map.Entry<String, List<String[]>> e : group(rows, 1).entrySet()) {
			List<CircuitElementHolder> refs = new ArrayList<>();
			for (String element : group(e.getValue(), 2).keySet())
				refs.add(new CircuitElementReference(last(element), ref(element)));
			entities.put(e.getKey(), new SerialCircuit(last(e.getKey()), 0.0, refs.toArray(new CircuitElementHolder[0])));
		}
		for (Map.Entry<String, List<String[]>> e : group(rows, 2).entrySet()) {
			List<Filament> filaments = new ArrayList<>();
			for (String[] r : e.getValue())
				filaments.add(new SolidCircularArc(r[3], new Vector(0, 0, d(r[5])), new Vector(0, 0, d(r[8])),
						new Vector(d(r[4]), 0, d(r[5])), 2 * Math.PI, d(r[6]), d(r[7])));
			entities.put(e.getKey(), new FilamentCoil(last(e.getKey()), filaments.toArray(new Filament[0])));
		}
		Map<String, String[]> lists = new LinkedHashMap<>();
		for (String line : lines(dir, "lists.txt")) {
			int colon = line.indexOf(':');
			lists.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().split("\\s+"));
		}
		for (String id : lists.keySet()) {
			List<EntityReference> refs = new ArrayList<>();
			for (String member : members(lists, id))
				refs.add(ref(member));
			entities.put(id, refs.toArray(new EntityReference[0]));
		}
		users.addAll(lines(dir, "users.txt"));
	}

	/** The entity with a String id, a DotId or the DotId of an EntityReference; a SOAP fault if none. */
	Object get(Object id) throws RemoteException {
		if (id instanceof EntityReference)
			id = ((EntityReference) id).getId();
		String key = id instanceof DotId ? ((DotId) id).getDotid() : String.valueOf(id);
		Object entity = entities.get(key);
		if (entity == null)
			throw new AxisFault("No entity with id '" + key + "'");
		return entity;
	}

	private static List<String> members(Map<String, String[]> lists, String id) {
		List<String> out = new ArrayList<>();
		for (String m : lists.get(id))
			if (m.startsWith("@"))
				out.addAll(members(lists, m.substring(1)));
			else if (!m.isEmpty())
				out.add(m);
		return out;
	}

	private static List<String> lines(File dir, String name) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath()))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line.trim());
		return out;
	}

	private static List<String[]> rows(File dir, String name) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : lines(dir, name))
			out.add(line.split("\\s*,\\s*"));
		return out;
	}

	/** Rows grouped by one column, groups and rows in file order. */
	private static Map<String, List<String[]>> group(List<String[]> rows, int column) {
		Map<String, List<String[]>> out = new LinkedHashMap<>();
		for (String[] r : rows)
			out.computeIfAbsent(r[column], k -> new ArrayList<>()).add(r);
		return out;
	}

	private static double d(String s) {
		return Double.parseDouble(s);
	}

	private static String last(String id) {
		return id.substring(id.lastIndexOf('.') + 1);
	}

	private static EntityReference ref(String id) {
		return new EntityReference(new DotId(id));
	}
}
