// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.engine;

import org.restlet.Client;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered connectors and converters. ClientResource does its own HTTP and JSON, so none are registered.
 */
public class Engine
{
    private static final Engine instance = new Engine();

    private List<ConnectorHelper<Client>> registeredClients = new ArrayList<ConnectorHelper<Client>>();
    private List<ConverterHelper> registeredConverters = new ArrayList<ConverterHelper>();

    public static Engine getInstance()
    {
        return instance;
    }

    public List<ConnectorHelper<Client>> getRegisteredClients()
    {
        return registeredClients;
    }

    public void setRegisteredClients(List<ConnectorHelper<Client>> registeredClients)
    {
        this.registeredClients = registeredClients;
    }

    public List<ConverterHelper> getRegisteredConverters()
    {
        return registeredConverters;
    }

    public void setRegisteredConverters(List<ConverterHelper> registeredConverters)
    {
        this.registeredConverters = registeredConverters;
    }
}
