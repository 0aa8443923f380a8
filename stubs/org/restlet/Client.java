// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet;

public class Client
{
}
