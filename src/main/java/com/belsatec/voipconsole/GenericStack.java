/*
 * Wraps a stack of ObjectBase items and returns the top cast to T. Popping an empty stack does
 * nothing, and peeking at one returns null.
 */
package com.belsatec.voipconsole;

import java.util.Stack;

public class GenericStack<T> {

	private Stack<ObjectBase> stack = null;

	public GenericStack() {
		stack = new Stack<ObjectBase>();
	}

	public void push(ObjectBase item) {
		stack.push(item);
	}

	public void pop() {
		try {
			stack.pop();
		} catch (Exception e) {
			;
		}
	}

	@SuppressWarnings("unchecked")
	public T peek() {
		T returnValue = null;
		if (stack.size() > 0) returnValue = (T) stack.peek();
		return returnValue;
	}

	public void clear() {
		stack.clear();
	}
}
