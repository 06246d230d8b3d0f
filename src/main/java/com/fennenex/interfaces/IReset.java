package com.fennenex.interfaces;

/**
 * Implemented by the Launcher that stays at the bottom of the task: reset() reruns the boot and
 * salirDelTodo() finishes it on exit.
 */
public interface IReset {
	void reset();
	void salirDelTodo();
}
