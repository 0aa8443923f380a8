// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.util;

import java.util.ArrayList;

public class Series<T> extends ArrayList<T>
{
}
