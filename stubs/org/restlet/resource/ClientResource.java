// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.resource;

import com.google.gson.Gson;

import org.restlet.Request;
import org.restlet.data.Header;
import org.restlet.data.Status;
import org.restlet.util.Series;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A resource on a server: its URI is built from a base, path segments and query parameters, and get()
 * makes a real HTTP GET, turning a JSON body into the class asked for (or giving the text for String).
 */
public class ClientResource
{
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();
    private final Map<String, Object> responseAttributes = new HashMap<String, Object>();

    public ClientResource(String uri)
    {
        path = new StringBuilder(uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri);
    }

    public ClientResource addSegment(String value)
    {
        path.append('/').append(encode(value).replace("+", "%20"));
        return this;
    }

    public ClientResource addQueryParameter(String name, String value)
    {
        query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
        return this;
    }

    /**
     * Uses HttpURLConnection and Gson whatever is registered with Engine, unlike Restlet, which
     * takes its connector and converters from the registered helpers.
     */
    public <T> T get(Class<T> resultClass) throws ResourceException
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(path.toString() + query).openConnection();
            try
            {
                int code = connection.getResponseCode();
                Series<Header> headers = new Series<Header>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
                {
                    if (field.getKey() != null)
                    {
                        for (String value : field.getValue())
                        {
                            headers.add(new Header(field.getKey(), value));
                        }
                    }
                }
                responseAttributes.put("org.restlet.http.headers", headers);
                if (code < 200 || code > 299)
                {
                    throw new ResourceException(new Status(code));
                }
                String body = read(connection.getInputStream());
                return resultClass == String.class ? resultClass.cast(body) : new Gson().fromJson(body, resultClass);
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            throw new ResourceException(e);
        }
    }

    public int getRetryAttempts()
    {
        // Fixed at 0, and get() never retries, unlike Restlet, whose default is two retry
        // attempts.
        return 0;
    }

    public long getRetryDelay()
    {
        // Fixed at 0, where Restlet's default is 2000 ms.
        return 0;
    }

    /**
     * Gives a new Request holding only the URI on each call, while Restlet keeps one request per
     * resource.
     */
    public Request getRequest()
    {
        return new Request(path.toString() + query);
    }

    public Map<String, Object> getResponseAttributes()
    {
        return responseAttributes;
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
