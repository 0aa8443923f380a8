// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * A failed call: an error status from the server, or a connection failure (status 1001).
 */
public class ResourceException extends RuntimeException
{
    private final Status status;

    public ResourceException(Status status)
    {
        super("HTTP status " + status.getCode());
        this.status = status;
    }

    public ResourceException(Throwable cause)
    {
        super(cause);
        this.status = new Status(1001);
    }

    public Status getStatus()
    {
        return status;
    }
}
