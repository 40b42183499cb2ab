// Stand-in for uStack API server's route table (not served): routes by path, as Setup registers them.
package com.untzuntz.ustackserverapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APICalls {

	private static final Map<String, MethodDefinition> routes = new ConcurrentHashMap<String, MethodDefinition>();

	public static void addRoute(MethodDefinition def) {
		routes.put(def.getPath(), def);
	}

	public static MethodDefinition getRoute(String path) {
		return routes.get(path);
	}

}
