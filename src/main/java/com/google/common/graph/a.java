/*
 * Static helpers that return the predecessors_2 and successors_2 results of a BaseGraph node.
 */
package com.google.common.graph;

public final class a {

  public static Iterable a(BaseGraph baseGraph, Object obj) {
    return baseGraph.predecessors_2(obj);
  }

  public static Iterable b(BaseGraph baseGraph, Object obj) {
    return baseGraph.successors_2(obj);
  }
}
