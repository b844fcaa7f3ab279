// Stand-in for the game's server (not the real one), for running and testing the app on this machine.
// Plain JDK program: from the project folder, as root, `java stubs/server/GameServer.java`.
// games.example, www.games.example and scores.example on 127.0.0.1, http on port 80 and https on 443
// (self-signed key for the three names in server.jks; the app's JVM trusts it through truststore.jks and
// finds the names through stubs/hosts). Accounts come from accounts.txt beside it ("id name password" lines);
// progress, best replays, purchases and level starts are kept in memory while it runs. When a port is
// taken (another copy runs), it waits quietly until the port is free.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	/** one user's standing on one level: best (fewest) moves, its replay (run-length letters), completions */
	static class Record {
		int best, completions;
		String replay = "";
	}

	static final Map<String, String[]> accounts = new HashMap<>(); // name -> {id, password}
	static final Map<String, Map<Integer, Record>> progress = new HashMap<>();
	static final List<String> purchases = new ArrayList<>(), starts = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args.length > 0 ? args[0] : "stubs/server");
		for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && !line.startsWith("#"))
				accounts.put(f[1], new String[] { f[0], f[2] });
		}
		HttpServer http = (HttpServer) bind(false, 80);
		HttpsServer https = (HttpsServer) bind(true, 443);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(dir.resolve("server.jks").toFile()), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", GameServer::handle);
		https.createContext("/", GameServer::handle);
		http.start();
		https.start();
	}

	static Object bind(boolean secure, int port) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		while (true) {
			try {
				return secure ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
			} catch (BindException e) {
				Thread.sleep(500);
			}
		}
	}

	static void handle(HttpExchange ex) {
		try (ex) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = ex.getRequestURI().getRawQuery();
			// form values: split on & and the first =, then URL-decode the value
			Map<String, String> p = new HashMap<>();
			for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String path = ex.getRequestURI().getPath();
			String reply;
			try {
				reply = answer(path.substring(path.lastIndexOf('/') + 1), p);
			} catch (Exception e) {
				reply = "0:Bad request (" + e + ")";
			}
			byte[] out = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			// the client went away
		}
	}

	static synchronized String answer(String page, Map<String, String> p) throws Exception {
		String user = p.getOrDefault("user", "");
		String[] account = accounts.get(user);
		boolean signedIn = account != null && account[1].equals(p.get("pass"));
		Map<Integer, Record> levels = signedIn ? progress.computeIfAbsent(user, u -> new TreeMap<>())
				: progress.getOrDefault(user, new TreeMap<>());
		switch (page) {
		case "internet.php":
			return "Success";
		case "userSettings.php":
			// the account page: what the server holds for the user
			if (account == null)
				return "There is no account named " + user;
			Set<String> started = new TreeSet<>(), bought = new TreeSet<>();
			for (String s : starts)
				if (s.startsWith(user + "|"))
					started.add(s.split("\\|")[1]);
			for (String s : purchases)
				if (s.startsWith(user + "|"))
					bought.add(s.split("\\|")[1]);
			return "Account " + user + " (id " + account[0] + "): levels finished "
					+ levels.values().stream().filter(r -> r.best > 0).count() + "; levels started " + started
					+ "; bought " + bought;
		case "login.php":
			// status = the account's id (> 0), then id|bestMoves|completions for each finished level
			if (account == null)
				return "0:There is no account named " + user;
			if (!signedIn)
				return "0:Wrong password for " + user;
			String list = "";
			for (Map.Entry<Integer, Record> e : levels.entrySet())
				if (e.getValue().best > 0)
					list += "|" + e.getKey() + "|" + e.getValue().best + "|" + e.getValue().completions;
			return account[0] + ":" + (list.isEmpty() ? "" : list.substring(1));
		case "sync.php": {
			if (!signedIn)
				return "0:Wrong user name or password";
			// update: id|flag|bestMoves|completions|replay; the fewer moves win whatever the flag says
			String[] u = p.getOrDefault("update", "").split("\\|", -1);
			for (int i = 0; i + 4 < u.length; i += 5)
				record(levels, Integer.parseInt(u[i]), Integer.parseInt(u[i + 2]), Integer.parseInt(u[i + 3]), u[i + 4]);
			String[] c = p.getOrDefault("completedCount", "").split("\\|");
			for (int i = 0; i + 1 < c.length; i += 2)
				record(levels, Integer.parseInt(c[i]), 0, Integer.parseInt(c[i + 1]), "");
			String reply = "";
			for (String id : p.getOrDefault("request", "").split("\\|"))
				if (!id.isEmpty())
					reply += "|" + id + "|" + levels.getOrDefault(Integer.parseInt(id), new Record()).replay;
			return "1:" + (reply.isEmpty() ? "" : reply.substring(1));
		}
		case "records.php": {
			int levelId = Integer.parseInt(p.getOrDefault("levelId", "0"));
			List<String> ranked = new ArrayList<>();
			for (Map.Entry<String, Map<Integer, Record>> e : progress.entrySet())
				if (e.getValue().containsKey(levelId) && e.getValue().get(levelId).best > 0)
					ranked.add(e.getKey());
			// ranked by best moves, fewest first; equal bests by name
			ranked.sort(Comparator.comparingInt((String n) -> progress.get(n).get(levelId).best)
					.thenComparing(Comparator.naturalOrder()));
			switch (p.getOrDefault("action", "")) {
			case "count":
				return "" + ranked.size();
			case "get": {
				int from = Integer.parseInt(p.get("from"));
				int to = Math.min(ranked.size(), from + Math.min(50, Integer.parseInt(p.get("amount"))));
				String rows = "";
				for (int i = from; i < to; i++)
					rows += "|" + ranked.get(i) + "|" + progress.get(ranked.get(i)).get(levelId).best;
				return "1:" + (rows.isEmpty() ? "" : rows.substring(1));
			}
			case "getIndex":
				if (!signedIn)
					return "0:Wrong user name or password";
				return ranked.contains(user) ? "1:" + (ranked.indexOf(user) + 1) : "0:No score for " + user;
			case "post": {
				// status 1 = the server's best agrees with the client's, 2 = it does not (the client
				// syncs); then the completions and best moves the server now holds
				if (!signedIn)
					return "0:0:Wrong user name or password";
				int moves = Integer.parseInt(p.get("moves"));
				String replay = p.getOrDefault("replay", "");
				Record old = levels.getOrDefault(levelId, new Record());
				// a replay comes with a new best of the client's; none means the client holds a better one
				boolean agrees = replay.isEmpty() ? old.best > 0 && old.best <= moves
						: old.best == 0 || old.best >= moves;
				Record now = record(levels, levelId, replay.isEmpty() ? 0 : moves,
						Integer.parseInt(p.getOrDefault("completedCount", "0")), replay);
				return (agrees ? 1 : 2) + ":" + now.completions + ":" + now.best;
			}
			}
			return null;
		}
		case "logAction.php":
			if (!signedIn)
				return "0:Wrong user name or password";
			starts.add(user + "|" + p.get("levelId") + "|" + p.get("action"));
			return "1:" + Collections.frequency(starts, user + "|" + p.get("levelId") + "|" + p.get("action"));
		case "iab.php": {
			// sig = ("" or NOPAYLOADMATCH) + hex MD5 of the low bytes of user+pass+sku+code, as the app's Checksum
			if (!signedIn)
				return "0:Wrong user name or password";
			String sig = p.getOrDefault("sig", ""), code = p.getOrDefault("code", "");
			boolean mismatch = sig.startsWith("NOPAYLOADMATCH");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (char ch : (user + p.get("pass") + p.get("sku") + code).toCharArray())
				md5.update((byte) ch);
			String hex = "";
			for (byte b : md5.digest())
				hex += String.format("%02x", b);
			if (!sig.substring(mismatch ? 14 : 0).equals(hex))
				return "0:Bad signature";
			purchases.add(user + "|" + p.get("sku") + (!mismatch && code.equals(account[0]) ? "" : "(payload mismatch)"));
			return "1:" + p.get("sku");
		}
		}
		return null;
	}

	/** keeps the fewer moves (0 = none) with their replay and the larger completion count */
	static Record record(Map<Integer, Record> levels, int id, int best, int completions, String replay) {
		Record r = levels.computeIfAbsent(id, k -> new Record());
		if (best > 0 && (r.best == 0 || best < r.best)) {
			r.best = best;
			r.replay = replay;
		}
		r.completions = Math.max(r.completions, completions);
		return r;
	}
}
