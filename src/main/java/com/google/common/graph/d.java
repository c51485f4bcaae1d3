/*
 * Static helpers: b returns a ValueGraph's successors_2 for a node, a its predecessors_2.
 */
package com.google.common.graph;

public final class d {

  public static Iterable b(ValueGraph valueGraph, Object obj) {
    return valueGraph.successors_2(obj);
  }

  public static Iterable a(ValueGraph valueGraph, Object obj) {
    return valueGraph.predecessors_2(obj);
  }
}
