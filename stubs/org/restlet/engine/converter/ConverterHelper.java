// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.engine.converter;

public abstract class ConverterHelper
{
}
