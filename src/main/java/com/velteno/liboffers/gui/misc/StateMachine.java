/*
 * Keeps states keyed by string id with at most one current state, and forwards updates, touches
 * and gestures to that state. Callers register states with addState, pick one with setState, then
 * call updateState each step; a state's update may return an id to move to. Switching runs exit on
 * the old state before enter on the new one. Touch and gesture calls reach the current state only
 * when it implements the matching interface.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents {

    /**
     * addState rejects null and empty ids, so looking up a null current id returns null.
     */
    private final HashMap<String, State> states;

    /**
     * Null when no state is current; otherwise the id last accepted by setState.
     */
    private String currentStateId;


    // ************************************************
    // Object lifecycle
    // ************************************************

    public StateMachine() {
        states = new HashMap<>(2);
    }


    // ************************************************
    // State management
    // ************************************************

    public void parseProperties(final HashMap<String, Object> properties) {

        // Every registered state gets the same map, current or not, in no fixed order.
        for (State state : states.values()) {
            state.parseProperties(properties);
        }
    }

    public void addState(final State state, final String stateId) {

        // Null states and null or empty ids are ignored; an existing id is replaced without exit
        // or enter being called on either object.
        if (state != null && stateId != null && stateId.length() > 0) {
            states.put(stateId, state);
        }
    }

    public void removeStateWithId(final String stateId) {

        states.remove(stateId);
        // Removing the current state clears the current id without calling exit on that state.
        if (currentStateId != null && stateId.compareTo(currentStateId) == 0) {
            currentStateId = null;
        }
    }

    public void removeAllStates() {

        // Drops every state without calling exit on the current one.
        states.clear();
        currentStateId = null;
    }

    public void setState(final String stateId) {

        State state = states.get(stateId);

        // An unknown id leaves everything unchanged. Passing the current id exits and then
        // re-enters the same state.
        if (state != null) {

            // When changing states, first exit the current state (if neccessary)
            if (currentStateId != null) {
                State currentState = states.get(currentStateId);
                currentState.exit();
            }

            // Then enter the next state
            state.enter();

            // Then update the current state id
            currentStateId = stateId;
        }
    }

    public void updateState(final double timestep, final double nominalTimestepFactor) {

        if (currentStateId != null) {
            State currentState = states.get(currentStateId);
            // Null means stay; any other id switches state. For example, returning an unregistered
            // id changes nothing because setState ignores it.
            String nextStateId = currentState.update(timestep, nominalTimestepFactor);
            if (nextStateId != null) {
                setState(nextStateId);
            }
        }
    }

    public void shutdown() {
        // Exits the current state if there is one; the states stay registered, so setState can
        // enter one again later.
        State currentState = states.get(currentStateId);
        if (currentState != null) {
            currentState.exit();
        }
        currentStateId = null;
    }


    // ************************************************
    // GestureEvents implementation
    // ************************************************


    @Override
    public void gestureRecognized(GestureRecognizer gesture) {
        // With no current state this lookup is null and the gesture is dropped; the touch methods
        // below behave the same way.
        State currentState = states.get(currentStateId);
        if (currentState != null) {
            if (currentState instanceof GestureEvents) {
                ((GestureEvents)currentState).gestureRecognized(gesture);
            }
        }
    }


    // ************************************************
    // TouchEvents implementation
    // ************************************************

    @Override
    public void touchesBegan(MotionEvent motionEvent, View view) {
        State currentState = states.get(currentStateId);
        if (currentState != null) {
            if (currentState instanceof TouchEvents) {
                ((TouchEvents)currentState).touchesBegan(motionEvent, view);
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent motionEvent, View view) {
        State currentState = states.get(currentStateId);
        if (currentState != null) {
            if (currentState instanceof TouchEvents) {
                ((TouchEvents)currentState).touchesMoved(motionEvent, view);
            }
        }
    }

    @Override
    public void touchesCancelled(MotionEvent motionEvent, View view) {
        State currentState = states.get(currentStateId);
        if (currentState != null) {
            if (currentState instanceof TouchEvents) {
                ((TouchEvents)currentState).touchesCancelled(motionEvent, view);
            }
        }
    }

    @Override
    public void touchesEnded(MotionEvent motionEvent, View view) {
        State currentState = states.get(currentStateId);
        if (currentState != null) {
            if (currentState instanceof TouchEvents) {
                ((TouchEvents)currentState).touchesEnded(motionEvent, view);
            }
        }
    }
}
