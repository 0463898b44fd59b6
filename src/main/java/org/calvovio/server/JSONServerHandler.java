/*
 * Turns calls on a Java interface into HTTP requests: createServer wraps a handler in a dynamic
 * proxy, so every call on the interface lands in invoke. invoke handles two setter calls that
 * store the host URL and connection status. For any other method it builds a URL from the host, an
 * optional class prefix and the method's Request annotation or name. It then fills URL
 * placeholders or request parameters from the arguments and takes the AsyncCallback argument
 * aside. call sends the request on the calling thread with HttpURLConnection and hands the body to
 * that callback, either as the raw stream or parsed by the Parser into the callback's type
 * argument. setHostURL has to be called first, because getURL concatenates hostURL directly.
 */
package org.calvovio.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.ConnectionStatus;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.client.logger.Log;
import org.calvovio.client.parser.Parser;

public class JSONServerHandler implements InvocationHandler {

    /**
     * The unchecked cast holds because the proxy implements only serverInterface, and each proxy
     * gets its own handler state.
     */
    public static final <T> T createServer(Class<T> serverInterface, Parser parser) {
        return (T) Proxy.newProxyInstance(serverInterface.getClassLoader(),
                new Class[]{serverInterface}, new JSONServerHandler(parser));
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of bufferSize chars and closes the reader even if
     * a read fails; 1500 chars with bufferSize 1000 take reads of 1000 and 500 before read returns
     * -1.
     */
    private static String read(InputStream stream, int bufferSize) throws IOException {
        char[] buffer = new char[bufferSize];
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(stream, "UTF-8");
        try {
            for (; ; ) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        } finally {
            in.close();
        }
        return out.toString();
    }

    protected final Parser parser;
    /**
     * getURL prepends this with no separator, so it must end in a slash if the path needs one.
     */
    protected String hostURL;
    /**
     * Null until setConnectionStatus is called; while null, no online check is made.
     */
    private ConnectionStatus status;

    public JSONServerHandler(Parser parser) {
        this.parser = parser;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Setters are recognised by name alone and read args[0]; they send no request.
        if (method.getName().equals("setHostURL")) {
            Log.info("Setting host to " + args[0]);
            this.hostURL = (String) args[0];
            return null;
        } else if (method.getName().equals("setConnectionStatus")) {
            status = (ConnectionStatus) args[0];
            return null;
        }

        // Offline calls send nothing and never invoke the callback, so the caller gets neither
        // success nor failure.
        if (status != null && !status.isOnline()) {
            Log.warn("Offline");
            return null;
        }

        Request request = method.getAnnotation(Request.class);
        String url = getURL(method, request);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        Type[] paramTypes = method.getGenericParameterTypes();
        Request.Method requestMethod = Request.Method.GET;
        if (request != null) {
            requestMethod = request.method();
        }

        AsyncCallback async = null;
        Type returnType = null;
        // args is null for a method without parameters.
        for (int i = 0; args != null && i < args.length; i++) {
            // An AsyncCallback<X> argument is not sent; its X becomes the parse target for the
            // response, and if several parameters are callbacks the last one wins.
            Type callbackType = getTypeParameter(paramTypes[i], AsyncCallback.class);
            if (callbackType != null) {
                async = (AsyncCallback) args[i];
                returnType = callbackType;
            } else {
                // Unannotated parameters are named by position, so the third argument becomes
                // "arg2".
                String name = "arg" + i;
                RequestParam requestParam = findAnnotation(RequestParam.class, paramAnnotations[i]);
                if (requestParam != null) {
                    name = requestParam.value();
                }

                String paramValue;
                if (args[i] instanceof String) {
                    paramValue = args[i].toString();
                } else {
                    paramValue = parser.write(args[i]);
                }

                // Fill a "{name}" placeholder in the URL, otherwise send as a request parameter
                if (url.contains("{" + name + "}")) {
                    // Every occurrence is replaced: "users/{id}" with id "7" becomes "users/7",
                    // and id is then not sent as a parameter.
                    url = url.replace("{" + name + "}", paramValue);
                } else {
                    params.add(new BasicNameValuePair(name, paramValue));
                }
            }
        }

        // The result reaches the caller only through the callback; invoke returns null on every
        // path.
        call(url, params, requestMethod, async, returnType);

        return null;
    }

    protected void call(String url, List<NameValuePair> params, Request.Method method,
                        AsyncCallback async, Type returnType) {
        try {
            Log.info("Request: " + url);
            String query = "";
            // Non-POST parameters form a query string with only the values URL-encoded: name "a b"
            // and x "1" give "?name=a+b&x=1".
            if (!params.isEmpty() && method != Request.Method.POST) {
                query = "?";
                boolean comma = false;
                for (NameValuePair nvp : params) {
                    Log.info("Request: " + nvp.toString());
                    if (comma) {
                        query += "&";
                    } else {
                        comma = true;
                    }
                    query += nvp.getName() + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");
                }
            }

            URL httpUrl = new URL(url + query);
            HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod(method.name());
            // A ModifiedCallback with a nonzero timestamp makes the request conditional, which is
            // why 304 is accepted as success below.
            if (async instanceof ModifiedCallback) {
                long lastModified = ((ModifiedCallback) async).getLastModified();
                if (lastModified != 0) {
                    connection.setIfModifiedSince(lastModified);
                }
            }
            // POST sends the parameters as a form-encoded body instead; closing the writer flushes
            // it before the response is read.
            if (!params.isEmpty() && method == Request.Method.POST) {
                String param = URLEncodedUtils.format(params, "utf-8");
                Log.info("Request: " + URLDecoder.decode(param, "UTF-8"));
                connection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(param);
                writer.close();
            }

            // Without a callback the request is still sent, and its response is only logged.
            if (async == null) {
                Log.info("Response " + connection.getResponseCode());
                return;
            }

            // Any status other than 200 or 304 is reported as an HTTPException carrying the code
            // and message.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // InputStream callbacks receive the open response stream unread, so reading and
                // closing it is left to them.
                if (returnType == InputStream.class) {
                    Log.info("Response " + connection.getResponseCode());
                    async.onSuccess(connection.getInputStream());
                } else {
                    String responseString = read(connection.getInputStream(), 1000);
                    Log.info("Response " + connection.getResponseCode()
                            + ": " + responseString);
                    async.onSuccess(parser.parse(returnType, responseString));
                }
            } else {
                Log.error("Response " + connection.getResponseCode() + ": " + connection.getResponseMessage());
                async.onFailure(new HTTPException(connection.getResponseCode(), connection.getResponseMessage()));
            }
        } catch (Exception e) {
            // This also catches exceptions thrown by onSuccess, and those are passed on to
            // onFailure.
            Log.error(e);
            if (async != null) {
                async.onFailure(e);
            }
        }
    }

    protected String getURL(Method method, Request request) {
        String urlPrefix = "";
        Prefix prefix = method.getDeclaringClass().getAnnotation(Prefix.class);
        if (prefix != null) {
            urlPrefix = prefix.value() + "/";
        }
        if (request != null) {
            return hostURL + urlPrefix + request.value();
        }

        return hostURL + urlPrefix + method.getName();
    }

    /**
     * Returns the first annotation that is an instance of clazz, or null when none matches.
     */
    private <T> T findAnnotation(Class<T> clazz, Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (clazz.isInstance(a)) {
                return (T) a;
            }
        }
        return null;
    }

    /**
     * For AsyncCallback<List<User>> this returns List<User>; a raw or different type returns null.
     */
    private Type getTypeParameter(Type type, Class<?> clazz) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            if (parameterizedType.getRawType().equals(clazz)) {
                return parameterizedType.getActualTypeArguments()[0];
            }
        }
        return null;
    }
}
