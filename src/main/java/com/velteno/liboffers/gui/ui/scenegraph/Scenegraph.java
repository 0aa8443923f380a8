package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The nodes on screen, drawn in order: nodes created "on top" over the others. Nodes are created,
 * added and removed at the start of the next update, so nodes may ask for these from their own update.
 * Creation builds GL objects, so it runs on the GL thread.
 */
public class Scenegraph {

    private static Scenegraph instance;

    private static final class NodeRequest {
        final String className;
        final boolean onTop;
        final HashMap<String, Object> properties;
        final Context context;
        final ScenegraphDelegate delegate;
        SceneNode node;

        NodeRequest(String className, boolean onTop, HashMap<String, Object> properties, Context context, ScenegraphDelegate delegate) {
            this.className = className;
            this.onTop = onTop;
            this.properties = properties;
            this.context = context;
            this.delegate = delegate;
        }
    }

    private final List<SceneNode> nodes = new ArrayList<SceneNode>();
    private final List<SceneNode> topNodes = new ArrayList<SceneNode>();
    private final List<NodeRequest> toBeCreated = new ArrayList<NodeRequest>();
    private final List<NodeRequest> toBeAdded = new ArrayList<NodeRequest>();
    private final LinkedHashSet<SceneNode> toBeRemoved = new LinkedHashSet<SceneNode>();

    public static synchronized Scenegraph getInstance() {
        if (instance == null) {
            instance = new Scenegraph();
        }
        return instance;
    }

    /**
     * Shuts down every node and forgets the scene.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            for (SceneNode node : instance.allNodes()) {
                node.shutdown();
            }
            for (NodeRequest request : instance.toBeAdded) {
                request.node.shutdown();
            }
            instance = null;
        }
    }

    private List<SceneNode> allNodes() {
        List<SceneNode> all = new ArrayList<SceneNode>(nodes);
        all.addAll(topNodes);
        return all;
    }

    public synchronized Integer numberOfNodesInScene() {
        return nodes.size() + topNodes.size();
    }

    public synchronized Integer numberOfNodesInSceneOfType(Class<?> nodeClass) {
        int count = 0;
        for (SceneNode node : allNodes()) {
            if (nodeClass.isInstance(node)) {
                count++;
            }
        }
        return count;
    }

    public synchronized Integer numberOfNodesToBeCreatedOfType(Class<?> nodeClass) {
        int count = 0;
        for (NodeRequest request : toBeCreated) {
            if (request.className.equals(nodeClass.getName())) {
                count++;
            }
        }
        return count;
    }

    public synchronized Integer numberOfNodesToBeAddedToSceneOfType(Class<?> nodeClass) {
        int count = 0;
        for (NodeRequest request : toBeAdded) {
            if (nodeClass.isInstance(request.node)) {
                count++;
            }
        }
        return count;
    }

    public void createNode(String className, boolean onTop, HashMap<String, Object> properties, Context context) {
        createNode(className, onTop, properties, context, null);
    }

    /**
     * Asks for a node of that class, made with its (Context) constructor and initialised with the
     * properties; the delegate hears when it is in the scene.
     */
    public synchronized void createNode(String className, boolean onTop, HashMap<String, Object> properties,
                                        Context context, ScenegraphDelegate delegate) {
        toBeCreated.add(new NodeRequest(className, onTop, properties, context, delegate));
    }

    /**
     * Asks for the node to leave the scene; it is shut down as it goes.
     */
    public synchronized void removeNode(SceneNode node) {
        toBeRemoved.add(node);
    }

    public synchronized void sendMessageToNodesOfType(Class<?> nodeClass, HashMap<String, Object> message) {
        for (SceneNode node : allNodes()) {
            if (nodeClass.isInstance(node)) {
                node.processMessage(message);
            }
        }
    }

    public synchronized void update(double timestep, double nominalTimestepFactor) {
        for (SceneNode node : toBeRemoved) {
            if (nodes.remove(node) || topNodes.remove(node)) {
                node.shutdown();
            }
        }
        toBeRemoved.clear();

        for (NodeRequest request : toBeCreated) {
            try {
                request.node = (SceneNode) Class.forName(request.className).getConstructor(Context.class).newInstance(request.context);
                request.node.initialise(request.properties);
                toBeAdded.add(request);
            } catch (Exception e) {
                OffersLog.e("OffersScenegraph", "Failed to create node " + request.className + ": " + e);
            }
        }
        toBeCreated.clear();

        List<NodeRequest> added = new ArrayList<NodeRequest>(toBeAdded);
        toBeAdded.clear();
        for (NodeRequest request : added) {
            (request.onTop ? topNodes : nodes).add(request.node);
            if (request.delegate != null) {
                request.delegate.OnNodeAdded(request.node);
            }
        }

        for (SceneNode node : allNodes()) {
            node.update(timestep, nominalTimestepFactor);
        }
    }

    /**
     * Has every node rebuild its GL objects, in a new GL context.
     */
    public synchronized void recreateAssets() {
        for (SceneNode node : allNodes()) {
            node.recreateAssets();
        }
    }

    public synchronized void drawWithProjectionMatrix(float[] projectionMatrix, boolean projectionChanged) {
        for (SceneNode node : allNodes()) {
            node.draw(projectionMatrix, projectionChanged);
        }
    }

    /**
     * @return the topmost node under that view point (origin top left), or null
     */
    public synchronized SceneNode pointCollision(PointF viewPoint) {
        List<SceneNode> all = allNodes();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).hitTest(viewPoint)) {
                return all.get(i);
            }
        }
        return null;
    }

    /**
     * @return another node that the node touches, both taking part in collisions, or null
     */
    public synchronized SceneNode nodeCollision(SceneNode node) {
        if (!node.collisionEnabled()) {
            return null;
        }
        for (SceneNode other : allNodes()) {
            if (other != node && other.collisionEnabled() && other.hitTest(node.position(), node.radius())) {
                return other;
            }
        }
        return null;
    }
}
