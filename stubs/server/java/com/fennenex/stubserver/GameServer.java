// Stands in for the game's server: answers the client's calls on 127.0.0.1:18765 from stubs/server/<script>/<op>.json (index.json without op);
// in an answer, "${file:x.json}" becomes the JSON in that file and ${name} or ${name|default} the value posted under name.
package com.fennenex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class GameServer
{
	public static final int PORT = 18765;
	// A copy in another class loader of this JVM (another Robolectric sandbox) asks the running one to step down here
	private static final String STOP = "/stubserver-stop";
	private static final String PID = "pid=" + ProcessHandle.current().pid();
	private static final Pattern FILE = Pattern.compile("\"\\$\\{file:((?:\\$\\{[^}\"]*\\}|[^}\"])+)\\}\"");
	private static final Pattern NOW = Pattern.compile("\\$\\{now\\+(\\d+)\\}");
	private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)(?:\\|([^}]*))?\\}");

	private static GameServer instance;
	private static final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> variants = new ConcurrentHashMap<String, String>();
	private static final List<String[]> log = Collections.synchronizedList(new ArrayList<String[]>());
	private static byte[][] png = new byte[2][];
	private static final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
	private static volatile long lastRequestTime;

	private HttpServer server;

	public static synchronized GameServer start()
	{
		if(instance != null) return instance;

		GameServer gs = new GameServer();
		for(int i = 0; gs.server == null; i++)
		{
			try
			{
				gs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			}
			catch(BindException e)
			{
				if(i >= 20) throw new IllegalStateException("port " + PORT + " is taken", e);
				try
				{
					if(i == 0) new URL("http://127.0.0.1:" + PORT + STOP + "?" + PID).openStream().close();
				}
				catch(IOException e2) {}
				try { Thread.sleep(100); } catch(InterruptedException e2) {}
			}
			catch(IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		gs.server.createContext("/", gs::handle);
		gs.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
		// Started from a daemon thread, its dispatcher thread is a daemon too and never keeps the JVM alive
		Thread t = new Thread(gs.server::start);
		t.setDaemon(true);
		t.start();
		try { t.join(); } catch(InterruptedException e) {}
		instance = gs;
		return gs;
	}

	public void stop()
	{
		synchronized(GameServer.class)
		{
			if(instance == this) instance = null;
		}
		server.stop(0);
	}

	// From now until reset(), calls of script/op (op null = no op) get this JSON
	public static void answer(String script, String op, String json)
	{
		answers.put(key(script, op), json);
	}

	// A file of the answers (e.g. "usuario.json", "liga.php/ligas.json") as it lies, for a test to build an answer from
	public static String file(String name) throws IOException
	{
		return new String(Files.readAllBytes(dir().resolve(name)), StandardCharsets.UTF_8);
	}

	private static Path dir()
	{
		return Paths.get(System.getProperty("stubserver.dir", "stubs/server"));
	}

	// From now until reset(), calls of script/op read <op>@<name>.json
	public static void variant(String script, String op, String name)
	{
		variants.put(key(script, op), name);
	}

	public static void reset()
	{
		answers.clear();
		variants.clear();
		log.clear();
	}

	// Calls being answered now, and when the last one began or ended: the device waits for quiet
	public static int inFlight()
	{
		return inFlight.get();
	}

	public static long lastRequestTime()
	{
		return lastRequestTime;
	}

	// Each call as {path (with ?query if any), body}
	public static List<String[]> requests()
	{
		synchronized(log)
		{
			return new ArrayList<String[]>(log);
		}
	}

	// Body of the last call of the script, or null
	public static String lastPost(String script)
	{
		String s = null;
		for(String[] r : requests())
			if(script(r[0].split("\\?")[0]).equals(script)) s = r[1];
		return s;
	}

	private static String key(String script, String op)
	{
		return script + "/" + (op == null ? "index" : op);
	}

	// "/android/liga.php" and "/liga.php" both give "liga.php"
	private static String script(String path)
	{
		String s = path.startsWith("/") ? path.substring(1) : path;
		return s.startsWith("android/") ? s.substring(8) : s;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		inFlight.incrementAndGet();
		lastRequestTime = System.currentTimeMillis();
		try
		{
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

			if(path.equals(STOP) && PID.equals(query))
			{
				send(ex, 200, "text/plain", new byte[0]);
				new Thread(this::stop).start();
				return;
			}
			log.add(new String[]{path + (query != null ? "?" + query : ""), body});

			String lower = path.toLowerCase();
			if(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".gif"))
			{
				send(ex, 200, "image/png", png(lower.endsWith(".jpg")));
				return;
			}

			Path dir = dir();
			String script = script(path);
			if(script.contains(".."))
			{
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			if(!script.endsWith(".php"))
			{
				Path f = dir.resolve(script);
				if(Files.isRegularFile(f))
					send(ex, 200, script.endsWith(".json") ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8", Files.readAllBytes(f));
				else
				{
					System.err.println("stubserver: no file " + f);
					send(ex, 404, "text/plain", new byte[0]);
				}
				return;
			}

			Map<String, String> params = new HashMap<String, String>();
			parse(query, params);
			parse(body, params);
			String op = params.get("op");
			String k = key(script, op);
			String json = answers.get(k);
			if(json == null)
			{
				String name = (op == null ? "index" : op) + (variants.containsKey(k) ? "@" + variants.get(k) : "");
				Path f = dir.resolve(script).resolve(name + ".json");
				Path html = dir.resolve(script).resolve("index.html");
				if(Files.isRegularFile(f))
					json = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
				else if(Files.isRegularFile(html))
				{
					send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(html));
					return;
				}
				else
				{
					System.err.println("stubserver: no answer for " + script + " op=" + op + ": missing " + f);
					json = "{\"status\":0}";
				}
			}
			send(ex, 200, "application/json; charset=UTF-8", fill(json, params, dir).getBytes(StandardCharsets.UTF_8));
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
		finally
		{
			lastRequestTime = System.currentTimeMillis();
			inFlight.decrementAndGet();
		}
	}

	private static void parse(String form, Map<String, String> params)
	{
		if(form == null || form.isEmpty()) return;
		for(String pair : form.split("&"))
		{
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			params.put(decode(k), decode(v));
		}
	}

	// The client posts values as typed, not encoded: a stray % keeps the raw text
	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch(Exception e)
		{
			return s;
		}
	}

	private static String fill(String json, Map<String, String> params, Path dir) throws IOException
	{
		String s = json;
		for(int i = 0; i < 5 && FILE.matcher(s).find(); i++)
		{
			Matcher m = FILE.matcher(s);
			StringBuffer sb = new StringBuffer();
			while(m.find())
			{
				// A variant chosen for "<folder>/<name>" also picks "<folder>/<name>@<variant>.json" where it is included
				// A name may hold ${name}: the value posted under name picks the file
				String name = vars(m.group(1), params);
				String n = name.replaceAll("\\.json$", "");
				String v = variants.get(n);
				Path f = dir.resolve(v != null ? n + "@" + v + ".json" : name);
				String t = "{}";
				if(Files.isRegularFile(f))
					t = new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim();
				else
					System.err.println("stubserver: missing " + f);
				m.appendReplacement(sb, Matcher.quoteReplacement(t));
			}
			m.appendTail(sb);
			s = sb.toString();
		}

		// ${now+N}: this moment plus N seconds, in epoch milliseconds (countdowns to a set time)
		Matcher n = NOW.matcher(s);
		StringBuffer sn = new StringBuffer();
		while(n.find())
			n.appendReplacement(sn, String.valueOf(System.currentTimeMillis() + Long.parseLong(n.group(1)) * 1000));
		n.appendTail(sn);
		s = sn.toString();
		return vars(s, params);
	}

	private static String vars(String s, Map<String, String> params)
	{
		List<String[]> l = requests();
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while(m.find())
		{
			// Not posted now: the value an earlier call posted (e.g. the name typed at sign-up), else the default
			String v = params.get(m.group(1));
			for(int i = l.size() - 1; v == null && i >= 0; i--)
			{
				Map<String, String> p = new HashMap<String, String>();
				String[] r = l.get(i);
				parse(r[0].contains("?") ? r[0].substring(r[0].indexOf('?') + 1) : null, p);
				parse(r[1], p);
				v = p.get(m.group(1));
			}
			if(v == null) v = m.group(2) != null ? m.group(2) : "";
			m.appendReplacement(sb, Matcher.quoteReplacement(escape(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String escape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray())
		{
			if(c == '"' || c == '\\') sb.append('\\').append(c);
			else if(c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	// One plain 64x64 PNG for every image path: grey for the .jpg backgrounds, blue for the images shown on them
	private static synchronized byte[] png(boolean fondo) throws IOException
	{
		int k = fondo ? 0 : 1;
		if(png[k] != null) return png[k];
		int[] rgb = fondo ? new int[]{0x99, 0x99, 0x99} : new int[]{0x15, 0x65, 0xC0};
		int n = 64;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for(int y = 0; y < n; y++)
		{
			raw.write(0);
			for(int x = 0; x < n * 3; x++) raw.write(rgb[x % 3]);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream dz = new DeflaterOutputStream(z);
		dz.write(raw.toByteArray());
		dz.close();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		png[k] = out.toByteArray();
		return png[k];
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int[] len = {data.length >>> 24, data.length >>> 16, data.length >>> 8, data.length};
		for(int b : len) out.write(b);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		for(int s = 24; s >= 0; s -= 8) out.write((int) (c >>> s));
	}
}
