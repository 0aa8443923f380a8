/*
 * Tests the Scenegraph singleton with Circle, a small node of radius 10 that logs its lifecycle
 * calls to the shared events list. Nodes asked for with createNode join the scene only at the next
 * update, where they are initialised and then updated in the same pass. Removal asked for during
 * message delivery also waits for an update and shuts the node down once. Point hits are tested in
 * view coordinates, and node overlap respects each node's collision flag. After each test the
 * singleton is released and the events cleared, so tests share no nodes.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.PointF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The scenegraph's rules, with circles as nodes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenegraphTest
{
    /**
     * Static, so nodes that the scenegraph builds from the class name can log here without a
     * reference to the test instance.
     */
    static final List<String> events = new ArrayList<>();

    /** A circle of radius 10 at the "position" it is given; it removes itself when told "leave". */
    public static class Circle implements SceneNode
    {
        private final Context context;
        private PointF position;
        private boolean collisionEnabled = true;

        public Circle(Context context)
        {
            this.context = context;
        }

        /**
         * position comes from the data map given to createNode; the log line uses PointF's
         * toString, e.g. "init PointF(1.0, 1.0)".
         */
        @Override public void initialise(HashMap<String, Object> data) { position = (PointF) data.get("position"); events.add("init " + position); }
        @Override public void shutdown() { events.add("shutdown " + position); }
        @Override public void processMessage(HashMap<String, Object> message)
        {
            if ("leave".equals(message.get("identifier")))
            {
                // Asks twice on purpose; the test expects one removal and one shutdown.
                Scenegraph.getInstance().removeNode(this);
                Scenegraph.getInstance().removeNode(this);
            }
        }
        @Override public void update(double timestep, double factor) { events.add("update " + position); }
        @Override public void draw(float[] projection, boolean changed) { }
        /**
         * The point comes in view coordinates with the origin at the top left of an area 100 high,
         * so y is flipped: view point (20, 80) becomes scene point (20, 20).
         */
        @Override public boolean hitTest(PointF point) { return hitTest(new PointF(point.x, 100 - point.y), 0); }
        @Override public boolean hitTest(PointF point, float radius)
        {
            float dx = point.x - position.x, dy = point.y - position.y;
            // Compares squared distances to avoid a square root: (50, 50) against a centre at (20,
            // 20) gives 900 + 900 = 1800 > 100, a miss.
            return dx * dx + dy * dy <= (10 + radius) * (10 + radius);
        }
        @Override public void setPosition(PointF position) { this.position = position; }
        @Override public PointF position() { return position; }
        @Override public void setSpeed(float speed) { }
        @Override public float speed() { return 0; }
        @Override public void setDirection(PointF direction) { }
        @Override public PointF direction() { return null; }
        @Override public PointF velocity() { return null; }
        @Override public void setScale(PointF scale) { }
        @Override public PointF scale() { return null; }
        @Override public void setRotation(PointF rotation) { }
        @Override public PointF rotation() { return null; }
        @Override public float radius() { return 10; }
        @Override public void setCollisionEnabled(boolean active) { collisionEnabled = active; }
        @Override public boolean collisionEnabled() { return collisionEnabled; }
        @Override public void setAllowCollisionChanges(boolean active) { }
        @Override public boolean allowCollisionChanges() { return true; }
        @Override public void setAlphaMultiplier(float alphaMultiplier) { }
        @Override public float alphaMultiplier() { return 1; }
        @Override public Context getContext() { return context; }
        @Override public void recreateAssets() { }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void release()
    {
        Scenegraph.releaseInstance();
        events.clear();
    }

    /**
     * Creates a Circle through the callback form of createNode and runs a zero-timestep update so
     * it joins the scene at once; added holds the node passed to the callback.
     */
    private SceneNode add(float x, float y)
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("position", new PointF(x, y));
        final SceneNode[] added = new SceneNode[1];
        Scenegraph.getInstance().createNode(Circle.class.getName(), false, data, app, node -> added[0] = node);
        Scenegraph.getInstance().update(0, 0);
        return added[0];
    }

    @Test
    public void nodesAreCreatedAndRemovedAtTheNextUpdate()
    {
        Scenegraph scene = Scenegraph.getInstance();
        scene.createNode(Circle.class.getName(), true, new HashMap<>(java.util.Collections.singletonMap("position", (Object) new PointF(1, 1))), app);
        // Before an update, the node only counts as waiting to be created, and the scene is still
        // empty.
        assertEquals(Integer.valueOf(1), scene.numberOfNodesToBeCreatedOfType(Circle.class));
        assertEquals(Integer.valueOf(0), scene.numberOfNodesInScene());

        scene.update(0, 0);
        assertEquals(Integer.valueOf(1), scene.numberOfNodesInSceneOfType(Circle.class));
        // One update both initialises the new node and updates it.
        assertEquals("[init PointF(1.0, 1.0), update PointF(1.0, 1.0)]", events.toString());

        // A node asks to leave (twice) while the scene is busy; it goes, shut down once, at the next update.
        HashMap<String, Object> leave = new HashMap<>();
        leave.put("identifier", "leave");
        scene.sendMessageToNodesOfType(Circle.class, leave);
        assertEquals(Integer.valueOf(1), scene.numberOfNodesInScene());
        events.clear();
        scene.update(0, 0);
        assertEquals(Integer.valueOf(0), scene.numberOfNodesInScene());
        // Only one shutdown line, though removeNode was called twice.
        assertEquals("[shutdown PointF(1.0, 1.0)]", events.toString());
    }

    @Test
    public void pointAndNodeCollisions()
    {
        // a and b are 15 apart, inside their combined radius of 20; far is about 85 from a.
        SceneNode a = add(20, 20);
        SceneNode b = add(35, 20);
        SceneNode far = add(80, 80);

        // View points have their origin at the top left: (20, 80) is a's centre.
        assertSame(a, Scenegraph.getInstance().pointCollision(new PointF(20, 80)));
        assertNull(Scenegraph.getInstance().pointCollision(new PointF(50, 50)));

        // nodeCollision returns the other overlapping node, b, and not a itself.
        assertSame(b, Scenegraph.getInstance().nodeCollision(a));
        assertNull(Scenegraph.getInstance().nodeCollision(far));
        // With its collisions off, b is no longer found though it still overlaps a.
        b.setCollisionEnabled(false);
        assertNull(Scenegraph.getInstance().nodeCollision(a));
    }
}
