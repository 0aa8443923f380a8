// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet;

public class Request
{
    private final String resourceRef;

    public Request(String resourceRef)
    {
        this.resourceRef = resourceRef;
    }

    public String getResourceRef()
    {
        return resourceRef;
    }
}
