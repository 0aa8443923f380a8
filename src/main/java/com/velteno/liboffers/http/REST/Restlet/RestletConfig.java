/*
 * Reconfigures the process-wide Restlet engine so that client requests use one HTTPS connector and
 * bodies are converted only by Gson. Both REST controllers call initialiseRestlet from their
 * constructors. It does the work only while the engine still has more than one client connector or
 * more than one converter.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.gson.GsonConverter;

public final  class RestletConfig 
{
	private RestletConfig() 
	{
		// do nothing
	}
	
	public static void initialiseRestlet() 
	{
		Engine engine = Engine.getInstance();
		
		if(isRestletSetUp(engine))
		{
			OffersLog.d("RestletConfig", "Setting up Restlet for the first time");
			// limit the registered client connectors to a single https one
			restrictClientsToHttps(engine);
			
			OffersLog.d("RestletConfig", "Client Connectors: " + engine.getRegisteredClients());
			
			registerGsonConverter(engine);
			
			OffersLog.d("RestletConfig", "Converters: " + engine.getRegisteredConverters());
		}
		else
		{
			OffersLog.d("RestletConfig", "Restlet is already setup.");
		}
		
		
	}

	/**
	 * Keeps only the first connector whose protocols include HTTPS; if none does, the engine is
	 * left with no client connectors.
	 */
	private static void restrictClientsToHttps(Engine engine) 
	{
		List<ConnectorHelper<Client>> clients = engine.getRegisteredClients();
		List<ConnectorHelper<Client>> httpsClients = new ArrayList<ConnectorHelper<Client>>(1);
		for(ConnectorHelper<Client> client : clients)
		{
			if(client.getProtocols().contains(Protocol.HTTPS))
			{
				httpsClients.add(client);
				break;
			}
		}
		engine.setRegisteredClients(httpsClients);
	}

	private static void registerGsonConverter(Engine engine) 
	{
		List<ConverterHelper> converters = engine.getRegisteredConverters();
		// Clearing the list and then installing a one-element list leaves Gson as the only
		// converter.
		converters.clear();
		
		List<ConverterHelper> list = new ArrayList<ConverterHelper>(1);

		GsonConverter jsonConverter = new GsonConverter();
		list.add(jsonConverter);

		engine.setRegisteredConverters(list);
	}
	

	private static boolean isRestletSetUp(Engine engine) 
	{
		List<ConnectorHelper<Client>> clients = engine.getRegisteredClients();
		List<ConverterHelper> converters = engine.getRegisteredConverters();
		
		// After setup each list holds at most one entry, so this returns false and later calls
		// skip the setup.
		return clients.size() > 1 || converters.size() > 1; 
	}
}
