/*
 * Stand-in for the MDSplus (mdsip) data server that mds.MdsPlus talks to. It evaluates only the
 * fixed expression templates sent by mds.JetMDSFetcher, mds.MastMDSFetcher and
 * seed.minerva.efitFlush.JavaFlushByMDSPlus, over signals stored in a data folder with the
 * signal-cache layout, and listens on 127.0.0.1 only.
 */
package standin.mds;

import base.DataMatrix;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import descriptors.mast.IDAMDesc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mds.MDSData;

import signals.JET.JPF;
import signals.JET.PPF;
import signals.mast.IDAM;
import standin.flush.AnalyticEquilibrium;

/**
 * Usage: {@code java standin.mds.MdsStandInServer <port|0> <dataDir>}, or in-process via
 * {@code new MdsStandInServer(0, dir).start()}, {@link #getPort()} and {@link #stop()}.
 * <p>
 * Data folder (the signal-cache layout, files written by Signal.writeToCache(dataDir)):
 * <ul>
 * <li>{@code jet/<pulse>/ppf[-<uid>]/<dda>/<dtype>[#<seq>].hdf}, sent as FLOAT (uid from ppfuid);</li>
 * <li>{@code jet[-offline]/<pulse>/jpf/<subsys>/<signal>[#raw|#sca].hdf}, the whole signal; the
 * server applies ?start/&end (1-based) itself and sends the stored type;</li>
 * <li>{@code mast/<pulse>/idam/<name>[#<seq>][#err].hdf}, sent as DOUBLE after get_datadble/get_dimdble;</li>
 * <li>the latest pulse is the highest numeric folder under {@code jet/}.</li>
 * </ul>
 * flushinit/flupn4/get_flchar_* evaluate an {@link AnalyticEquilibrium} built from the stored
 * EFIT PPFs of the pulse (B in gauss, grid box and axis in cm, as FLUSH gives them).
 * Server variables, _sig and the flush state live per connection. Replies are little-endian.
 */
public class MdsStandInServer {
	private final ServerSocket server;
	private final String dataDir;
	private final Set<Socket> clients = new HashSet<Socket>();
	private Thread acceptThread;

	public MdsStandInServer(int port, String dataDir) throws IOException {
		this.dataDir = new File(dataDir).getAbsolutePath() + "/";
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		acceptThread = new Thread(this::acceptLoop, "mds-standin-" + getPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Closes the listening socket and every open connection, and waits for the accept thread. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		synchronized (clients) {
			for (Socket s : clients) s.close();
		}
		acceptThread.join(5000);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Usage: MdsStandInServer <port (0 = free port)> <dataDir>");
			return;
		}
		MdsStandInServer srv = new MdsStandInServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("MDS stand-in listening on 127.0.0.1:" + srv.getPort() + ", data " + srv.dataDir);
		srv.start();
		srv.acceptThread.join();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "mds-standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One connection: the login message (nargs 0), then one reply per expression message. */
	private void serve(Socket s) {
		Session session = new Session();
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				// Client headers are big-endian (client type 0x83).
				byte[] header = new byte[48];
				in.readFully(header);
				byte nargs = header[10], id = header[12];
				byte[] payload = new byte[ByteBuffer.wrap(header).getInt(0) - 48];
				in.readFully(payload);
				MDSData reply;
				if (nargs == 0) {
					reply = new MDSData();
					reply.status = 1;
				} else
					reply = session.evaluate(new String(payload));
				out.write(message(id, reply));
				out.flush();
			}
		} catch (IOException e) {
			// peer closed, or stop()
		} finally {
			synchronized (clients) {
				clients.remove(s);
			}
		}
	}

	private static byte[] message(byte id, MDSData d) {
		ByteBuffer b = ByteBuffer.allocate(48 + d.data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(48 + d.data.length).putInt(d.status);
		b.putShort((short) (d.dtype == 0 ? 0 : d.getTypeSizeInBytes()));
		b.put((byte) 0).put((byte) 0).put(id).put(d.dtype).put((byte) 0).put((byte) d.dims.length);
		for (int i = 0; i < 8; i++)
			b.putInt(i < d.dims.length ? d.dims[i] : 0);
		b.put(d.data);
		return b.array();
	}

	// ---- values ----

	/** Java element type code (DataMatrix.TYPE_*) to MDS dtype; long goes out as double. */
	private static final byte[] NATIVE = { 0, MDSData.DTYPE_CHAR, MDSData.DTYPE_SHORT, MDSData.DTYPE_INT,
			MDSData.DTYPE_DOUBLE, MDSData.DTYPE_FLOAT, MDSData.DTYPE_DOUBLE };

	/** A good-status descriptor of the given dtype and dims (fastest first) holding values. */
	static MDSData value(byte dtype, int[] dims, double... values) {
		MDSData d = new MDSData();
		d.status = 1;
		d.dtype = dtype;
		d.dims = dims;
		int size = d.getTypeSizeInBytes();
		ByteBuffer b = ByteBuffer.allocate(size * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values) {
			switch (dtype) {
			case MDSData.DTYPE_CHAR: b.put((byte) v); break;
			case MDSData.DTYPE_SHORT: b.putShort((short) v); break;
			case MDSData.DTYPE_INT: b.putInt((int) v); break;
			case MDSData.DTYPE_FLOAT: b.putFloat((float) v); break;
			default: b.putDouble(v);
			}
		}
		d.data = b.array();
		return d;
	}

	static MDSData string(String s, int status) {
		MDSData d = new MDSData(s);
		d.status = status;
		return d;
	}

	/**
	 * A 1-D or 2-D Java array as a descriptor (dtype 0 = the array's own type). Java [x][t] goes out
	 * as MDS dims {nx, nt} with x varying fastest; of a 1-D array only elements from..to-1 (clipped).
	 */
	static MDSData array(Object a, byte dtype, int from, int to) {
		int[] rankType = DataMatrix.getObjectRankAndType(a);
		if (dtype == 0) dtype = NATIVE[rankType[1]];
		if (rankType[0] == 1) {
			to = Math.min(to, Array.getLength(a));
			double[] v = new double[Math.max(0, to - from)];
			for (int i = 0; i < v.length; i++) v[i] = Array.getDouble(a, from + i);
			return value(dtype, new int[] { v.length }, v);
		}
		if (rankType[0] != 2) throw new IllegalArgumentException("stand-in serves only 1-D and 2-D signals");
		int nx = Array.getLength(a), nt = Array.getLength(Array.get(a, 0));
		double[] v = new double[nx * nt];
		for (int x = 0; x < nx; x++)
			for (int t = 0; t < nt; t++) v[t * nx + x] = Array.getDouble(Array.get(a, x), t);
		return value(dtype, new int[] { nx, nt }, v);
	}

	static MDSData array(Object a, byte dtype) {
		return array(a, dtype, 0, Integer.MAX_VALUE);
	}

	static double[] doubles(MDSData d) {
		ByteBuffer b = ByteBuffer.wrap(d.data).order(ByteOrder.LITTLE_ENDIAN);
		double[] v = new double[d.data.length / d.getTypeSizeInBytes()];
		for (int i = 0; i < v.length; i++) {
			switch (d.dtype) {
			case MDSData.DTYPE_CHAR: v[i] = b.get(); break;
			case MDSData.DTYPE_SHORT: v[i] = b.getShort(); break;
			case MDSData.DTYPE_INT: v[i] = b.getInt(); break;
			case MDSData.DTYPE_FLOAT: v[i] = b.getFloat(); break;
			default: v[i] = b.getDouble();
			}
		}
		return v;
	}

	// ---- expressions ----

	private static Pattern p(String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}

	private static final Pattern PPFUID = p("ppfuid\\('([^']*)'\\)"),
			PPF_SIG = p("_sig=ppf\\(\"([^\"/]+)/([^\"/]+)(?:/(\\d+))?\",(-?\\d+)\\)"),
			DIM_OF = p("dim_of\\(_sig,(\\d+)\\)"),
			PPFDTI = p("_cmt=\"[^\"]*\",_ierr=-1,_nx=-1,_nt=-1,_fmt=\"[^\"]*\",_units=\"[^\"]*\",_sstat=-1,_ustat=-1,"
					+ "build_call\\(\\*,\\*,\"ppfdti_\",long\\((-?\\d+)\\),long\\((-?\\d+)\\),\"([^\"]*)\",\"([^\"]*)\",ref\\(_nx\\),ref\\(_nt\\),"
					+ "ref\\(_fmt\\),ref\\(_units\\),ref\\(_cmt\\),ref\\(_sstat\\),ref\\(_ustat\\),ref\\(_ierr\\)\\),\\[_ierr,_sstat,_ustat\\]"),
			JPF_SIG = p("_sig=jpf(raw)?\\(\"([^\"]*)\",(-?\\d+)\\)"),
			GETSCA = p("_n=\"([^\"]*)\",_p=(-?\\d+),getnwds\\(_n//\"\\?call=getim\",_p,_kt,_e\\),_kt=\\(_kt>0\\?_kt:1\\),(.*)"
					+ "gettim8\\(_n,_p,_tvec,_kt,_e\\),getnwds\\(_n,_p,_kd,_e\\),_kd=\\(_kd>0\\?_kd:1\\),(.*)"
					+ "getsca\\(_n,_p,_dvec,_kd,_t,_u,_e\\),_dvec"),
			COUNT_MIN = p("_k.=min\\(_k.,(\\d+)\\),"), COUNT_MINUS = p("_k.=_k.-(\\d+),"),
			LATEST = p("build_call\\(\\*,\\*,\"ppfgo_\",0,0,0,0\\),_maxShot=0,build_call\\(\\*,\\*,\"pdmsht_\",ref\\(_maxShot\\)\\),_maxShot"),
			IDAM_PROP = p("_status=idamsetproperty\\(\"([^\"]*)\"\\)"),
			IDAM_SIG = p("_sig=idamget(error)?api\\(\"([^\"]*)\",\"(\\d+)(?:/(\\d+))?\"\\)"),
			FLUSHINIT = p("_pulse=(-?\\d+),_igo=(-?\\d+),_seq=(-?\\d+),_time=([^,]+),_uid=\"([^\"]*)\",_dda=\"([^\"]*)\",_err=0,"
					+ "_ier=flushinit\\(_igo,_pulse,_time,_seq,_uid,_dda,_err\\),_ier"),
			BOX = p("_R0=0,get_flchar_rw1\\(_R0\\),_Z0=0,get_flchar_zw1\\(_Z0\\),_R1=0,get_flchar_rw2\\(_R1\\),_Z1=0,get_flchar_zw2\\(_Z1\\),\\[_R0,_Z0,_R1,_Z1\\]"),
			AXIS = p("_R=0,_Z=0,get_flchar_xp0\\(_R\\),get_flchar_yp0\\(_Z\\),\\[_R,_Z\\]"),
			FLUPN4 = p("_ier=flupn4\\(_N,_R,_Z,_psi,_BR,_BZ,_BT,_JR,_JZ,_JT\\),\\[_ier,_N\\]"),
			ASSIGN = p("(_\\w+)=(\\[[^\\]]*\\]|[-+.\\deE]+)(?:,([-+.\\deE]+))?"),
			VARIABLE = p("_\\w+"),
			LIST = p("\\[(_\\w+(?:,_\\w+)*)\\]");

	/** Removes blanks outside quoted strings, so the templates match whatever their spacing. */
	static String squeeze(String expr) {
		StringBuilder b = new StringBuilder();
		char quote = 0;
		for (char c : expr.toCharArray()) {
			if (quote == 0 && (c == '"' || c == '\'')) quote = c;
			else if (c == quote) quote = 0;
			if (quote != 0 || !Character.isWhitespace(c)) b.append(c);
		}
		return b.toString();
	}

	/** Per-connection state: variables, the current _sig, the PPF uid, IDAM options and the flush equilibrium. */
	private class Session {
		final Map<String, MDSData> vars = new HashMap<String, MDSData>();
		String uid = "";
		boolean idamDataDouble, idamDimDouble;
		DataMatrix sig;
		byte sigType, dimType; // 0 = stored type
		int from, to; // JPF range, 1-D only
		AnalyticEquilibrium equ;

		MDSData evaluate(String expression) {
			String e = squeeze(expression);
			try {
				MDSData d = dispatch(e);
				if (d != null) return d;
				return string("MDS stand-in: cannot evaluate '" + expression + "'", 0);
			} catch (FileNotFoundException ex) {
				return string("MDS stand-in: no data: " + ex.getMessage(), 0);
			} catch (Exception ex) {
				return string("MDS stand-in: error evaluating '" + expression + "': " + ex, 0);
			}
		}

		private MDSData dispatch(String e) throws IOException {
			Matcher m;
			if ((m = PPFUID.matcher(e)).matches()) {
				uid = m.group(1).equalsIgnoreCase("JETPPF") ? "" : m.group(1);
				return value(MDSData.DTYPE_INT, new int[0], 1);
			}
			if ((m = PPF_SIG.matcher(e)).matches()) {
				int seq = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
				setSig(new PPF(dataDir, new PPFDesc(Integer.parseInt(m.group(4)), m.group(1), m.group(2), uid, seq)),
						MDSData.DTYPE_FLOAT, MDSData.DTYPE_FLOAT);
				return array(sig.getData(), sigType);
			}
			if ((m = DIM_OF.matcher(e)).matches()) {
				Object c = sig == null ? null : sig.getCoords(Integer.parseInt(m.group(1)));
				if (c == null) throw new IllegalArgumentException("_sig has no dimension " + m.group(1));
				return sig.getRank() == 1 ? array(c, dimType, from, to) : array(c, dimType);
			}
			if ((m = PPFDTI.matcher(e)).matches()) return ppfdti(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3), m.group(4));
			if ((m = JPF_SIG.matcher(e)).matches()) {
				Node n = new Node(m.group(2), Integer.parseInt(m.group(3)), m.group(1) != null, false);
				setSig(new JPF(dataDir, n.desc), (byte) 0, (byte) 0);
				from = n.first;
				to = n.last + 1;
				return array(sig.getData(), sigType, from, to);
			}
			if ((m = GETSCA.matcher(e)).matches()) {
				Node n = new Node(m.group(1), Integer.parseInt(m.group(2)), false, true);
				JPF jpf = new JPF(dataDir, n.desc);
				Object t = jpf.getTVector();
				if (t == null) throw new IllegalArgumentException(n.desc + " has no time vector");
				vars.put("_tvec", array(t, (byte) 0, n.first, n.first + count(m.group(3), Array.getLength(t))));
				MDSData data = array(jpf.getData(), (byte) 0, n.first, n.first + count(m.group(4), Array.getLength(jpf.getData())));
				vars.put("_dvec", data);
				return data;
			}
			if (LATEST.matcher(e).matches()) return value(MDSData.DTYPE_INT, new int[0], latestPulse());
			if ((m = IDAM_PROP.matcher(e)).matches()) {
				if (m.group(1).equalsIgnoreCase("get_datadble")) idamDataDouble = true;
				if (m.group(1).equalsIgnoreCase("get_dimdble")) idamDimDouble = true;
				return put("_status", value(MDSData.DTYPE_INT, new int[0], 0));
			}
			if ((m = IDAM_SIG.matcher(e)).matches()) {
				int seq = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
				IDAMDesc desc = new IDAMDesc(Integer.parseInt(m.group(3)), m.group(2), "", seq, m.group(1) != null);
				setSig(new IDAM(dataDir, desc), idamDataDouble ? MDSData.DTYPE_DOUBLE : MDSData.DTYPE_FLOAT,
						idamDimDouble ? MDSData.DTYPE_DOUBLE : MDSData.DTYPE_FLOAT);
				return array(sig.getData(), sigType);
			}
			if ((m = FLUSHINIT.matcher(e)).matches()) {
				int ier = 0;
				String efitUid = m.group(5).equalsIgnoreCase("JETPPF") ? "" : m.group(5);
				try {
					equ = AnalyticEquilibrium.atTime(dataDir, Integer.parseInt(m.group(1)), m.group(6), efitUid,
							Integer.parseInt(m.group(3)), Double.parseDouble(m.group(4)));
				} catch (IOException ex) {
					equ = null;
					ier = 1; // EFIT data not found
				}
				return put("_ier", value(MDSData.DTYPE_INT, new int[0], ier));
			}
			if (BOX.matcher(e).matches()) {
				double[] b = flush().box();
				return value(MDSData.DTYPE_DOUBLE, new int[] { 4 }, 100 * b[0], 100 * b[1], 100 * b[2], 100 * b[3]);
			}
			if (AXIS.matcher(e).matches()) {
				put("_r", value(MDSData.DTYPE_DOUBLE, new int[0], 100 * flush().rAxis));
				put("_z", value(MDSData.DTYPE_DOUBLE, new int[0], 100 * equ.zAxis));
				return list("_r,_z");
			}
			if (FLUPN4.matcher(e).matches()) return flupn4();
			if ((m = ASSIGN.matcher(e)).matches()) {
				MDSData d = put(m.group(1), literal(m.group(2)));
				return m.group(3) == null ? d : literal(m.group(3));
			}
			if (VARIABLE.matcher(e).matches()) return variable(e);
			if ((m = LIST.matcher(e)).matches()) return list(m.group(1));
			return null;
		}

		private void setSig(DataMatrix s, byte type, byte coordType) {
			sig = s;
			sigType = type;
			dimType = coordType;
			from = 0;
			to = Integer.MAX_VALUE;
		}

		/** _kt / _kd after the min(...,E) and -S clauses the client adds to the stored length n. */
		private int count(String clauses, int n) {
			Matcher m = COUNT_MIN.matcher(clauses);
			if (m.find()) n = Math.min(n, Integer.parseInt(m.group(1)));
			m = COUNT_MINUS.matcher(clauses);
			if (m.find()) n -= Integer.parseInt(m.group(1));
			return n;
		}

		private MDSData ppfdti(int pulse, int seq, String dda4, String dtype4) throws IOException {
			int ierr = 0, sstat = 0, ustat = 0;
			String comment = "", units = "";
			try {
				// JET DDA and dtype names have at most 4 characters.
				PPF ppf = new PPF(dataDir, new PPFDesc(pulse, dda4.trim(), dtype4.trim(), uid, seq));
				sstat = ppf.getSystemStatusFlag();
				ustat = ppf.getUserStatusFlag();
				comment = ppf.getComment() == null ? "" : ppf.getComment();
				units = ppf.getDataUnits() == null ? "" : ppf.getDataUnits();
			} catch (FileNotFoundException ex) {
				ierr = 1; // no such DDA/dtype
			}
			put("_cmt", string(comment, 1));
			put("_units", string(units, 1));
			put("_ierr", value(MDSData.DTYPE_INT, new int[0], ierr));
			put("_sstat", value(MDSData.DTYPE_INT, new int[0], sstat));
			put("_ustat", value(MDSData.DTYPE_INT, new int[0], ustat));
			return list("_ierr,_sstat,_ustat");
		}

		private int latestPulse() {
			int max = -1;
			String[] names = new File(dataDir, "jet").list();
			for (String n : names == null ? new String[0] : names)
				if (n.matches("\\d+")) max = Math.max(max, Integer.parseInt(n));
			if (max < 0) throw new IllegalStateException("no JET pulse folders in " + dataDir + "jet");
			return max;
		}

		private AnalyticEquilibrium flush() {
			if (equ == null) throw new IllegalStateException("FLUSH not initialised (flushinit failed or not called)");
			return equ;
		}

		/** Psi (normalised), B (gauss) and J (A/m^2) at the first _N points of _R, _Z (cm). */
		private MDSData flupn4() {
			flush();
			int n = (int) doubles(variable("_n"))[0];
			double[] R = doubles(variable("_r")), Z = doubles(variable("_z"));
			String[] names = { "_psi", "_br", "_bt", "_bz", "_jr", "_jt", "_jz" };
			double[] scale = { 1, 1e4, 1e4, 1e4, 1, 1, 1 };
			double[][] out = new double[7][n];
			for (int i = 0; i < n; i++) {
				double[] v = equ.at(R[i] / 100, Z[i] / 100);
				for (int k = 0; k < 7; k++) out[k][i] = v[k] * scale[k];
			}
			for (int k = 0; k < 7; k++) put(names[k], value(MDSData.DTYPE_DOUBLE, new int[] { n }, out[k]));
			put("_ier", value(MDSData.DTYPE_INT, new int[0], 0));
			return list("_ier,_n");
		}

		private MDSData literal(String text) {
			if (!text.startsWith("[")) {
				boolean integer = text.matches("[-+]?\\d+");
				return value(integer ? MDSData.DTYPE_INT : MDSData.DTYPE_DOUBLE, new int[0], Double.parseDouble(text));
			}
			String[] items = text.substring(1, text.length() - 1).split(",");
			double[] v = new double[items.length];
			for (int i = 0; i < v.length; i++) v[i] = Double.parseDouble(items[i]);
			return value(MDSData.DTYPE_DOUBLE, new int[] { v.length }, v);
		}

		private MDSData put(String name, MDSData d) {
			vars.put(name.toLowerCase(), d);
			return d;
		}

		private MDSData variable(String name) {
			MDSData d = vars.get(name.toLowerCase());
			if (d == null) throw new IllegalArgumentException("variable " + name + " is undefined");
			return d;
		}

		/** [_a,_b,...] of equal-shaped values: k scalars (or 1-element arrays) give {k}, k arrays of N give {N,k}. */
		private MDSData list(String names) {
			String[] items = names.split(",");
			MDSData first = variable(items[0]);
			int n = first.dims.length == 0 ? 1 : first.dims[0];
			MDSData d = value(first.dtype, n == 1 ? new int[] { items.length } : new int[] { n, items.length });
			ByteBuffer b = ByteBuffer.allocate(first.data.length * items.length);
			for (String item : items) {
				MDSData v = variable(item);
				if (v.dtype != first.dtype || v.data.length != first.data.length)
					throw new IllegalArgumentException("cannot build [" + names + "] from values of different type or shape");
				b.put(v.data);
			}
			d.data = b.array();
			return d;
		}
	}

	/** A JPF node "[off/]subsys/signal[?start=S][&end=E]" (S, E 1-based) as a whole-signal descriptor and 0-based range. */
	private static class Node {
		final JPFDesc desc;
		int first = 0, last = Integer.MAX_VALUE - 1;

		Node(String node, int pulse, boolean raw, boolean sca) {
			boolean offline = node.toLowerCase().startsWith("off/");
			if (offline) node = node.substring(4);
			String[] q = node.split("\\?", 2);
			int slash = q[0].indexOf('/');
			desc = new JPFDesc(pulse, q[0].substring(0, slash), q[0].substring(slash + 1), offline, raw);
			desc.setUseGETSCA(sca);
			if (q.length > 1)
				for (String item : q[1].split("[&?]")) {
					if (item.toLowerCase().startsWith("start=")) first = Integer.parseInt(item.substring(6)) - 1;
					if (item.toLowerCase().startsWith("end=")) last = Integer.parseInt(item.substring(4)) - 1;
				}
		}
	}
}
