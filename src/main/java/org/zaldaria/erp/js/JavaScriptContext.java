/*
 * Holds named values for a GraalVM JavaScript context and evaluates scripts against them. The
 * builder fills the value map, converting maps and BigDecimals as each value is added. init then
 * creates the context and binds every stored value. eval rebinds all values before each run, so
 * update calls made after init still take effect. eval needs init to have run first, and close
 * releases the context.
 */
package org.zaldaria.erp.js;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;

public class JavaScriptContext {
    private HashMap<String, Object> values = new HashMap<>();
    private List<File> referencesFile = new ArrayList<>();
    private Context jsContext;
    private StringBuilder preScripts = new StringBuilder();

    public void init() throws Exception {
        // init may run only once; a second call throws rather than replacing the existing context.
        if (jsContext != null) throw new Exception("JS Context has been initialized.");
        try {
            jsContext = Context.newBuilder("js").allowHostAccess(HostAccess.ALL).allowHostClassLookup(className -> true).build();
            for (String name : values.keySet()) {
                jsContext.getBindings("js").putMember(name, values.get(name));
            }
        } catch (Exception ex) {
            // If binding fails after the context was built, the half-made context is closed before
            // the exception is rethrown.
            if (jsContext != null) jsContext.close();
            throw ex;
        }
    }

    public void close() {
        if (jsContext != null) jsContext.close();
    }

    public void update(String name, Object value) {
       values.put(name, convertToJSObject(value));
    }

    public <T> T eval(String script, Class<T> clazz) {
        // Rebinding every stored value keeps the bindings in step with update calls made since
        // init.
        for (String name : values.keySet()) {
            jsContext.getBindings("js").putMember(name, values.get(name));
        }
        // The preScripts text runs first in the same evaluation, so anything it defines is visible
        // to the script.
        Value result = jsContext.eval("js", preScripts.toString() + script);
        return result.as(clazz);
    }

    // Maps become JS objects (values converted recursively, in place); BigDecimal becomes a double.
    private Object convertToJSObject(Object value) {

        if (value instanceof Map map) {
            for (Object name : map.keySet()){
                Object mapValue = convertToJSObject(map.get(name));
                map.put(name, mapValue);
            }
            return ProxyObject.fromMap((Map<String, Object>) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        }
        return value;
    }

    public static class JavaScriptBuilder {
        private JavaScriptContext context = new JavaScriptContext();

        public static JavaScriptBuilder create() {
            return new JavaScriptBuilder();
        }

        public JavaScriptBuilder push(String key, Object value) {
            // This uses the same conversion as update, so builder values and updated values reach
            // JavaScript in the same form.
            context.values.put(key, context.convertToJSObject(value));
            return this;
        }

        public JavaScriptBuilder reference(File file) {
            context.referencesFile.add(file);
            return this;
        }

        public JavaScriptContext build() {
            // The returned context is not yet initialized; the caller must call init before eval.
            return context;
        }
    }
}
