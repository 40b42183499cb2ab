// Stands in for a MongoDB server: mongo-java-server in memory, plus the group command (run with Rhino) that it lacks.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	static Logger logger = Logger.getLogger(MongoStandIn.class);

	public static int start(int port) {
		MongoServer server = new MongoServer(new MongoStandIn());
		server.bind("127.0.0.1", port);
		int actual = server.getLocalAddress().getPort();
		System.setProperty("MongoHost", "127.0.0.1");
		System.setProperty("MongoPort", String.valueOf(actual));
		logger.info("MongoDB stand-in listening on 127.0.0.1:" + actual);
		UStackSeed.load();
		return actual;
	}

	/** The 2.x driver closes a cursor left open after its limit with OP_KILL_CURSORS, which mongo-java-server can't read: leave none open */
	@Override
	public QueryResult handleQuery(MongoQuery query) {
		QueryResult result = super.handleQuery(query);
		if (result.getCursorId() == 0)
			return result;
		// Unlike a real MongoDB server, which hands back a large result in batches behind an open
		// cursor, this stub collects every document into one reply and closes the cursor at once.
		List<Document> docs = result.collectDocuments();
		closeCursors(List.of(result.getCursorId()));
		return new QueryResult(docs);
	}

	@Override
	public MemoryDatabase openOrCreateDatabase(String name) {
		return new MemoryDatabase(name, getCursorRegistry()) {
			@Override
			public Document handleCommand(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
				if ("group".equalsIgnoreCase(command)) {
					Document args = (Document) query.get("group");
					return group(resolveCollection((String) args.get("ns"), false), args);
				}
				return super.handleCommand(channel, command, query, resolver, oplog);
			}
		};
	}

	/** {group: {ns, key, cond, initial, $reduce}}: out = key fields + a copy of initial per group, $reduce(doc, out) per doc. */
	static Document group(MongoCollection<?> col, Document args) {
		// Only key, cond, initial and $reduce are read; the keyf and finalize options of MongoDB's
		// group command are ignored here.
		Document key = (Document) args.get("key");
		Map<List<Object>, Scriptable> groups = new LinkedHashMap<List<Object>, Scriptable>();
		int count = 0;
		try (Context cx = Context.enter()) {
			Scriptable scope = cx.initStandardObjects();
			Function reduce = cx.compileFunction(scope, String.valueOf(args.get("$reduce")), "$reduce", 1, null);
			Document cond = args.get("cond") instanceof Document ? (Document) args.get("cond") : new Document();
			for (Document doc : col == null ? new ArrayList<Document>() : col.handleQuery(cond)) {
				List<Object> k = new ArrayList<Object>();
				Document out = new Document();
				for (String field : key.keySet()) {
					k.add(doc.get(field));
					out.put(field, doc.get(field));
				}
				if (!groups.containsKey(k)) {
					out.putAll((Document) args.get("initial"));
					groups.put(k, (Scriptable) toJS(cx, scope, out));
				}
				reduce.call(cx, scope, scope, new Object[] { toJS(cx, scope, doc), groups.get(k) });
				count++;
			}
		} catch (RhinoException e) {
			return new Document("ok", 0.0).append("errmsg", "group: " + e.getMessage()); // a thrown exception would close the connection
		}
		List<Object> retval = new ArrayList<Object>();
		for (Scriptable out : groups.values())
			retval.add(fromJS(out));
		return new Document("retval", retval).append("count", count).append("keys", groups.size()).append("ok", 1.0);
	}

	static Object toJS(Context cx, Scriptable scope, Object v) {
		if (v instanceof Map) {
			Scriptable obj = cx.newObject(scope);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				obj.put((String) e.getKey(), obj, toJS(cx, scope, e.getValue()));
			return obj;
		}
		if (v instanceof List)
			return cx.newArray(scope, ((List<?>) v).stream().map(x -> toJS(cx, scope, x)).toArray());
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return Context.javaToJS(v, scope);
	}

	static Object fromJS(Object v) {
		if (v instanceof Wrapper)
			return ((Wrapper) v).unwrap();
		if (v instanceof NativeArray) {
			List<Object> list = new ArrayList<Object>();
			for (Object x : (NativeArray) v)
				list.add(fromJS(x));
			return list;
		}
		if (v instanceof Scriptable) {
			Scriptable obj = (Scriptable) v;
			Document doc = new Document();
			for (Object id : obj.getIds())
				doc.put(id.toString(), fromJS(id instanceof Integer ? obj.get((Integer) id, obj) : obj.get(id.toString(), obj)));
			return doc;
		}
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return v instanceof CharSequence ? v.toString() : Undefined.isUndefined(v) ? null : v;
	}

}
