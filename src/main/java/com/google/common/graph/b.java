/*
 * Static helpers forwarding a node to a Graph's successors_2 or predecessors_2.
 */
package com.google.common.graph;

public final class b {

  public static Iterable b(Graph graph, Object obj) {
    return graph.successors_2(obj);
  }

  public static Iterable a(Graph graph, Object obj) {
    return graph.predecessors_2(obj);
  }
}
