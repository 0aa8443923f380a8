// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.data;

public class Status
{
    private final int code;

    public Status(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
