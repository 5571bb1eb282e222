/*
 * Keeps MassMove records last in, first out for undo. newMove builds and pushes one, pop returns
 * null when the stack is empty, and peek on an empty stack throws EmptyStackException.
 */
package com.belsatec.voipconsole;

import java.util.Stack;

public class MassMoveStack {

  private Stack<MassMove> stack = new Stack<>();

  public MassMoveStack() {
    // nothing needed
  }

  public MassMove newMove(String toType, String toTypeLong, String toName, String toNameLong) {
    MassMove move = new MassMove(toType, toTypeLong, toName, toNameLong);
    stack.push(move);
    return move;
  }

  public MassMove peek() {
    return stack.peek();
  }

  public MassMove pop() {
    if (anyLeft()) {
      return stack.pop();
    }
    else {
      return null;
    }
  }

  public boolean anyLeft() {
    return stack.size() > 0;
  }

}
