// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.engine.connector;

import org.restlet.data.Protocol;

import java.util.ArrayList;
import java.util.List;

public class ConnectorHelper<T>
{
    private final List<Protocol> protocols = new ArrayList<Protocol>();

    public List<Protocol> getProtocols()
    {
        return protocols;
    }
}
