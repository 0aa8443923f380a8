// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.data;

public class Protocol
{
    public static final Protocol HTTPS = new Protocol();
}
