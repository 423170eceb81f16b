package edu.stanford.registry3.xml.nodelets;

import org.w3c.dom.Node;

/**
 * This interface defines the method that should be
 * implemented by a class that wants to process an element
 * during the traversal process of the xml document.
 */
public interface Nodelet {
  /**
   * Called with each element reached while the document is traversed.
   */
  void process(Node filter);
}
