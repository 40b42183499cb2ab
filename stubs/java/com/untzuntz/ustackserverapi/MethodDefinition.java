// Stand-in for uStack API server's route definition (not served): what Setup declares for each route.
package com.untzuntz.ustackserverapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodDefinition {

	private final String path;
	private final Class<?> apiClass;
	private final String methodName;
	private boolean get;
	private boolean post;
	private boolean authRequired;
	private int hashEnforcement;
	private String hashKey;
	private String sinceVersion;
	private int order;
	private String description;
	private final List<String> requiredParameters = new ArrayList<String>();
	private final Map<String, Object> data = new HashMap<String, Object>();

	public MethodDefinition(String path, Class<?> apiClass, String methodName) {
		this.path = path;
		this.apiClass = apiClass;
		this.methodName = methodName;
	}

	public String getPath() { return path; }
	public Class<?> getApiClass() { return apiClass; }
	public String getMethodName() { return methodName; }

	public void enableGET(boolean b) { get = b; }
	public void enablePOST(boolean b) { post = b; }
	public boolean isMethodEnabled(String httpMethod) {
		return ("GET".equals(httpMethod) && get) || ("POST".equals(httpMethod) && post);
	}

	public void authRequired(boolean b) { authRequired = b; }
	public boolean isAuthRequired() { return authRequired; }

	public void setHashKey(int enforcement, String key) {
		hashEnforcement = enforcement;
		hashKey = key;
	}
	public int getHashEnforcement() { return hashEnforcement; }
	public String getHashKey() { return hashKey; }

	public void setSinceVersion(String v) { sinceVersion = v; }
	public void setOrder(int o) { order = o; }
	public void setDescription(String d) { description = d; }

	public void addParameter(String name, String desc, boolean required) {
		addParameter(name, desc, required, sinceVersion);
	}

	public void addParameter(String name, String desc, boolean required, String since) {
		if (required)
			requiredParameters.add(name);
	}
	public List<String> getRequiredParameters() { return requiredParameters; }

	public void setData(String name, Object value) { data.put(name, value); }
	public Object getData(String name) { return data.get(name); }

}
