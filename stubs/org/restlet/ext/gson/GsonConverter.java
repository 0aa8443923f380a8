// Stand-in for Restlet (org.restlet, not served here): only the members the offers library calls.
package org.restlet.ext.gson;

import org.restlet.engine.converter.ConverterHelper;

public class GsonConverter extends ConverterHelper
{
}
