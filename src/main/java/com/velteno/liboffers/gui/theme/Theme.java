package com.velteno.liboffers.gui.theme;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A theme's files, in the app's assets under the theme's name: images in "images", settings in
 * "data/layout" (or "data/layout-large" on tablets).
 */
public class Theme {

    private final String name;

    public Theme(String name) {
        this.name = name;
    }

    public InputStream openAsset(String fileName, Context context, String subdir) throws IOException {
        return context.getAssets().open(name + "/" + subdir + "/" + fileName);
    }

    /**
     * Reads a settings file: a dict of key elements, each followed by its typed value, as in
     * {@code <dict><key>size</key><real>128</real><key>reflectionsEnabled</key><true/></dict>}.
     * A real becomes a Float, an integer an Integer, true or false a Boolean, a string a String.
     *
     * @throws IllegalStateException when the file is missing or can't be read
     */
    public HashMap<String, Object> hashMapWithContentsOfXMLFile(String fileName, Context context, String path) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        try (InputStream in = openAsset(fileName, context, path)) {
            Element dict = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList children = dict.getChildNodes();
            String key = null;
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) children.item(i);
                String text = element.getTextContent().trim();
                switch (element.getTagName()) {
                    case "key":
                        key = text;
                        continue;
                    case "real":
                        values.put(key, Float.valueOf(text));
                        break;
                    case "integer":
                        values.put(key, Integer.valueOf(text));
                        break;
                    case "true":
                    case "false":
                        values.put(key, Boolean.valueOf(element.getTagName()));
                        break;
                    case "string":
                        values.put(key, text);
                        break;
                    default:
                        throw new IllegalStateException("Unknown value type " + element.getTagName() + " for " + key);
                }
                key = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read " + path + "/" + fileName + " of theme " + name, e);
        }
        return values;
    }
}
