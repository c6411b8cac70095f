/*
 * Stand-in for com.dorsazo.debug.ArtDump, whose native libtrace (libtrace.so: ART's
 * Runtime::DumpForSigQuit) cannot load here: the called member only. It answers this JVM's thread
 * stacks in place of ART's dump.
 */
package com.dorsazo.debug;

import java.util.Map;

public class ArtDump {
    private ArtDump() {
    }

    public static String nativeDumpForSigQuit() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            out.append('"').append(t.getName()).append('"').append(t.isDaemon() ? " daemon" : "")
                    .append(" prio=").append(t.getPriority()).append(" tid=").append(t.getId())
                    .append(' ').append(t.getState()).append('\n');
            for (StackTraceElement frame : e.getValue()) {
                out.append("  at ").append(frame).append('\n');
            }
            out.append('\n');
        }
        return out.toString();
    }
}
