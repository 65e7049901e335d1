/*
 * Stand-in for the game's native engine (libengine.so): the shadows beside this class take each
 * call of a native method, and record it here, in one list, with its arguments, and in the log
 * under the tag "engine". No game logic.
 */
package com.garbevel.dreamland.host;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        Log.i("engine", call.toString());
    }

    /** The calls of one native method, oldest first. */
    public static List<Call> named(String name) {
        List<Call> found = new ArrayList<Call>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
